// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: colour, line width and point markers (none when the style is null). */
public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private PointStyle pointStyle;
    private boolean fillPoints, displayChartValues;

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public float getLineWidth() { return lineWidth; }
    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
    public PointStyle getPointStyle() { return pointStyle; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
    public boolean isFillPoints() { return fillPoints; }
    public void setDisplayChartValues(boolean display) { displayChartValues = display; }
}
