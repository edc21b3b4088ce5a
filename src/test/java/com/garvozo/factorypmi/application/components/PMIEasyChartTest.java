/*
 * Tests the easy chart end to end against a gateway stood up in-process: a dynamic proxy plays the
 * client connection, and every gateway call goes through serve, which runs prepared SQL on a
 * temporary SQLite file or reads an in-memory tag history. The setup in gateway() runs once and
 * must finish before any chart starts, since it installs the connection and the query manager the
 * chart uses. Each test builds a chart, starts it on the Swing thread, then polls the plotted
 * datasets until the expected points arrive, and stop() shuts the chart down afterwards. Requests
 * are recorded in historyRequests and sqlRequests so tests can check what the chart asked for.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.chart.easychart.PenDataset;
import com.garvozo.factorypmi.application.components.chart.easychart.TimestampQueryBackedHistogram;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.Flags;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The easy chart against a gateway played by this test: database queries run with plain JDBC on
 * an SQLite file, tag history comes from an in-memory history.
 */
class PMIEasyChartTest {
    /**
     * One hour in milliseconds; every fixture row lies on a whole hour after T0.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * Epoch milliseconds of the first fixture row; the database stores timestamps in this same
     * millisecond form, not as SQL date text.
     */
    private static final long T0 = 1_700_000_000_000L;

    /**
     * SQLite file created once in gateway() and reopened by each query.
     */
    private static Path db;
    /** Tag history: tag path to (time to value). */
    private static final Map<String, TreeMap<Long, Double>> history = new HashMap<>();
    /**
     * Argument arrays of each TagHistory.query call, in call order; copy-on-write lists let the
     * test thread read while gateway calls append.
     */
    private static final List<Serializable[]> historyRequests = new CopyOnWriteArrayList<>();
    /**
     * SQL text of each Database.runPrepQuery call, the newest last.
     */
    private static final List<String> sqlRequests = new CopyOnWriteArrayList<>();

    /**
     * Chart of the running test, kept so stop() can shut it down even after a failed assertion.
     */
    private PMIEasyChart chart;

