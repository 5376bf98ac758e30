/*
 * Builds AChartEngine chart views (line, scatter and bar) and applies shared sizing to renderers
 * the caller supplies. Each generator takes an optional series, multi-renderer and series
 * renderer, and creates any that are null. It fills the series from an array and styles the
 * multi-renderer with the dimension resources for text sizes and margins. It then registers the
 * series renderer and returns a view from ChartFactory. The setGraphDim methods size existing
 * renderers, either from resources for on-screen use or from fixed numbers for sharing.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.content.Context;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;

public class GraphManager {

    private static final String TAG = "CTB";

    /**
     * Line chart of one series whose x values are evenly spaced by xStride. A non-null series lets
     * the caller keep its own data object. Passing xx as null keeps that series' current points
     * instead of refilling it. Each call adds one more series renderer to the multi-renderer, so
     * reusing one multi-renderer across calls makes the renderers pile up.
     */
    public static GraphicalView    generateSingleLineGraph(double[] xx,
                                                           XYSeries series,
                                                           XYMultipleSeriesRenderer multipleSeriesRenderer,
                                                           XYSeriesRenderer renderer,
                                                           double xStride,
                                                           String title,
                                                           String yLineTitle,
                                                           String xLineTitle,
                                                           Context context,
                                                           int color,
                                                           boolean xLabels, boolean yLabels,
                                                           Double xMin, Double xMax,
                                                           Double yMin, Double yMax) {
        if (multipleSeriesRenderer == null)
            multipleSeriesRenderer = new org.achartengine.renderer.XYMultipleSeriesRenderer();

        multipleSeriesRenderer.setBackgroundColor(Color.WHITE);
        multipleSeriesRenderer.setApplyBackgroundColor(true);
        // Alpha 0 makes the margin color fully transparent.
        multipleSeriesRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        multipleSeriesRenderer.setShowLegend(false);
        multipleSeriesRenderer.setShowLabels(true);

        // Each bound is set only when given; a null leaves whatever limit the renderer already
        // holds, which matters when a renderer is reused.
        if (yMax != null) multipleSeriesRenderer.setYAxisMax(yMax);
        if (yMin != null) multipleSeriesRenderer.setYAxisMin(yMin);
        if (xMax != null) multipleSeriesRenderer.setXAxisMax(xMax);
        if (xMin != null) multipleSeriesRenderer.setXAxisMin(xMin);

        // Text sizes come from dimension resources, so each screen configuration can supply its
        // own values.
        multipleSeriesRenderer.setChartTitleTextSize(context.getResources().getDimension(R.dimen.graph_chart_text_size));
        multipleSeriesRenderer.setAxisTitleTextSize(context.getResources().getDimension(R.dimen.graph_axis_title_text_size));
        multipleSeriesRenderer.setLabelsTextSize(context.getResources().getDimension(R.dimen.graph_labels_text_size));

        // A label count of zero hides the tick labels on that axis; passing true leaves the
        // renderer's existing count untouched.
        if (!yLabels) multipleSeriesRenderer.setYLabels(0);
        if (!xLabels) multipleSeriesRenderer.setXLabels(0);

        // Pan and zoom are off on both axes, and setInScroll(true) marks the chart as placed
        // inside a scrolling container, so touch gestures do not move the chart.
        multipleSeriesRenderer.setPanEnabled(false, false);
        multipleSeriesRenderer.setZoomEnabled(false, false);
        multipleSeriesRenderer.setInScroll(true);
        // The margin array order is top, left, bottom, right, as the resource names show, with
        // each dimension turned into whole pixels.
        multipleSeriesRenderer.setMargins(new int[]{context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_top),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_bottom),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)});
        if (yLineTitle != null) multipleSeriesRenderer.setYTitle(yLineTitle);
        if (xLineTitle != null) multipleSeriesRenderer.setXTitle(xLineTitle);
        if (title      != null) multipleSeriesRenderer.setChartTitle(title);

        if (renderer == null) renderer = new org.achartengine.renderer.XYSeriesRenderer();
        renderer.setLineWidth(Util.dpToPxX(context, 2.1f));
        renderer.setColor(color);
        multipleSeriesRenderer.addSeriesRenderer(renderer);

        XYMultipleSeriesDataset dataSet = new org.achartengine.model.XYMultipleSeriesDataset();
        // A new series takes the chart title as its name and scale number 0.
        if (series == null) series = new XYSeries(title, 0);
        // Points sit at i*xStride: with xStride 0.5 and xx {70, 72, 71} the series holds (0,70),
        // (0.5,72) and (1.0,71). Clearing first drops points left from an earlier call on the same
        // series.
        if (xx != null) {
            series.clear();
            for (int i = 0; i < xx.length; i++)
                series.add(i * xStride, xx[i]);
        }
        dataSet.addSeries(series);
        return ChartFactory.getLineChartView(context, dataSet, multipleSeriesRenderer);
    }

    /**
     * Scatter chart that plots each array value against the value after it. Points are drawn as
     * filled red diamonds. Unlike the line chart, the series is always cleared, so a null xx
     * yields an empty series.
     */
    public static GraphicalView generateScatterGraph(int[] xx,
                                                     XYSeries series,
                                                     XYMultipleSeriesRenderer multipleSeriesRenderer,
                                                     XYSeriesRenderer renderer,
                                                     double xStride,
                                                     String title,
                                                     String yLineTitle,
                                                     String xLineTitle,
                                                     Context context,
                                                     int color,
                                                     boolean xLabels, boolean yLabels,
                                                     Double xMin, Double xMax,
                                                     Double yMin, Double yMax) {
        if (renderer == null) renderer = new org.achartengine.renderer.XYSeriesRenderer();

        renderer.setColor(Color.RED);
        renderer.setPointStyle(PointStyle.DIAMOND);
        renderer.setFillPoints(true);

        // consecutive values form (x, y) points
        if (series == null) series = new org.achartengine.model.XYSeries("Heart rate");
        series.clear();
        // n values give n-1 points: xx {800, 820, 790} gives (800,820) and (820,790), while a
        // single value or null gives none.
        for (int i = 0; xx != null && i < xx.length - 1; i++)
            series.add(xx[i], xx[i + 1]);

        XYMultipleSeriesDataset dataset = new org.achartengine.model.XYMultipleSeriesDataset();
        dataset.addSeries(series);

        // The multi-renderer is created after the dataset exists; this order has no effect,
        // because the view is built only at the end.
        if (multipleSeriesRenderer == null)
            multipleSeriesRenderer = new org.achartengine.renderer.XYMultipleSeriesRenderer();

        if (yMax != null) multipleSeriesRenderer.setYAxisMax(yMax);
        if (yMin != null) multipleSeriesRenderer.setYAxisMin(yMin);
        if (xMax != null) multipleSeriesRenderer.setXAxisMax(xMax);
        if (xMin != null) multipleSeriesRenderer.setXAxisMin(xMin);

        // The point size and the sizes below use the same resources as the line chart, and the
        // series renderer is registered only after all settings.
        multipleSeriesRenderer.setPointSize(Util.dpToPxX(context, 4.5f));
        if (title      != null) multipleSeriesRenderer.setChartTitle(title);
        if (xLineTitle != null) multipleSeriesRenderer.setXTitle(xLineTitle);
        if (yLineTitle != null) multipleSeriesRenderer.setYTitle(yLineTitle);

        multipleSeriesRenderer.setShowLegend(false);
        multipleSeriesRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        multipleSeriesRenderer.setShowLegend(false);
        multipleSeriesRenderer.setBackgroundColor(Color.WHITE);
        multipleSeriesRenderer.setApplyBackgroundColor(true);

        multipleSeriesRenderer.setPanEnabled(false, false);
        multipleSeriesRenderer.setZoomEnabled(false, false);
        multipleSeriesRenderer.setZoomEnabled(false, false);
        multipleSeriesRenderer.setInScroll(true);

        multipleSeriesRenderer.setChartTitleTextSize(context.getResources().getDimension(R.dimen.graph_chart_text_size));
        multipleSeriesRenderer.setAxisTitleTextSize(context.getResources().getDimension(R.dimen.graph_axis_title_text_size));
        multipleSeriesRenderer.setLabelsTextSize(context.getResources().getDimension(R.dimen.graph_labels_text_size));

        multipleSeriesRenderer.setMargins(new int[]{context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_top),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_bottom),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)});
        multipleSeriesRenderer.addSeriesRenderer(renderer);

        return ChartFactory.getScatterChartView(context, dataset, multipleSeriesRenderer);
    }

    /**
     * Bar chart of integer values placed at x = start + i*xStride, where start is xStart or 0.
     * With xStart 40, xStride 5 and yy {3, 7}, the bars stand at 40 and 45. When given, xStart and
     * xStop also become the x-axis minimum and maximum. The series is always cleared, so a null yy
     * gives an empty chart.
     */
    public static GraphicalView generateBarGraph(int[] yy,
                                                 XYSeries series,
                                                 XYMultipleSeriesRenderer multipleSeriesRenderer,
                                                 XYSeriesRenderer renderer,
                                                 double xStride, Context context,
                                                 String title, String xLineTitle, String yLineTitle,
                                                 Double xStart, Double xStop) {
        if (series == null) series = new org.achartengine.model.XYSeries("Income");
        series.clear();
        for (int i = 0; yy != null && i < yy.length; i++)
            series.add((xStart != null ? xStart : 0) + i * xStride, yy[i]);

        org.achartengine.model.XYMultipleSeriesDataset dataset = new org.achartengine.model.XYMultipleSeriesDataset();
        dataset.addSeries(series);

        if (renderer == null) renderer = new org.achartengine.renderer.XYSeriesRenderer();
        // The bar color is fixed, and values are not printed on the bars.
        renderer.setColor(Color.rgb(220, 80, 80));
        renderer.setFillPoints(true);
        renderer.setLineWidth(2);
        renderer.setDisplayChartValues(false);

        if (multipleSeriesRenderer == null)
            multipleSeriesRenderer = new org.achartengine.renderer.XYMultipleSeriesRenderer();

        if (title != null) multipleSeriesRenderer.setChartTitle(title);

        multipleSeriesRenderer.addSeriesRenderer(renderer);
        if (xStop  != null) multipleSeriesRenderer.setXAxisMax(xStop);
        if (xStart != null) multipleSeriesRenderer.setXAxisMin(xStart);
        multipleSeriesRenderer.setShowLegend(false);
        multipleSeriesRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        multipleSeriesRenderer.setShowLegend(false);
        multipleSeriesRenderer.setBackgroundColor(Color.WHITE);
        multipleSeriesRenderer.setApplyBackgroundColor(true);

        multipleSeriesRenderer.setPanEnabled(false, false);
        multipleSeriesRenderer.setZoomEnabled(false, false);
        multipleSeriesRenderer.setZoomEnabled(false, false);

        multipleSeriesRenderer.setChartTitleTextSize(context.getResources().getDimension(R.dimen.graph_chart_text_size));
        multipleSeriesRenderer.setAxisTitleTextSize(context.getResources().getDimension(R.dimen.graph_axis_title_text_size));
        multipleSeriesRenderer.setLabelsTextSize(context.getResources().getDimension(R.dimen.graph_labels_text_size));

        if (title      != null) multipleSeriesRenderer.setChartTitle(title);
        if (xLineTitle != null) multipleSeriesRenderer.setXTitle(xLineTitle);
        if (yLineTitle != null) multipleSeriesRenderer.setYTitle(yLineTitle);
        // Y-axis tick labels are always hidden on bar charts.
        multipleSeriesRenderer.setYLabels(0);

        multipleSeriesRenderer.setMargins(new int[]{context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_top),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_bottom),
                                                    context.getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)});
        return ChartFactory.getBarChartView(context, dataset, multipleSeriesRenderer, BarChart.Type.DEFAULT);
    }


    /**
     * Gives an existing renderer pair the resource-based text sizes, margins, point size and line
     * width used on screen. It then sets the series color, fills points and registers the series
     * renderer. Calling it twice with the same multi-renderer registers the renderer twice.
     */
    public static void setGraphDimForApp(XYMultipleSeriesRenderer multipleSeriesRenderer,
                                         XYSeriesRenderer renderer, int color, Context c) {
        multipleSeriesRenderer.setChartTitleTextSize(c.getResources().getDimension(R.dimen.graph_chart_text_size));
        multipleSeriesRenderer.setAxisTitleTextSize(c.getResources().getDimension(R.dimen.graph_axis_title_text_size));
        multipleSeriesRenderer.setLabelsTextSize(c.getResources().getDimension(R.dimen.graph_labels_text_size));
        multipleSeriesRenderer.setMargins(new int[]{c.getResources().getDimensionPixelOffset(R.dimen.graph_margin_top),
                                                    c.getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
                                                    c.getResources().getDimensionPixelOffset(R.dimen.graph_margin_bottom),
                                                    c.getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)});

        multipleSeriesRenderer.setPointSize(Util.dpToPxX(c, 4.5f));
        renderer.setLineWidth(Util.dpToPxX(c, 2.1f));
        renderer.setColor(color);
        renderer.setFillPoints(true);
        multipleSeriesRenderer.addSeriesRenderer(renderer);
    }

    /**
     * Uses fixed numbers instead of resources, so the result does not depend on the screen. The
     * chart title is 17, axis titles and labels are 12, and the margins are 0 on top and 22 on
     * left, bottom and right. Point size is 2.2 and line width is 2. The renderer is registered at
     * the end.
     */
    public static void setGraphDimForSharing(org.achartengine.renderer.XYMultipleSeriesRenderer multipleSeriesRenderer,
                                             org.achartengine.renderer.XYSeriesRenderer renderer,
                                             int color) {
        multipleSeriesRenderer.setChartTitleTextSize(17);
        multipleSeriesRenderer.setAxisTitleTextSize(12);
        multipleSeriesRenderer.setLabelsTextSize(12);
        multipleSeriesRenderer.setMargins(new int[]{0, 22, 22, 22});
        multipleSeriesRenderer.setPointSize(2.2f);
        renderer.setLineWidth(2);
        renderer.setColor(color);
        multipleSeriesRenderer.addSeriesRenderer(renderer);
    }

    /**
     * Scatter variant of the sharing sizes, with point size 2 and outlined red diamonds. It does
     * not register the series renderer, so the caller must add that to the multi-renderer itself.
     */
    public static void setGraphDimForSharingScatter(org.achartengine.renderer.XYMultipleSeriesRenderer multipleSeriesRenderer,
                                                    org.achartengine.renderer.XYSeriesRenderer renderer,
                                                    int color) {
        multipleSeriesRenderer.setChartTitleTextSize(17);
        multipleSeriesRenderer.setAxisTitleTextSize(12);
        multipleSeriesRenderer.setLabelsTextSize(12);
        multipleSeriesRenderer.setMargins(new int[]{0, 22, 22, 22});
        multipleSeriesRenderer.setPointSize(2f);

        renderer.setColor(Color.RED);
        renderer.setPointStyle(PointStyle.DIAMOND);
        renderer.setFillPoints(false);
    }

}
