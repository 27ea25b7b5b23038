/*
 * Stand-in for a commercial chart component, which no package registry serves: a plain
 * Swing component. A module that draws charts paints on it; ChartServlet sends it as a JPEG.
 */
package com.klg.jclass.chart;

import javax.swing.JComponent;

public class JCChart extends JComponent {
}
