// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.model;

import java.util.Date;

/** A series whose x values are dates, kept as milliseconds since the epoch. */
public class TimeSeries extends XYSeries {
    public TimeSeries(String title) { super(title); }

    public void add(Date x, double y) { add(x.getTime(), y); }
}
