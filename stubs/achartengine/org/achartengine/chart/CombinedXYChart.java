// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.chart;

/** Holds the definition of a combined chart; the series are drawn by GraphicalView. */
public class CombinedXYChart {
    /** Draws the dataset's series at seriesIndex as type ("Line", "Scatter", "Bar" or "Bubble"). */
    public static class XYCombinedChartDef {
        private final String type;
        private final int[] seriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) { this.type = type; this.seriesIndex = seriesIndex; }

        public String getType() { return type; }
        public boolean containsSeries(int index) {
            for (int i : seriesIndex) if (i == index) return true;
            return false;
        }
    }
}
