/*
 * A JFreeChart compass with up to three needles, each reading one slot of the values array through
 * its own CompassDataset. Setters for needles, colors, label font or whole arrays rebuild the plot
 * through createChart, while the value setters only notify the matching dataset so the existing
 * chart redraws. createChart does nothing until all four arrays are set, normally by initialize;
 * until then the placeholder chart given to the super constructor stays in place.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.chart.CustomCompassPlot;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.vision.api.client.components.model.AbstractVisionChartComponent;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.ValueDataset;

public class PMICompass extends AbstractVisionChartComponent implements DesignerInitializable, LocaleListener {

  /**
   * Static placeholder shared by all instances, shown only until createChart installs a compass
   * chart.
   */
  private static final JFreeChart DEFAULT_CHART = ChartFactory.createPieChart("Chart", null, true, true, false);

  /**
   * Index 0 to 2 is the needle slot; a needles entry of -1 leaves that slot off the plot.
   */
  double[] values;

  int[] needles;

  Color[] needleOutlineColors;
  Color[] needleColors;

  private CompassDataset[] datasets;

  Color centerColor = Color.white;
  Color roseHighlightColor = Color.black;
  Color roseColor = Color.LIGHT_GRAY;

  private Font labelFont = new Font("Dialog", Font.BOLD, 11);

  CustomCompassPlot plot;

  public PMICompass() {
    super(DEFAULT_CHART, false, false, false, false, true);
    // Exactly three datasets, each bound to a fixed index, reading values at query time so a
    // replaced array is picked up.
    datasets = new CompassDataset[3];
    for (int x = 0; x < 3; x++) {
      datasets[x] = new CompassDataset(x);
    }

    setPreferredSize(new Dimension(164, 164));

  }

  @Override
  public boolean isOpaque() {
    // Reports not opaque so the parent shows through; createChart also clears the chart
    // background.
    return false;
  }


  @Override
  public void initialize() {
    values = new double[3];

    needleOutlineColors = new Color[3];
    needleColors = new Color[]{Color.RED, Color.GREEN, Color.BLUE};
    // By default only the first needle is shown.
    needles = new int[]{0, -1, -1};

    for (int x = 0; x < 3; x++) {
      values[x] = 0;
      needleOutlineColors[x] = Color.BLACK;
    }

    createChart();
  }

  private void createChart() {
    if (values == null || needles == null || needleOutlineColors == null || needleColors == null) {
      return;
    }

    String n = TranslationUtils.t(this, "N");
    String s = TranslationUtils.t(this, "S");
    String e = TranslationUtils.t(this, "E");
    String w = TranslationUtils.t(this, "W");

    plot = new CustomCompassPlot();
    plot.updateCardinalStrings(n, s, e, w);

    // Series numbers start at 1 and are given only to visible slots, so needles {0, -1, 2} make
    // slot 0 series 1 and slot 2 series 2; the second loop repeats the same order so colors line
    // up.
    int count = 1;
    for (int x = 0; x < 3; x++) {
      if (needles[x] > -1) {
        plot.addDataset(datasets[x]);
        // Needle types above 9 are capped at 9.
        plot.setSeriesNeedle(count, Math.min(needles[x], 9));
        count++;
      }
    }

    count = 1;

    for (int x = 0; x < 3; x++) {
      if (needles[x] > -1) {
        plot.setSeriesPaint(count, needleColors[x]);
        plot.setSeriesOutlinePaint(count, needleOutlineColors[x]);
        count++;
      }
    }

    plot.setRoseCenterPaint(centerColor);
    plot.setRosePaint(roseColor);
    plot.setRoseHighlightPaint(roseHighlightColor);

    plot.setLabelFont(labelFont);

    // create chart
    JFreeChart chart = new JFreeChart(plot);
    chart.removeLegend();
    chart.setBackgroundPaint(null);

    setChart(chart);
  }

  @Override
  public void localeChanged(Locale newLocale) {
    // Rebuilding translates the cardinal letters for the new locale.
    createChart();
  }

  private class CompassDataset extends AbstractDataset implements ValueDataset {

    int idx;

    public CompassDataset(int idx) {
      this.idx = idx;
    }

    public Number getValue() {
      return values[idx];
    }

    public void update() {
      fireDatasetChanged();
    }
  }

  public Color getCenterColor() {
    return centerColor;
  }

  public void setCenterColor(Color centerColor) {
    this.centerColor = centerColor;
    // plot is null before the first createChart; the color is then only stored and applied when
    // the chart is built.
    if (plot != null) {
      plot.setRoseCenterPaint(centerColor);
    }
  }

  public Color getRoseHighlightColor() {
    return roseHighlightColor;
  }

  public void setRoseHighlightColor(Color roseHighlightColor) {
    this.roseHighlightColor = roseHighlightColor;
    if (plot != null) {
      plot.setRoseHighlightPaint(roseHighlightColor);
    }
  }

  public Color getRoseColor() {
    return roseColor;
  }

  public void setRoseColor(Color roseColor) {
    this.roseColor = roseColor;
    if (plot != null) {
      plot.setRosePaint(roseColor);
    }
  }

  public double[] getValues() {
    return values;
  }

  public void setValues(double[] values) {
    this.values = values;
    // Replacing a whole array rebuilds the chart so the plot uses the new contents.
    createChart();
  }

  public int[] getNeedles() {
    return needles;
  }

  public void setNeedles(int[] needles) {
    this.needles = needles;
    createChart();
  }

  public Color[] getNeedleOutlineColors() {
    return needleOutlineColors;
  }

  public void setNeedleOutlineColors(Color[] needleOutlineColors) {
    this.needleOutlineColors = needleOutlineColors;
    createChart();
  }

  public Color[] getNeedleColors() {
    return needleColors;
  }

  public void setNeedleColors(Color[] needleColors) {
    this.needleColors = needleColors;
    createChart();
  }

  public double getValue1() {
    return values[0];
  }

  public void setValue1(double val) {
    // Needs values to be set, normally by initialize; only the dataset is notified, so the chart
    // redraws without a rebuild.
    double old = values[0];
    values[0] = val;
    datasets[0].update();
    firePropertyChange("value1", old, val);
  }

  public int getValue1Needle() {
    return needles[0];
  }

  public void setValue1Needle(int needle) {
    // Writes into the current array and rebuilds; -1 removes this needle from the plot.
    needles[0] = needle;
    createChart();
  }

  public Color getValue1Color() {
    return needleColors[0];
  }

  public void setValue1Color(Color color) {
    needleColors[0] = color;
    createChart();
  }

  public Color getValue1OutlineColor() {
    return needleOutlineColors[0];
  }

  public void setValue1OutlineColor(Color color) {
    needleOutlineColors[0] = color;
    createChart();
  }

  public double getValue2() {
    return values[1];
  }

  public void setValue2(double val) {
    double old = values[1];
    values[1] = val;
    datasets[1].update();
    firePropertyChange("value2", old, val);
  }

  public int getValue2Needle() {
    return needles[1];
  }

  public void setValue2Needle(int needle) {
    needles[1] = needle;
    createChart();
  }

  public Color getValue2Color() {
    return needleColors[1];
  }

  public void setValue2Color(Color color) {
    needleColors[1] = color;
    createChart();
  }

  public Color getValue2OutlineColor() {
    return needleOutlineColors[1];
  }

  public void setValue2OutlineColor(Color color) {
    needleOutlineColors[1] = color;
    createChart();
  }

  public double getValue3() {
    return values[2];
  }

  public void setValue3(double val) {
    double old = values[2];
    values[2] = val;
    datasets[2].update();
    firePropertyChange("value3", old, val);
  }

  public int getValue3Needle() {
    return needles[2];
  }

  public void setValue3Needle(int needle) {
    needles[2] = needle;
    createChart();
  }

  public Color getValue3Color() {
    return needleColors[2];
  }

  public void setValue3Color(Color color) {
    needleColors[2] = color;
    createChart();
  }

  public Color getValue3OutlineColor() {
    return needleOutlineColors[2];
  }

  public void setValue3OutlineColor(Color color) {
    needleOutlineColors[2] = color;
    createChart();
  }

  public Font getLabelFont() {
    return labelFont;
  }

  public void setLabelFont(Font labelFont) {
    this.labelFont = labelFont;
    // The plot takes the font only during a rebuild.
    createChart();
  }
}