    @BeforeAll
    static void gateway() throws Exception {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
        // Temporary file, so every run starts from an empty database.
        db = Files.createTempFile("easychart", ".db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            // t_stamp holds epoch milliseconds; its DATETIME declaration is what makes runQuery
            // map the column to Date.
            s.execute("CREATE TABLE flows (t_stamp DATETIME, line INTEGER, flow REAL)");
            for (int h = 0; h <= 5; h++) {
                s.execute("INSERT INTO flows VALUES (" + (T0 + h * HOUR) + ", 1, " + (10 + h) + ")");
                s.execute("INSERT INTO flows VALUES (" + (T0 + h * HOUR) + ", 2, " + (100 + h) + ")");
            }
        }
        TreeMap<Long, Double> level = new TreeMap<>();
        for (int h = 0; h <= 5; h++) {
            // Level is 50 + h², giving 50, 51, 54, 59, 66, 75 for h = 0..5.
            level.put(T0 + h * HOUR, 50.0 + h * h);
        }
        history.put("Tank/Level", level);

        // Every gateway call the client makes lands in serve; the timeout argument is ignored.
        GatewayInterface gi = new GatewayInterface(null, (function, args, timeout) -> serve(function, args));
        // Proxy connection answering only the calls named below; any other method returns false
        // when it returns boolean and null otherwise.
        GatewayConnection connection = (GatewayConnection) Proxy.newProxyInstance(
                PMIEasyChartTest.class.getClassLoader(), new Class[]{GatewayConnection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getGatewayInterface":
                            return gi;
                        case "getConnectionMode":
                            return GatewayConnection.MODE_READ_WRITE;
                        case "hashCode":
                            return 0;
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // Installed globally, so every chart created later in any test reaches this gateway.
        GatewayConnectionManager.setConnection(connection);
        QueryManager.createInstance(2, 1);
    }

    /** The gateway side: named functions of the client's gateway interface. */
    private static Object serve(String function, Serializable[] args) throws GatewayException {
        try {
            // For queries, args[0] is the SQL and args[3] the parameter array; for history,
            // args[0] holds the paths, args[1] the start and args[2] the end.
            switch (function) {
                case "Database.runPrepQuery":
                    return runQuery((String) args[0], (Serializable[]) args[3]);
                case "TagHistory.query":
                    historyRequests.add(args);
                    return queryHistory((List<?>) args[0], (Date) args[1], (Date) args[2]);
                default:
                    // An unknown function fails with code 501, so an unexpected call shows up as a
                    // gateway error rather than a null result.
                    throw new GatewayException(501, "No such function: " + function);
            }
        } catch (GatewayException e) {
            // Gateway errors pass through unchanged; any other failure, such as an SQLite error
            // for a bad column, is wrapped with code 500 and its message.
            throw e;
        } catch (Exception e) {
            throw new GatewayException(500, e.getMessage(), e);
        }
    }

    /**
     * Runs the chart's prepared statement on the SQLite file and turns the result set into a
     * Dataset; the SQL is recorded first, so a failing query is still logged.
     */
    private static Dataset runQuery(String sql, Serializable[] params) throws Exception {
        sqlRequests.add(sql);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                // Dates bind as epoch milliseconds to match how t_stamp is stored, so a bound T0 +
                // HOUR compares directly with the stored number.
                if (params[i] instanceof Date) {
                    ps.setLong(i + 1, ((Date) params[i]).getTime());
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int cols = md.getColumnCount();
                String[] names = new String[cols];
                Class<?>[] types = new Class<?>[cols];
                for (int i = 0; i < cols; i++) {
                    names[i] = md.getColumnName(i + 1);
                    // Types come from the declared column type name: DATE maps to Date, INT to
                    // Integer and any other name to Double, so t_stamp, line and flow become Date,
                    // Integer and Double.
                    String t = md.getColumnTypeName(i + 1).toUpperCase();
                    types[i] = t.contains("DATE") ? Date.class : t.contains("INT") ? Integer.class : Double.class;
                }
                DatasetBuilder b = DatasetBuilder.newBuilder().colNames(names).colTypes(types);
                while (rs.next()) {
                    Object[] row = new Object[cols];
                    for (int i = 0; i < cols; i++) {
                        // Each cell is read with the getter of its mapped type, so a Date column
                        // is rebuilt from its stored milliseconds.
                        row[i] = types[i] == Date.class ? new Date(rs.getLong(i + 1))
                                : types[i] == Integer.class ? (Object) rs.getInt(i + 1) : (Object) rs.getDouble(i + 1);
                    }
                    b.addRow(row);
                }
                return b.build();
            }
        }
    }

    /**
     * Answers a history query as one wide table: column 0 is the timestamp, column p + 1 holds
     * path p's value, and each distinct timestamp in range across all paths gives one row.
     */
    private static Dataset queryHistory(List<?> paths, Date start, Date end) {
        TreeMap<Long, Object[]> rows = new TreeMap<>();
        for (int p = 0; p < paths.size(); p++) {
            // Paths are looked up by their tag component only; a tag with no history is skipped
            // and its column stays null in every row.
            TreeMap<Long, Double> values = history.get(((QualifiedPath) paths.get(p)).getPathComponent("tag"));
            if (values == null) {
                continue;
            }
            // Both ends are inclusive, so start T0 + 2h and end T0 + 4h yield the three points at
            // hours 2, 3 and 4.
            for (Map.Entry<Long, Double> e : values.subMap(start.getTime(), true, end.getTime(), true).entrySet()) {
                // Paths share a row when their timestamps match; the TreeMap keeps rows in time
                // order.
                rows.computeIfAbsent(e.getKey(), k -> new Object[paths.size() + 1])[p + 1] = e.getValue();
            }
        }
        String[] names = new String[paths.size() + 1];
        Class<?>[] types = new Class<?>[paths.size() + 1];
        names[0] = "t_stamp";
        types[0] = Date.class;
        for (int p = 0; p < paths.size(); p++) {
            names[p + 1] = paths.get(p).toString();
            types[p + 1] = Double.class;
        }
        DatasetBuilder b = DatasetBuilder.newBuilder().colNames(names).colTypes(types);
        for (Map.Entry<Long, Object[]> r : rows.entrySet()) {
            // The timestamp cell is filled last, once every path has written its value into the
            // row.
            r.getValue()[0] = new Date(r.getKey());
            b.addRow(r.getValue());
        }
        return b.build();
    }

    /**
     * Client context proxy that only names the default tag provider, which the history test
     * expects a [~] path to resolve to; other calls return false, 0 or null by return type.
     */
    private static VisionClientContext context() {
        return (VisionClientContext) Proxy.newProxyInstance(PMIEasyChartTest.class.getClassLoader(),
                new Class[]{VisionClientContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefaultTagProviderName":
                            return "default";
                        case "hashCode":
                            return 0;
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    /**
     * Builds a database pen table from groups of four strings, name, value column, where clause
     * and group name, all on table flows with x column t_stamp and data source plant; a length
     * that is not a multiple of four throws.
     */
    private static Dataset dbPens(String... nameColWhere) {
        DatasetBuilder b = DatasetBuilder.newBuilder()
                .colNames("NAME", "TABLE_NAME", "COL_NAME", "XVAL_COL_NAME", "DATASOURCE", "WHERE_CLAUSE", "GROUP_NAME")
                .colTypes(String.class, String.class, String.class, String.class, String.class, String.class, String.class);
        for (int i = 0; i < nameColWhere.length; i += 4) {
            b.addRow(nameColWhere[i], "flows", nameColWhere[i + 1], "t_stamp", "plant", nameColWhere[i + 2],
                    nameColWhere[i + 3]);
        }
        return b.build();
    }

    /**
     * Manual mode with fixed start and end dates; the 600 pixel width is what the history test
     * expects a fixed resolution of 0 to become.
     */
    private PMIEasyChart manualChart(long start, long end) {
        chart = new PMIEasyChart();
        chart.setSize(600, 400);
        chart.setChartMode(PMIEasyChart.CHART_MODE_MANUAL);
        chart.setPollRate(0);
        chart.setStartDate(new Date(start));
        chart.setEndDate(new Date(end));
        return chart;
    }

    private void start() throws Exception {
        // Startup runs on the Swing thread, and invokeAndWait returns only once it has finished
        // there.
        SwingUtilities.invokeAndWait(() -> chart.startupComponent(context()));
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test failed before creating a chart.
        if (chart != null) {
            SwingUtilities.invokeAndWait(() -> chart.shutdownComponent());
        }
    }

    /** The plotted dataset holding the pen, or null. */
    static PenDataset find(PMIEasyChart chart, String pen) {
        // The chart's plot is a combined plot sharing one time axis; pens are series in the
        // PenDatasets of its subplots.
        CombinedDomainXYPlot combined = (CombinedDomainXYPlot) chart.chartPanel.getChart().getPlot();
        for (Object sub : combined.getSubplots()) {
            XYPlot plot = (XYPlot) sub;
            for (int d = 0; d < plot.getDatasetCount(); d++) {
                if (plot.getDataset(d) instanceof PenDataset) {
                    PenDataset ds = (PenDataset) plot.getDataset(d);
                    for (int s = 0; s < ds.getSeriesCount(); s++) {
                        // Series keys are pen names, prefixed by the group for grouped pens, such
                        // as Line/Flow.
                        if (pen.equals(ds.getSeriesKey(s))) {
                            return ds;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static int series(PenDataset ds, String pen) {
        return ds.indexOf(pen);
    }

    /** Waits until the pen has at least the given number of points. */
    private static PenDataset await(PMIEasyChart chart, String pen, int points) throws Exception {
        // Allows ten seconds; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            PenDataset[] found = new PenDataset[1];
            // The plot is read on the Swing thread, as Swing components should be.
            SwingUtilities.invokeAndWait(() -> found[0] = find(chart, pen));
            // Returns once the series holds at least the wanted count, so more points also pass.
            if (found[0] != null && found[0].getItemCount(series(found[0], pen)) >= points) {
                return found[0];
            }
            if (System.currentTimeMillis() > deadline) {
                fail("No data for pen " + pen);
            }
            Thread.sleep(20);
        }
    }

    private static List<Double> values(PenDataset ds, String pen) {
        int s = series(ds, pen);
        List<Double> v = new ArrayList<>();
        for (int i = 0; i < ds.getItemCount(s); i++) {
            v.add(ds.getYValue(s, i));
        }
        return v;
    }

    @Test
    void databasePenShowsTheRowsOfTheChartRange() throws Exception {
        manualChart(T0 + HOUR, T0 + 3 * HOUR);
        chart.setPens(dbPens("Flow", "flow", "line = 1", ""));
        start();

        PenDataset ds = await(chart, "Flow", 3);
        assertEquals(List.of(11.0, 12.0, 13.0), values(ds, "Flow"));
        assertEquals(T0 + HOUR, (long) ds.getXValue(0, 0));
        // Checks the SQL the chart built: the range bounds as two parameters, then the pen's where
        // clause, ordered by time.
        assertTrue(sqlRequests.get(sqlRequests.size() - 1).matches(
                "SELECT t_stamp, flow FROM flows WHERE t_stamp >= \\? AND t_stamp <= \\? AND line = 1 ORDER BY t_stamp"));
    }

    @Test
    void pensOfAGroupAreFilteredByTheGroupsWhereClause() throws Exception {
        manualChart(T0, T0 + 5 * HOUR);
        chart.setPens(dbPens("Flow", "flow", "", "Line"));
        Map<String, String> wheres = new HashMap<>();
        wheres.put("group_Line", "line = 2");
        chart.setGroupWheres(wheres);
        chart.setGlobalWhereClause("flow < 104");
        start();

        PenDataset ds = await(chart, "Line/Flow", 4);
        assertEquals(List.of(100.0, 101.0, 102.0, 103.0), values(ds, "Line/Flow"));

        // the group where clause is a bindable property of the chart
        SwingUtilities.invokeAndWait(() -> chart.setPropertyValue("group_Line", "line = 1"));
        // After rebinding to line = 1, every flow 10 to 15 is under 104, so six points are
        // expected; the loop retries until a requery has replaced the old values.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!values(await(chart, "Line/Flow", 1), "Line/Flow").equals(List.of(10.0, 11.0, 12.0, 13.0, 14.0, 15.0))) {
            assertTrue(System.currentTimeMillis() < deadline, "group where not applied");
            Thread.sleep(20);
        }
    }

    @Test
    void tagHistoryPenAsksForItsPathAndAggregation() throws Exception {
        // Hours 2 to 4 of the level history give 54, 59 and 66.
        manualChart(T0 + 2 * HOUR, T0 + 4 * HOUR);
        chart.setTagPens(DatasetBuilder.newBuilder().colNames("NAME", "TAG_PATH", "AGGREGATION_MODE")
                .colTypes(String.class, String.class, String.class)
                .addRow("Level", "[~]Tank/Level", "Average").build());
        // Cleared before start so entry 0 is this chart's first request.
        historyRequests.clear();
        start();

        PenDataset ds = await(chart, "Level", 3);
        assertEquals(List.of(54.0, 59.0, 66.0), values(ds, "Level"));

        // Arguments checked: [0] paths, [1] start, [3] resolution, [4] aggregation mode and [8]
        // flags.
        Serializable[] request = historyRequests.get(0);
        assertEquals(List.of(QualifiedPath.of("prov", "default", "tag", "Tank/Level")), request[0]);
        assertEquals(new Date(T0 + 2 * HOUR), request[1]);
        assertEquals(600, request[3], "a fixed resolution of 0 asks for the chart width");
        assertEquals("Average", request[4].toString());
        // interpolation allowed, bad data kept, cache used, scan classes not validated
        assertEquals(4, ((Flags) request[8]).rawValue());
    }

    @Test
    void calculatedPensFollowTheirDrivingPen() throws Exception {
        manualChart(T0, T0 + 2 * HOUR);
        chart.setPens(dbPens("Flow", "flow", "line = 1", ""));
        chart.setCalcPens(DatasetBuilder.newBuilder().colNames("NAME", "FUNCTION", "FUNCTION_PARAM", "DRIVING_PEN")
                .colTypes(String.class, String.class, String.class, String.class)
                .addRow("Limit", "Constant", "42", "")
                .addRow("Total", "RunningSum", "", "Flow")
                .addRow("Double", "Multiply", "2", "Flow")
                .addRow("Mean", "Avg", "", "Flow")
                .build());
        start();

        assertEquals(List.of(10.0, 21.0, 33.0), values(await(chart, "Total", 3), "Total"));
        assertEquals(List.of(20.0, 22.0, 24.0), values(await(chart, "Double", 3), "Double"));
        assertEquals(11.0, values(await(chart, "Mean", 1), "Mean").get(0));
        // The constant pen has no driving pen; the test expects one point per four units of
        // horizontal resolution, each 42.
        List<Double> limit = values(await(chart, "Limit", 1), "Limit");
        assertEquals(chart.getHorizontalResolution() / 4, limit.size());
        assertTrue(limit.stream().allMatch(v -> v == 42.0));
    }

    /**
     * Polls a condition for up to ten seconds; the empty invokeAndWait first lets queued Swing
     * events run, so the check sees their effects.
     */
    private static void until(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            SwingUtilities.invokeAndWait(() -> { });
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(20);
        }
    }

    /**
     * Single tag pen on Tank/Level with no aggregation column.
     */
    private static Dataset levelPen() {
        return DatasetBuilder.newBuilder().colNames("NAME", "TAG_PATH").colTypes(String.class, String.class)
                .addRow("Level", "[~]Tank/Level").build();
    }

    @Test
    void realtimeChartPollsTheLastSpanOfTime() throws Exception {
        chart = new PMIEasyChart();
        chart.setSize(600, 400);
        // The realtime span is unit 3600 seconds times unit count 2, two hours back from now,
        // polled every 100 ms.
        chart.setChartMode(PMIEasyChart.CHART_MODE_REALTIME);
        chart.setUnit(3600);
        chart.setUnitCount(2);
        chart.setPollRate(100);
        chart.setTagPens(levelPen());
        historyRequests.clear();
        start();

        // A second request shows polling repeats; its range is checked against the clock with ten
        // seconds of slack.
        until(() -> historyRequests.size() >= 2);
        Serializable[] last = historyRequests.get(historyRequests.size() - 1);
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(((Date) last[1]).getTime() - (now - 2 * HOUR)) < 10_000, "starts two hours back");
        assertTrue(Math.abs(((Date) last[2]).getTime() - now) < 10_000, "ends now");
    }

    @Test
    void zoomingTheTimeAxisQueriesTheZoomedRange() throws Exception {
        manualChart(T0, T0 + 5 * HOUR);
        chart.setTagPens(levelPen());
        start();
        // All six level points must be in before clearing, so later requests come from the zoom
        // alone.
        await(chart, "Level", 6);
        historyRequests.clear();

        SwingUtilities.invokeAndWait(() -> {
            chart.chartPanel.setSize(600, 400);
            // Painting into an image lays the chart out and fills in the screen data area that the
            // zoom needs.
            BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            chart.chartPanel.paint(g);
            g.dispose();
            // From 40% to 60% of the width of a five-hour axis is roughly hours 2 to 3, inside the
            // bounds checked below.
            Rectangle2D area = chart.chartPanel.getScreenDataArea();
            // drag across the middle fifth of the plot
            chart.chartPanel.zoom(new Rectangle2D.Double(area.getX() + area.getWidth() * 0.4, area.getY(),
                    area.getWidth() * 0.2, area.getHeight()));
        });

        until(() -> !historyRequests.isEmpty());
        ValueAxis axis = ((CombinedDomainXYPlot) chart.chartPanel.getChart().getPlot()).getDomainAxis();
        Serializable[] request = historyRequests.get(0);
        // The request must use the zoomed axis bounds, rounded to whole milliseconds.
        assertEquals(Math.round(axis.getLowerBound()), ((Date) request[1]).getTime());
        assertEquals(Math.round(axis.getUpperBound()), ((Date) request[2]).getTime());
        assertTrue(axis.getLowerBound() > T0 + HOUR && axis.getUpperBound() < T0 + 4 * HOUR);
    }

    @Test
    void failingQueryMarksTheChartQualityBad() throws Exception {
        manualChart(T0, T0 + HOUR);
        // A column that doesn't exist makes SQLite fail, serve turns that into a code 500 gateway
        // error, and the chart's quality must become Error_DatabaseQuery.
        chart.setPens(dbPens("Flow", "no_such_column", "", ""));
        start();
        until(() -> QualityCode.Error_DatabaseQuery.equals(chart.getQuality()));
    }

    @Test
    void digitalPensAreStackedAboveEachOther() throws Exception {
        // A zero-width range at T0 matches only the hour-0 rows, one point per pen, with raw
        // values 1 and 2 from the line column.
        manualChart(T0, T0);
        chart.setDigitalGap(0.5);
        chart.setPens(DatasetBuilder.newBuilder()
                .colNames("NAME", "TABLE_NAME", "COL_NAME", "XVAL_COL_NAME", "WHERE_CLAUSE", "DIGITAL")
                .colTypes(String.class, String.class, String.class, String.class, String.class, Boolean.class)
                .addRow("Run1", "flows", "line", "t_stamp", "line = 1", true)
                .addRow("Run2", "flows", "line", "t_stamp", "line = 2", true)
                .build());
        start();
        assertEquals(List.of(1.0), values(await(chart, "Run1", 1), "Run1"));
        // Run2's raw value 2 is raised by 1.5 with a digital gap of 0.5, stacking it above Run1.
        assertEquals(List.of(2.0 + 1.5), values(await(chart, "Run2", 1), "Run2"));
    }

    private void clickPen(String text) {
        // Check boxes in the pen panel are matched by their text, the pen name.
        for (Component c : components(chart.penPanel)) {
            if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText())) {
                ((JCheckBox) c).doClick();
                return;
            }
        }
        fail("No check box for " + text);
    }

    private void clickApply() {
        for (Component c : components(chart.penPanel)) {
            // The first button that is not a check box is taken as the Apply button.
            if (c instanceof AbstractButton && !(c instanceof JCheckBox)) {
                ((AbstractButton) c).doClick();
                return;
            }
        }
        fail("No apply button");
    }

    /**
     * Depth first, each container listed before its children.
     */
    private static List<Component> components(Container parent) {
        List<Component> all = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
        }
        return all;
    }

    @Test
    void penControlHidesPensOrStopsQueryingThem() throws Exception {
        manualChart(T0, T0 + 5 * HOUR);
        chart.setPens(dbPens("Flow1", "flow", "line = 1", "", "Flow2", "flow", "line = 2", ""));
        chart.setPenControlMode(PMIEasyChart.PEN_CONTROL_LIGHTWEIGHT);
        start();
        await(chart, "Flow2", 6);

        // lightweight: the pen stays queried but shows no points once applied
        SwingUtilities.invokeAndWait(() -> clickPen("Flow2"));
        // Index 1 is Flow2's series, the second pen in the table; it keeps all six points until
        // Apply.
        assertEquals(6, find(chart, "Flow2").getItemCount(1), "not applied before Apply");
        SwingUtilities.invokeAndWait(this::clickApply);
        assertEquals(0, find(chart, "Flow2").getItemCount(1));

        // heavyweight: an unchecked pen is not charted or queried at all
        SwingUtilities.invokeAndWait(() -> chart.setPenControlMode(PMIEasyChart.PEN_CONTROL_HEAVYWEIGHT));
        // Lets Swing events queued by the mode change run before checking.
        SwingUtilities.invokeAndWait(() -> { });
        // Flow2 is gone from every plot, while Flow1 still gets its six points.
        assertNull(find(chart, "Flow2"));
        assertNotNull(await(chart, "Flow1", 6));
    }

    @Test
    void histogramPassesOverATimestampItCannotRead() {
        // Timestamps as strings; the unreadable middle one is passed over.
        Dataset density = DatasetBuilder.newBuilder().colNames("t_stamp").colTypes(String.class)
                .addRow("2024-01-01 00:10:00").addRow("not a date").addRow("2024-01-01 01:10:00").build();
        long start = java.sql.Timestamp.valueOf("2024-01-01 00:00:00").getTime();
        // Two one-hour buckets over the two-hour range: 00:10 lands in the first, 01:10 in the
        // second, one each.
        float[] values = new TimestampQueryBackedHistogram(density).createHistogramArray(start, start + 2 * HOUR, 2);
        assertEquals(List.of(1f, 1f), List.of(values[0], values[1]));
    }
}
