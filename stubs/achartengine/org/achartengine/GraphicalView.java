// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chart drawn from its dataset and renderer as they are at each draw: series i with series
 * renderer i as a line, scatter, bar or bubble series; axis bounds the renderer sets, the others
 * from the data; titles, tick labels (dates when a date format is given) and a legend. A tap's
 * position is kept for getCurrentSeriesAndPoint().
 */
public class GraphicalView extends View {
    static final String LINE = "Line", SCATTER = "Scatter", BAR = "Bar", BUBBLE = "Bubble";
    private static final int TEXT_COLOR = Color.DKGRAY;
    private static final DecimalFormat NUMBER = new DecimalFormat("0.###");

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String kind;
    private final CombinedXYChart.XYCombinedChartDef[] defs;
    private final SimpleDateFormat dateFormat;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plot = new RectF();
    private final double[] range = new double[4]; // x min, x max, y min, y max
    private float touchX = Float.NaN, touchY = Float.NaN;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  String kind, CombinedXYChart.XYCombinedChartDef[] defs, String dateFormat) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.kind = kind;
        this.defs = defs;
        this.dateFormat = dateFormat == null ? null : new SimpleDateFormat(dateFormat);
    }

    /** Redraws the chart; callable from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches never pan or zoom the chart in this stub, unlike achartengine, whose view pans
        // and zooms on touch when the renderer enables it.
        touchX = event.getX();
        touchY = event.getY();
        if (!renderer.isClickEnabled()) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    /** The point nearest the last touch, within about a finger's width of it; null if none. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        layoutPlot();
        SeriesSelection nearest = null;
        float reach = 24 * getResources().getDisplayMetrics().density;
        double best = reach * reach;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            synchronized (s) {
                for (int j = 0; j < s.getItemCount(); j++) {
                    double dx = px(s.getX(j)) - touchX, dy = py(s.getY(j)) - touchY;
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        nearest = new SeriesSelection(j, s.getX(j));
                    }
                }
            }
        }
        return nearest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutPlot();
        int w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) canvas.drawColor(renderer.getBackgroundColor());
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, w, plot.top, paint);
        canvas.drawRect(0, plot.bottom, w, h, paint);
        canvas.drawRect(0, plot.top, plot.left, plot.bottom, paint);
        canvas.drawRect(plot.right, plot.top, w, plot.bottom, paint);
        drawTexts(canvas);
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            paint.setStrokeWidth(1);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        }
        canvas.save();
        float r = renderer.getPointSize() * 2;
        canvas.clipRect(plot.left - r, plot.top - r, plot.right + r, plot.bottom + r);
        for (int i = 0; i < dataset.getSeriesCount(); i++)
            drawSeries(canvas, dataset.getSeriesAt(i), rendererOf(i), kindOf(i));
        canvas.restore();
    }

    private String kindOf(int series) {
        if (defs != null)
            for (CombinedXYChart.XYCombinedChartDef d : defs)
                if (d.containsSeries(series)) return d.getType();
        return kind;
    }

    private XYSeriesRenderer rendererOf(int series) {
        return series < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(series) : new XYSeriesRenderer();
    }

    /** Sets range (bounds the renderer leaves unset come from the data) and the plot area inside the margins and texts. */
    private void layoutPlot() {
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        boolean bars = false;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            bars |= BAR.equals(kindOf(i));
            synchronized (s) {
                for (int j = 0; j < s.getItemCount(); j++) {
                    if (!finite(s, j)) continue;
                    data[0] = Math.min(data[0], s.getX(j));
                    data[1] = Math.max(data[1], s.getX(j));
                    data[2] = Math.min(data[2], s.getY(j));
                    data[3] = Math.max(data[3], s.getY(j));
                }
            }
        }
        if (data[0] > data[1]) { data[0] = 0; data[1] = 1; data[2] = 0; data[3] = 1; }
        double xRoom = (data[1] - data[0]) * 0.05; // so that points at the ends show whole
        data[0] -= xRoom;
        data[1] += xRoom;
        if (bars) { data[2] = Math.min(data[2], 0); data[3] = Math.max(data[3], 0); }
        double[] set = {renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax()};
        for (int k = 0; k < 4; k++) range[k] = Double.isNaN(set[k]) ? data[k] : set[k];
        for (int a = 0; a < 4; a += 2) {
            if (range[a + 1] > range[a]) continue;
            double pad = a == 0 && dateFormat != null ? 86400000 : 1;
            range[a] -= pad;
            range[a + 1] = range[a] + 2 * pad;
        }

        int[] m = renderer.getMargins();
        float labels = renderer.getLabelsTextSize(), axisTitle = renderer.getAxisTitleTextSize();
        float top = m[0], left = m[1], bottom = m[2];
        if (!renderer.getChartTitle().isEmpty()) top += renderer.getChartTitleTextSize() * 1.5f;
        if (!renderer.getXTitle().isEmpty()) bottom += axisTitle * 1.5f;
        if (!renderer.getYTitle().isEmpty()) left += axisTitle * 1.5f;
        if (renderer.isShowLegend()) bottom += labels * 1.8f;
        if (renderer.isShowLabels() && renderer.getXLabels() > 0) bottom += labels * 1.5f;
        if (renderer.isShowLabels() && renderer.getYLabels() > 0 && renderer.getYLabelsAlign() != Paint.Align.LEFT) {
            paint.setTextSize(labels);
            float widest = 0;
            for (double v : ticks(range[2], range[3], renderer.getYLabels(), false))
                widest = Math.max(widest, paint.measureText(label(v, false)));
            left += widest + labels / 2 + renderer.getYLabelsPadding();
        }
        plot.set(left, top, Math.max(left + 1, getWidth() - m[3]), Math.max(top + 1, getHeight() - bottom));
    }

    private void drawTexts(Canvas canvas) {
        int[] m = renderer.getMargins();
        float labels = renderer.getLabelsTextSize(), axisTitle = renderer.getAxisTitleTextSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        if (!renderer.getChartTitle().isEmpty()) {
            paint.setTextSize(renderer.getChartTitleTextSize());
            canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, m[0] + renderer.getChartTitleTextSize() * 1.1f, paint);
        }
        float y = plot.bottom;
        paint.setTextSize(labels);
        if (renderer.isShowLabels() && renderer.getXLabels() > 0) {
            y += labels * 1.5f;
            for (double v : ticks(range[0], range[1], renderer.getXLabels(), dateFormat != null)) {
                String text = label(v, true);
                float half = paint.measureText(text) / 2;
                canvas.drawText(text, Math.max(half, Math.min(getWidth() - half, px(v))), y - labels * 0.3f, paint);
            }
        }
        if (renderer.isShowLabels() && renderer.getYLabels() > 0) {
            boolean inside = renderer.getYLabelsAlign() == Paint.Align.LEFT;
            float gap = labels / 2 + renderer.getYLabelsPadding();
            paint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            for (double v : ticks(range[2], range[3], renderer.getYLabels(), false))
                canvas.drawText(label(v, false), inside ? plot.left + gap : plot.left - gap, py(v) + labels / 3, paint);
        }
        paint.setTextSize(axisTitle);
        paint.setTextAlign(Paint.Align.CENTER);
        if (!renderer.getXTitle().isEmpty())
            canvas.drawText(renderer.getXTitle(), (plot.left + plot.right) / 2, y + axisTitle * 1.2f, paint);
        if (!renderer.getYTitle().isEmpty()) {
            float x = Math.max(m[1], 0) + axisTitle * 1.1f, cy = (plot.top + plot.bottom) / 2;
            canvas.save();
            canvas.rotate(-90, x, cy);
            canvas.drawText(renderer.getYTitle(), x, cy, paint);
            canvas.restore();
        }
        if (renderer.isShowLegend()) {
            paint.setTextSize(labels);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = plot.left, base = getHeight() - m[2] - labels * 0.4f;
            for (int i = 0; i < dataset.getSeriesCount(); i++) {
                String title = dataset.getSeriesAt(i).getTitle();
                paint.setColor(rendererOf(i).getColor());
                canvas.drawRect(x, base - labels * 0.8f, x + labels * 0.8f, base, paint);
                paint.setColor(TEXT_COLOR);
                canvas.drawText(title, x + labels * 1.2f, base, paint);
                x += labels * 2.5f + paint.measureText(title);
            }
        }
    }

    private void drawSeries(Canvas canvas, XYSeries s, XYSeriesRenderer r, String kind) {
        paint.setColor(r.getColor());
        paint.setStrokeWidth(r.getLineWidth());
        synchronized (s) {
            int n = s.getItemCount();
            if (LINE.equals(kind) && n > 1) {
                Path path = new Path();
                boolean drawing = false;
                for (int j = 0; j < n; j++) {
                    if (!finite(s, j)) drawing = false;
                    else if (drawing) path.lineTo(px(s.getX(j)), py(s.getY(j)));
                    else { path.moveTo(px(s.getX(j)), py(s.getY(j))); drawing = true; }
                }
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }
            float halfBar = n > 1 ? Math.abs(px(s.getX(1)) - px(s.getX(0))) * 0.4f : plot.width() / 40;
            float base = py(Math.max(range[2], Math.min(0, range[3])));
            float bubble = Math.min(plot.width(), plot.height()) / 20;
            double maxValue = 0;
            for (int j = 0; BUBBLE.equals(kind) && j < n; j++) maxValue = Math.max(maxValue, ((XYValueSeries) s).getValue(j));
            for (int j = 0; j < n; j++) {
                if (!finite(s, j)) continue;
                float x = px(s.getX(j)), y = py(s.getY(j));
                if (BAR.equals(kind)) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x - halfBar, Math.min(y, base), x + halfBar, Math.max(y, base), paint);
                } else if (BUBBLE.equals(kind)) {
                    paint.setStyle(Paint.Style.FILL);
                    if (maxValue > 0) canvas.drawCircle(x, y, (float) (bubble * ((XYValueSeries) s).getValue(j) / maxValue), paint);
                } else if (SCATTER.equals(kind) || r.getPointStyle() != null) {
                    drawPoint(canvas, r.getPointStyle(), x, y, renderer.getPointSize(), r.isFillPoints());
                }
            }
        }
    }

    private void drawPoint(Canvas canvas, PointStyle style, float x, float y, float size, boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        // Every style but DIAMOND is drawn as a circle in this stub, unlike achartengine, which
        // draws the X, triangle, square and point styles in their own shapes.
        if (style != PointStyle.DIAMOND) {
            canvas.drawCircle(x, y, size, paint);
            return;
        }
        Path p = new Path();
        p.moveTo(x, y - size);
        p.lineTo(x + size, y);
        p.lineTo(x, y + size);
        p.lineTo(x - size, y);
        p.close();
        canvas.drawPath(p, paint);
    }

    /** About n + 1 ticks on round numbers within [a, b]; for dates n + 1 evenly spaced ones. */
    private static List<Double> ticks(double a, double b, int n, boolean dates) {
        List<Double> t = new ArrayList<>();
        double raw = (b - a) / n;
        if (dates) {
            for (int i = 0; i <= n; i++) t.add(a + i * raw);
            return t;
        }
        double p = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / p;
        double step = (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * p;
        for (long i = (long) Math.ceil(a / step); i * step <= b + step * 1e-9; i++) t.add(i * step);
        return t;
    }

    /** Points with an infinite or NaN coordinate (e.g. the log of 0) are not drawn. */
    private static boolean finite(XYSeries s, int j) {
        double sum = s.getX(j) + s.getY(j);
        return !Double.isNaN(sum) && !Double.isInfinite(sum);
    }

    private String label(double v, boolean x) {
        return x && dateFormat != null ? dateFormat.format(new Date((long) v)) : NUMBER.format(v);
    }

    private float px(double x) {
        return (float) (plot.left + (x - range[0]) / (range[1] - range[0]) * plot.width());
    }

    private float py(double y) {
        return (float) (plot.bottom - (y - range[2]) / (range[3] - range[2]) * plot.height());
    }
}
