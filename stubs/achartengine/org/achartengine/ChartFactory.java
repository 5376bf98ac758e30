// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes chart views; every series of the dataset is drawn in the chart's kind. */
public class ChartFactory {
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, GraphicalView.LINE, null, null);
    }

    public static GraphicalView getScatterChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, GraphicalView.SCATTER, null, null);
    }

    /** Only BarChart.Type.DEFAULT exists: one bar per point. */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, dataset, renderer, GraphicalView.BAR, null, null);
    }

    /** A line chart whose x values are times in ms, labelled with the SimpleDateFormat pattern format. */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer, GraphicalView.LINE, null, format);
    }

    /** Each series is drawn as the type of the definition that names its index. */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, CombinedXYChart.XYCombinedChartDef[] types) {
        return new GraphicalView(context, dataset, renderer, GraphicalView.LINE, types, null);
    }
}
