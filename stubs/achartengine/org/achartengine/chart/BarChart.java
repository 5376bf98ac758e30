// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.chart;

/** Holds the bar layout type; the bars are drawn by GraphicalView. */
public class BarChart {
    public enum Type { DEFAULT }
}
