// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of points; synchronized because capture threads add while the view draws. */
public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) { this.title = title; }
    /** Only scale 0 exists in this stand-in. */
    public XYSeries(String title, int scale) { this(title); }

    public String getTitle() { return title; }
    public synchronized void add(double x, double y) { points.add(new double[]{x, y, 0}); }
    protected synchronized void add(double x, double y, double value) { points.add(new double[]{x, y, value}); }
    public synchronized void remove(int index) { points.remove(index); }
    public synchronized void clear() { points.clear(); }
    public synchronized int getItemCount() { return points.size(); }
    public synchronized double getX(int index) { return points.get(index)[0]; }
    public synchronized double getY(int index) { return points.get(index)[1]; }
    protected synchronized double getValue(int index) { return points.get(index)[2]; }
}
