// Stand-in for the host platform: the built-in expression functions.
//   Logic:    if, switch, coalesce, isNull, try, binEnc, binEnum
//   Quality:  isGood, isBad, qualityOf, forceQuality
//   Math:     abs, round, floor, ceil, sqrt, min, max, log, log10, exp, sin, cos, tan, pow
//   Text:     concat, len, upper, lower, trim, left, right, substring, indexOf, replace,
//             repeat, stringFormat, numberFormat, split (a list)
//   Types:    toInt, toInteger, toLong, toFloat, toDouble, toStr, toString, toBool, toBoolean,
//             toDate, toColor
//   Dates:    now([pollMs]), dateFormat, addMillis..addYears, dateDiff, getYear, getMonth,
//             getDayOfMonth, getHour24, getMinute, getSecond, getMillis
//   Colors:   color(r, g, b[, a]), brighter, darker
//   Datasets: lookup(ds, key, noMatch[, keyCol[, resultCol]]), columnCount
//   Advanced: runScript(script[, pollMs[, args...]])
// A call's value has the worst quality of the arguments it read.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.functions.Poller;
import com.garvozo.ignition.common.expressions.functions.ScriptFunction;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DefaultFunctionFactory extends AbstractFunctionFactory {
    private static final DefaultFunctionFactory SHARED = new DefaultFunctionFactory();

    /** The one factory of built-in functions; other factories use it as their parent. */
    public static DefaultFunctionFactory getSharedInstance() {
        return SHARED;
    }

    /** A function of evaluated argument values. */
    @FunctionalInterface
    public interface Body {
        Object apply(Object[] args) throws Exception;
    }

    /**
     * A function that evaluates every argument and hands the values to the body; the result
     * (unless the body gives a QualifiedValue) has the worst quality of the arguments.
     */
    public static Function simple(String name, int minArgs, int maxArgs, Class<?> type, Body body) {
        return new Function() {
            @Override
            public void setArgs(Expression[] args) throws ExpressionException {
                checkCount(name, args, minArgs, maxArgs);
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                QualifiedValue[] qv = new QualifiedValue[args.length];
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    qv[i] = args[i].execute();
                    values[i] = qv[i].getValue();
                }
                Object r;
                try {
                    r = body.apply(values);
                } catch (ExpressionException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ExpressionException(name + "(): " + e.getMessage(), e);
                }
                if (r instanceof QualifiedValue q) {
                    return q;
                }
                return new BasicQualifiedValue(r, AbstractExpression.worstQuality(qv));
            }

            @Override
            public Class<?> getType() {
                return type;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static void checkCount(String name, Expression[] args, int min, int max) throws ExpressionException {
        if (args.length < min || (max >= 0 && args.length > max)) {
            String want = max < 0 ? "at least " + min : min == max ? String.valueOf(min) : min + " to " + max;
            throw new ExpressionException(name + "() takes " + want + " argument(s), not " + args.length);
        }
    }

    protected DefaultFunctionFactory() {
        addLogic();
        addMath();
        addText();
        addTypes();
        addDates();
        addOther();
    }

    private void add(String category, String name, int min, int max, Class<?> type, Body body) {
        addFunction(name, category, simple(name, min, max, type, body));
    }

    private static boolean nullIn(Object[] a) {
        for (Object o : a) {
            if (o == null) {
                return true;
            }
        }
        return false;
    }

    private static double d(Object o) {
        return TypeUtilities.toDouble(o);
    }

    private static int i(Object o) {
        return TypeUtilities.toInteger(o);
    }

    private static String s(Object o) {
        return o == null ? null : TypeUtilities.toString(o);
    }

    private void addLogic() {
        addFunction("if", "Logic", new Function() {
            @Override
            public void setArgs(Expression[] args) throws ExpressionException {
                checkCount("if", args, 3, 3);
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                QualifiedValue c = args[0].execute();
                QualifiedValue r = (TypeUtilities.toBool(c.getValue()) ? args[1] : args[2]).execute();
                return new BasicQualifiedValue(r.getValue(), AbstractExpression.worstQuality(c, r), r.getTimestamp());
            }
        });
        addFunction("switch", "Logic", new Function() {
            @Override
            public void setArgs(Expression[] args) throws ExpressionException {
                if (args.length < 4 || args.length % 2 != 0) {
                    throw new ExpressionException("switch(value, case1, ..., caseN, return1, ..., returnN, default) takes an even count of 4 or more arguments");
                }
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                QualifiedValue v = args[0].execute();
                int cases = (args.length - 2) / 2;
                for (int k = 0; k < cases; k++) {
                    QualifiedValue c = args[1 + k].execute();
                    if (equal(v.getValue(), c.getValue())) {
                        QualifiedValue r = args[1 + cases + k].execute();
                        return new BasicQualifiedValue(r.getValue(), AbstractExpression.worstQuality(v, r));
                    }
                }
                QualifiedValue r = args[args.length - 1].execute();
                return new BasicQualifiedValue(r.getValue(), AbstractExpression.worstQuality(v, r));
            }
        });
        addFunction("coalesce", "Logic", new Function() {
            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                for (Expression a : args) {
                    QualifiedValue v = a.execute();
                    if (v.getValue() != null) {
                        return v;
                    }
                }
                return new BasicQualifiedValue(null);
            }
        });
        addFunction("try", "Logic", new Function() {
            @Override
            public void setArgs(Expression[] args) throws ExpressionException {
                checkCount("try", args, 2, 2);
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                try {
                    QualifiedValue v = args[0].execute();
                    if (v.getQuality() == null || !v.getQuality().isBadOrError()) {
                        return v;
                    }
                } catch (ExpressionException e) {
                    // use the failover value
                }
                return args[1].execute();
            }
        });
        add("Logic", "isNull", 1, 1, Boolean.class, a -> a[0] == null);
        add("Logic", "binEnc", 1, -1, Integer.class, a -> {
            int r = 0;
            for (int k = 0; k < a.length; k++) {
                if (TypeUtilities.toBool(a[k])) {
                    r |= 1 << k;
                }
            }
            return r;
        });
        add("Logic", "binEnum", 1, -1, Integer.class, a -> {
            for (int k = 0; k < a.length; k++) {
                if (TypeUtilities.toBool(a[k])) {
                    return k + 1;
                }
            }
            return 0;
        });
        addFunction("isGood", "Quality", qualityTest("isGood", q -> q.isGood()));
        addFunction("isBad", "Quality", qualityTest("isBad", q -> q.isBadOrError()));
        addFunction("qualityOf", "Quality", new Function() {
            @Override
            public void setArgs(Expression[] args) throws ExpressionException {
                checkCount("qualityOf", args, 1, 1);
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                return new BasicQualifiedValue(args[0].execute().getQuality());
            }
        });
        addFunction("forceQuality", "Quality", new Function() {
            @Override
            public void setArgs(Expression[] args) throws ExpressionException {
                checkCount("forceQuality", args, 1, 2);
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                QualifiedValue v = args[0].execute();
                QualityCode q = QualityCode.Good;
                if (args.length > 1) {
                    Object code = args[1].execute().getValue();
                    q = code instanceof QualityCode qc ? qc
                        : code instanceof Number n ? QualityCode.getQualityFor(n.intValue())
                        : QualityCode.getQualityFor(String.valueOf(code));
                }
                return new BasicQualifiedValue(v.getValue(), q, v.getTimestamp());
            }
        });
    }

    private static Function qualityTest(String name, java.util.function.Predicate<QualityCode> test) {
        return new Function() {
            @Override
            public void setArgs(Expression[] args) throws ExpressionException {
                checkCount(name, args, 1, 1);
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                QualityCode q = args[0].execute().getQuality();
                return new BasicQualifiedValue(test.test(q == null ? QualityCode.Good : q));
            }

            @Override
            public Class<?> getType() {
                return Boolean.class;
            }
        };
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return java.util.Objects.equals(a, b);
    }

    private void addMath() {
        add("Math", "abs", 1, 1, Object.class, a -> {
            if (a[0] == null) {
                return null;
            }
            Number n = TypeUtilities.toNumber(a[0]);
            if (n instanceof Integer v) {
                return Math.abs(v);
            }
            if (n instanceof Long v) {
                return Math.abs(v);
            }
            return Math.abs(n.doubleValue());
        });
        add("Math", "round", 1, 2, Double.class, a -> {
            if (nullIn(a)) {
                return null;
            }
            int places = a.length > 1 ? i(a[1]) : 0;
            return new BigDecimal(Double.toString(d(a[0]))).setScale(places, RoundingMode.HALF_UP).doubleValue();
        });
        add("Math", "floor", 1, 1, Double.class, a -> a[0] == null ? null : Math.floor(d(a[0])));
        add("Math", "ceil", 1, 1, Double.class, a -> a[0] == null ? null : Math.ceil(d(a[0])));
        add("Math", "sqrt", 1, 1, Double.class, a -> a[0] == null ? null : Math.sqrt(d(a[0])));
        add("Math", "log", 1, 1, Double.class, a -> a[0] == null ? null : Math.log(d(a[0])));
        add("Math", "log10", 1, 1, Double.class, a -> a[0] == null ? null : Math.log10(d(a[0])));
        add("Math", "exp", 1, 1, Double.class, a -> a[0] == null ? null : Math.exp(d(a[0])));
        add("Math", "sin", 1, 1, Double.class, a -> a[0] == null ? null : Math.sin(d(a[0])));
        add("Math", "cos", 1, 1, Double.class, a -> a[0] == null ? null : Math.cos(d(a[0])));
        add("Math", "tan", 1, 1, Double.class, a -> a[0] == null ? null : Math.tan(d(a[0])));
        add("Math", "pow", 2, 2, Double.class, a -> nullIn(a) ? null : Math.pow(d(a[0]), d(a[1])));
        add("Math", "min", 1, -1, Object.class, a -> extreme(a, -1));
        add("Math", "max", 1, -1, Object.class, a -> extreme(a, 1));
    }

    private static Object extreme(Object[] a, int sign) {
        Object best = null;
        for (Object o : a) {
            if (o == null) {
                continue;
            }
            if (best == null || Double.compare(d(o), d(best)) * sign > 0) {
                best = o;
            }
        }
        return best;
    }

    private void addText() {
        add("String", "concat", 0, -1, String.class, a -> {
            StringBuilder sb = new StringBuilder();
            for (Object o : a) {
                sb.append(o == null ? "null" : TypeUtilities.toString(o));
            }
            return sb.toString();
        });
        add("String", "len", 1, 1, Integer.class, a -> {
            Object o = a[0];
            if (o == null) {
                return 0;
            }
            if (o instanceof Dataset ds) {
                return ds.getRowCount();
            }
            if (o instanceof Collection<?> c) {
                return c.size();
            }
            if (o.getClass().isArray()) {
                return java.lang.reflect.Array.getLength(o);
            }
            return TypeUtilities.toString(o).length();
        });
        add("String", "upper", 1, 1, String.class, a -> a[0] == null ? null : s(a[0]).toUpperCase());
        add("String", "lower", 1, 1, String.class, a -> a[0] == null ? null : s(a[0]).toLowerCase());
        add("String", "trim", 1, 1, String.class, a -> a[0] == null ? null : s(a[0]).trim());
        add("String", "left", 2, 2, String.class, a -> {
            if (nullIn(a)) {
                return null;
            }
            String t = s(a[0]);
            return t.substring(0, Math.max(0, Math.min(t.length(), i(a[1]))));
        });
        add("String", "right", 2, 2, String.class, a -> {
            if (nullIn(a)) {
                return null;
            }
            String t = s(a[0]);
            return t.substring(t.length() - Math.max(0, Math.min(t.length(), i(a[1]))));
        });
        add("String", "substring", 2, 3, String.class, a -> {
            if (a[0] == null) {
                return null;
            }
            String t = s(a[0]);
            return a.length > 2 ? t.substring(i(a[1]), i(a[2])) : t.substring(i(a[1]));
        });
        add("String", "indexOf", 2, 2, Integer.class, a -> nullIn(a) ? -1 : s(a[0]).indexOf(s(a[1])));
        add("String", "replace", 3, 3, String.class, a -> a[0] == null ? null : s(a[0]).replace(s(a[1]), a[2] == null ? "" : s(a[2])));
        add("String", "repeat", 2, 2, String.class, a -> a[0] == null ? null : s(a[0]).repeat(Math.max(0, i(a[1]))));
        add("String", "split", 2, 2, List.class, a -> a[0] == null ? null
            : new ArrayList<>(Arrays.asList(s(a[0]).split(java.util.regex.Pattern.quote(s(a[1])), -1))));
        add("String", "stringFormat", 1, -1, String.class, a -> String.format(s(a[0]), Arrays.copyOfRange(a, 1, a.length)));
        add("String", "numberFormat", 2, 2, String.class, a -> a[0] == null ? null
            : new DecimalFormat(s(a[1])).format(TypeUtilities.toNumber(a[0])));
    }

    private void addTypes() {
        Body toInt = a -> a[0] == null ? (a.length > 1 ? a[1] : null) : (Object) (int) Math.round(d(a[0]));
        add("Type Casting", "toInt", 1, 2, Integer.class, toInt);
        add("Type Casting", "toInteger", 1, 2, Integer.class, toInt);
        add("Type Casting", "toLong", 1, 2, Long.class, a -> a[0] == null ? (a.length > 1 ? a[1] : null) : (Object) Math.round(d(a[0])));
        Body toFloat = a -> a[0] == null ? (a.length > 1 ? a[1] : null) : (Object) d(a[0]);
        add("Type Casting", "toFloat", 1, 2, Double.class, toFloat);
        add("Type Casting", "toDouble", 1, 2, Double.class, toFloat);
        Body toStr = a -> a[0] == null ? (a.length > 1 ? a[1] : null) : TypeUtilities.toString(a[0]);
        add("Type Casting", "toStr", 1, 2, String.class, toStr);
        add("Type Casting", "toString", 1, 2, String.class, toStr);
        Body toBool = a -> a[0] == null ? (a.length > 1 ? a[1] : null) : (Object) TypeUtilities.toBool(a[0]);
        add("Type Casting", "toBool", 1, 2, Boolean.class, toBool);
        add("Type Casting", "toBoolean", 1, 2, Boolean.class, toBool);
        add("Type Casting", "toDate", 1, 2, Date.class, a -> a[0] == null ? (a.length > 1 ? a[1] : null) : TypeUtilities.toDate(a[0]));
        add("Type Casting", "toColor", 1, 2, Color.class, a -> a[0] == null ? (a.length > 1 ? a[1] : null)
            : a[0] instanceof Color c ? c : TypeUtilities.toColor(s(a[0])));
    }

    private static Date date(Object o) {
        return TypeUtilities.toDate(o);
    }

    private static Object field(Object o, int field) {
        if (o == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date(o));
        return c.get(field);
    }

    private void addDateAdd(String name, int field) {
        add("Date and Time", name, 2, 2, Date.class, a -> {
            if (nullIn(a)) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(date(a[0]));
            c.add(field, i(a[1]));
            return c.getTime();
        });
    }

    private void addDates() {
        addFunction("now", "Date and Time", new NowFunction());
        add("Date and Time", "dateFormat", 2, 2, String.class, a -> nullIn(a) ? null
            : new SimpleDateFormat(s(a[1])).format(date(a[0])));
        addDateAdd("addMillis", Calendar.MILLISECOND);
        addDateAdd("addSeconds", Calendar.SECOND);
        addDateAdd("addMinutes", Calendar.MINUTE);
        addDateAdd("addHours", Calendar.HOUR_OF_DAY);
        addDateAdd("addDays", Calendar.DAY_OF_MONTH);
        addDateAdd("addWeeks", Calendar.WEEK_OF_YEAR);
        addDateAdd("addMonths", Calendar.MONTH);
        addDateAdd("addYears", Calendar.YEAR);
        add("Date and Time", "dateDiff", 3, 3, Double.class, a -> {
            if (nullIn(a)) {
                return null;
            }
            double ms = date(a[1]).getTime() - date(a[0]).getTime();
            return switch (s(a[2]).toLowerCase()) {
                case "ms", "millis", "millisecond", "milliseconds" -> ms;
                case "sec", "second", "seconds" -> ms / 1000d;
                case "min", "minute", "minutes" -> ms / 60000d;
                case "hr", "hour", "hours" -> ms / 3600000d;
                case "day", "days" -> ms / TimeUnit.DAYS.toMillis(1);
                case "week", "weeks" -> ms / TimeUnit.DAYS.toMillis(7);
                default -> throw new ExpressionException("dateDiff: unknown unit \"" + a[2] + "\"");
            };
        });
        add("Date and Time", "getYear", 1, 1, Integer.class, a -> field(a[0], Calendar.YEAR));
        add("Date and Time", "getMonth", 1, 1, Integer.class, a -> field(a[0], Calendar.MONTH));
        add("Date and Time", "getDayOfMonth", 1, 1, Integer.class, a -> field(a[0], Calendar.DAY_OF_MONTH));
        add("Date and Time", "getHour24", 1, 1, Integer.class, a -> field(a[0], Calendar.HOUR_OF_DAY));
        add("Date and Time", "getMinute", 1, 1, Integer.class, a -> field(a[0], Calendar.MINUTE));
        add("Date and Time", "getSecond", 1, 1, Integer.class, a -> field(a[0], Calendar.SECOND));
        add("Date and Time", "getMillis", 1, 1, Integer.class, a -> field(a[0], Calendar.MILLISECOND));
    }

    private void addOther() {
        add("Colors", "color", 3, 4, Color.class, a -> new Color(i(a[0]), i(a[1]), i(a[2]), a.length > 3 ? i(a[3]) : 255));
        add("Colors", "brighter", 1, 1, Color.class, a -> a[0] == null ? null : ((Color) a[0]).brighter());
        add("Colors", "darker", 1, 1, Color.class, a -> a[0] == null ? null : ((Color) a[0]).darker());
        add("Dataset", "columnCount", 1, 1, Integer.class, a -> a[0] == null ? 0 : ((Dataset) a[0]).getColumnCount());
        add("Dataset", "lookup", 3, 5, Object.class, a -> {
            Dataset ds = (Dataset) a[0];
            if (ds == null) {
                return a[2];
            }
            int keyCol = a.length > 3 ? column(ds, a[3]) : 0;
            int resultCol = a.length > 4 ? column(ds, a[4]) : 1;
            for (int r = 0; r < ds.getRowCount(); r++) {
                if (equal(ds.getValueAt(r, keyCol), a[1]) || java.util.Objects.equals(s(ds.getValueAt(r, keyCol)), s(a[1]))) {
                    return ds.getValueAt(r, resultCol);
                }
            }
            return a[2];
        });
        addFunction("runScript", "Advanced", new ScriptFunction());
    }

    private static int column(Dataset ds, Object c) {
        return c instanceof Number n ? n.intValue() : ds.getColumnIndex(s(c));
    }

    /** now([pollMs]): the current time; re-runs the expression every pollMs (default 1000; 0 = never). */
    static final class NowFunction implements Function {
        private final Poller poller = new Poller();
        private Expression[] args = new Expression[0];
        private InteractionListener listener;

        @Override
        public void setArgs(Expression[] args) throws ExpressionException {
            checkCount("now", args, 0, 1);
            this.args = args;
        }

        @Override
        public QualifiedValue execute(Expression[] args) {
            return new BasicQualifiedValue(new Date());
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            this.listener = updateListener;
        }

        @Override
        public void startup() {
            long rate = 1000;
            if (args.length > 0) {
                try {
                    Object v = args[0].execute().getValue();
                    rate = v == null ? 0 : TypeUtilities.toLong(v);
                } catch (Exception e) {
                    rate = 0;
                }
            }
            poller.start(rate, listener);
        }

        @Override
        public void shutdown() {
            poller.stop();
        }

        @Override
        public void disconnect() {
            poller.stop();
            listener = null;
        }

        @Override
        public Function copy() {
            return new NowFunction();
        }
    }
}
