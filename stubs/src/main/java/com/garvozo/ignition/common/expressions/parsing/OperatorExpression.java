// Stand-in for the host platform: an operator of an expression.
//   Logic: || && ! (also "or", "and", "not"); operands read as booleans (null is false).
//   Bits: | & xor << >> on whole numbers.
//   Comparison: == (also =) != (also <>) < <= > >=; numbers by value, dates by time, text by
//   text; "like" matches text with % / * (any run) and _ (one character), ignoring case.
//   Arithmetic: + - * / % ^ and unary -. "+" joins text when either side is text. Whole numbers
//   stay whole (Integer, or Long when they grow); "/" and "^" always give a Double. A null
//   operand gives null (comparisons: only == and != take null).
//   Index: value[row, col] on a dataset (col by number or name), value[i] on a list or array.
// The result carries the worst quality of the operands.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class OperatorExpression extends AbstractExpression {
    private String op;

    public OperatorExpression() {
    }

    public OperatorExpression(String op, Expression... operands) {
        super(operands);
        this.op = op;
    }

    public String getOperator() {
        return op;
    }

    public void setOperator(String op) {
        this.op = op;
    }

    @Override
    public String getOpName() {
        return "OP " + op;
    }

    @Override
    public Class<?> getType() {
        switch (op) {
            case "||": case "&&": case "!": case "==": case "!=": case "<": case "<=": case ">": case ">=": case "like":
                return Boolean.class;
            case "/": case "^":
                return Double.class;
            default:
                return Object.class;
        }
    }

    @Override
    public QualifiedValue execute() throws ExpressionException {
        if (op.equals("&&") || op.equals("||")) {
            QualifiedValue a = children[0].execute();
            boolean av = TypeUtilities.toBool(a.getValue());
            if (op.equals("&&") ? !av : av) {
                return new BasicQualifiedValue(av, a.getQuality());
            }
            QualifiedValue b = children[1].execute();
            return new BasicQualifiedValue(TypeUtilities.toBool(b.getValue()), worstQuality(a, b));
        }
        QualifiedValue[] qv = new QualifiedValue[children.length];
        for (int i = 0; i < children.length; i++) {
            qv[i] = children[i].execute();
        }
        Object result;
        try {
            result = apply(qv);
        } catch (ExpressionException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ExpressionException("Error evaluating operator '" + op + "': " + e.getMessage(), e);
        }
        return new BasicQualifiedValue(result, worstQuality(qv));
    }

    private Object apply(QualifiedValue[] qv) throws ExpressionException {
        Object a = qv[0].getValue();
        if (op.equals("!")) {
            return !TypeUtilities.toBool(a);
        }
        if (op.equals("neg")) {
            if (a == null) {
                return null;
            }
            Number n = num(a);
            return isWhole(n) ? narrow(BigInteger.valueOf(n.longValue()).negate()) : (Object) (-n.doubleValue());
        }
        if (op.equals("[]")) {
            return index(qv);
        }
        Object b = qv[1].getValue();
        switch (op) {
            case "==":
                return equal(a, b);
            case "!=":
                return !equal(a, b);
            default:
                break;
        }
        if (a == null || b == null) {
            return null;
        }
        switch (op) {
            case "<":
                return compare(a, b) < 0;
            case "<=":
                return compare(a, b) <= 0;
            case ">":
                return compare(a, b) > 0;
            case ">=":
                return compare(a, b) >= 0;
            case "like":
                return like(a.toString(), b.toString());
            case "+":
                if (a instanceof String || b instanceof String) {
                    return TypeUtilities.toString(a) + TypeUtilities.toString(b);
                }
                return arith(a, b);
            case "-": case "*": case "%":
                return arith(a, b);
            case "/":
                return num(a).doubleValue() / num(b).doubleValue();
            case "^":
                return Math.pow(num(a).doubleValue(), num(b).doubleValue());
            case "&":
                return narrow(BigInteger.valueOf(whole(a) & whole(b)));
            case "|":
                return narrow(BigInteger.valueOf(whole(a) | whole(b)));
            case "xor":
                return narrow(BigInteger.valueOf(whole(a) ^ whole(b)));
            case "<<":
                return narrow(BigInteger.valueOf(whole(a)).shiftLeft((int) whole(b)));
            case ">>":
                return narrow(BigInteger.valueOf(whole(a) >> whole(b)));
            default:
                throw new ExpressionException("Unknown operator '" + op + "'");
        }
    }

    private Object index(QualifiedValue[] qv) throws ExpressionException {
        Object target = qv[0].getValue();
        if (target == null) {
            return null;
        }
        if (target instanceof Dataset ds) {
            if (qv.length != 3) {
                throw new ExpressionException("A dataset is indexed as [row, column]");
            }
            int row = TypeUtilities.toInteger(qv[1].getValue());
            Object col = qv[2].getValue();
            if (col instanceof String name && !isNumeric(name)) {
                int c = ds.getColumnIndex(name);
                return ds.getValueAt(row, c);
            }
            return ds.getValueAt(row, TypeUtilities.toInteger(col));
        }
        if (qv.length != 2) {
            throw new ExpressionException("A list is indexed as [index]");
        }
        int i = TypeUtilities.toInteger(qv[1].getValue());
        if (target instanceof List<?> l) {
            return l.get(i);
        }
        if (target.getClass().isArray()) {
            return java.lang.reflect.Array.get(target, i);
        }
        if (target instanceof String s) {
            return String.valueOf(s.charAt(i));
        }
        throw new ExpressionException("Cannot index a " + target.getClass().getSimpleName());
    }

    private static boolean isNumeric(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (isNumberLike(a) && isNumberLike(b)) {
            return toBig(a).compareTo(toBig(b)) == 0;
        }
        if (a instanceof Date da && b instanceof Date db) {
            return da.getTime() == db.getTime();
        }
        if ((a instanceof String && isNumberLike(b)) || (b instanceof String && isNumberLike(a))) {
            try {
                return toBig(a).compareTo(toBig(b)) == 0;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (isNumberLike(a) && isNumberLike(b)) {
            return toBig(a).compareTo(toBig(b));
        }
        if (a instanceof Date da && b instanceof Date db) {
            return Long.compare(da.getTime(), db.getTime());
        }
        if (a instanceof String || b instanceof String) {
            if (isNumberLike(a) || isNumberLike(b)) {
                return toBig(a).compareTo(toBig(b));
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Comparable ca && a.getClass().isInstance(b)) {
            return ca.compareTo(b);
        }
        throw new ClassCastException("Cannot compare " + a.getClass().getSimpleName() + " with " + b.getClass().getSimpleName());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '*') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    private Object arith(Object a, Object b) {
        Number x = num(a);
        Number y = num(b);
        if (isWhole(x) && isWhole(y)) {
            BigInteger bx = BigInteger.valueOf(x.longValue());
            BigInteger by = BigInteger.valueOf(y.longValue());
            switch (op) {
                case "+":
                    return narrow(bx.add(by));
                case "-":
                    return narrow(bx.subtract(by));
                case "*":
                    return narrow(bx.multiply(by));
                default:
                    return narrow(bx.remainder(by));
            }
        }
        double dx = x.doubleValue();
        double dy = y.doubleValue();
        switch (op) {
            case "+":
                return dx + dy;
            case "-":
                return dx - dy;
            case "*":
                return dx * dy;
            default:
                return dx % dy;
        }
    }

    private static boolean isNumberLike(Object o) {
        return o instanceof Number || o instanceof Boolean;
    }

    private static boolean isWhole(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
            || n instanceof BigInteger;
    }

    private static Number num(Object o) {
        if (o instanceof Number n) {
            return n;
        }
        if (o instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (o instanceof Date d) {
            return d.getTime();
        }
        return TypeUtilities.toNumber(o);
    }

    private static long whole(Object o) {
        return num(o).longValue();
    }

    private static BigDecimal toBig(Object o) {
        Number n = num(o);
        if (n instanceof BigDecimal b) {
            return b;
        }
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.doubleValue());
        }
        if (n instanceof BigInteger bi) {
            return new BigDecimal(bi);
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private static Number narrow(BigInteger v) {
        if (v.bitLength() < 32) {
            return v.intValue();
        }
        return v.longValue();
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
