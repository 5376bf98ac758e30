// Stand-in for the achartengine chart library (org.achartengine), written for this app.
package org.achartengine.chart;

/** Marker shapes of chart points. */
public enum PointStyle { CIRCLE, DIAMOND }
