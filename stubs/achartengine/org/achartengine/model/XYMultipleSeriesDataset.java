// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series one chart draws, in order; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) { series.add(s); }
    public int getSeriesCount() { return series.size(); }
    public XYSeries getSeriesAt(int index) { return series.get(index); }
}
