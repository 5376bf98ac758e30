// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a whole chart and its series renderers. An axis bound left unset (NaN) is taken
 * from the data. Margins are {top, left, bottom, right} in pixels. Pan, zoom, zoom buttons and
 * in-scroll are only stored.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    /**
     * Unset bounds are NaN here, while the library marks an unset bound with its NULL_VALUE
     * (Double.MAX_VALUE), so a check against that value treats every bound in this stub as set.
     */
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private int backgroundColor, marginsColor, axesColor = Color.LTGRAY, xLabels = 5, yLabels = 5;
    private boolean applyBackgroundColor, showLegend = true, showLabels = true, showAxes = true, showGridY, clickEnabled;
    private boolean panX, panY, zoomX, zoomY, inScroll, zoomButtonsVisible;
    private float chartTitleTextSize = 15, axisTitleTextSize = 12, labelsTextSize = 10, pointSize = 3, yLabelsPadding;
    private int[] margins = {20, 30, 10, 20};
    private String chartTitle = "", xTitle = "", yTitle = "";
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public void setXAxisMin(double v) { xMin = v; }
    public double getXAxisMin() { return xMin; }
    public void setXAxisMax(double v) { xMax = v; }
    public double getXAxisMax() { return xMax; }
    public void setYAxisMin(double v) { yMin = v; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMax(double v) { yMax = v; }
    public double getYAxisMax() { return yMax; }

    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setAxesColor(int color) { axesColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public boolean isShowLegend() { return showLegend; }
    public void setShowLabels(boolean show) { showLabels = show; }
    public boolean isShowLabels() { return showLabels; }
    public void setShowAxes(boolean show) { showAxes = show; }
    public boolean isShowAxes() { return showAxes; }
    public void setShowGridY(boolean show) { showGridY = show; }
    public void setXLabels(int count) { xLabels = count; }
    public int getXLabels() { return xLabels; }
    public void setYLabels(int count) { yLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }

    public void setChartTitle(String title) { chartTitle = title; }
    public String getChartTitle() { return chartTitle; }
    public void setXTitle(String title) { xTitle = title; }
    public String getXTitle() { return xTitle; }
    public void setYTitle(String title) { yTitle = title; }
    public String getYTitle() { return yTitle; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setPointSize(float size) { pointSize = size; }
    public float getPointSize() { return pointSize; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }

    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
    public boolean isClickEnabled() { return clickEnabled; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }
}
