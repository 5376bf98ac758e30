// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.model;

/** Points with a third value each (a bubble's size). */
public class XYValueSeries extends XYSeries {
    public XYValueSeries(String title) { super(title); }

    @Override public void add(double x, double y, double value) { super.add(x, y, value); }
    @Override public double getValue(int index) { return super.getValue(index); }
}
