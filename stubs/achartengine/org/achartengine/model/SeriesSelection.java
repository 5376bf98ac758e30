// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.model;

/** The chart point nearest a touch: its index in its series and its x value. */
public class SeriesSelection {
    private final int pointIndex;
    private final double xValue;

    public SeriesSelection(int pointIndex, double xValue) { this.pointIndex = pointIndex; this.xValue = xValue; }

    public int getPointIndex() { return pointIndex; }
    public double getXValue() { return xValue; }
}
