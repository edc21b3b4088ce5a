// Stand-in for the host platform: the expression language parser. It reads
//   literals     12, 0x1F, 3.5, 1e3, "text" or 'text' (backslash escapes), true, false, null
//   references   {path}  -> ExpressionParseContext.createBoundExpression(path)
//   calls        name(arg, ...)  -> the parse context's FunctionFactory (unknown names fail)
//   operators    see OperatorExpression, with the usual precedence, lowest first:
//                || or | && and | "|" | xor | & | == = != <> | < <= > >= like | << >> | + - |
//                * / % | unary - ! not | ^ | postfix [index]
//   comments     // to the end of the line, /* ... */
// and gives the root of the expression tree.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ELParserHarness {

    /**
     * The expression tree of the text.
     *
     * @throws ExpressionException for a syntax error, an unknown function, wrong arguments to a
     *                             function, or a reference the context rejects
     */
    public Expression parse(String text, ExpressionParseContext context) throws ExpressionException {
        if (text == null) {
            throw new ExpressionException("No expression");
        }
        Parser p = new Parser(tokenize(text), context, text);
        if (p.peek().kind == Kind.END) {
            throw new ExpressionException("Empty expression");
        }
        Expression e = p.expression();
        if (p.peek().kind != Kind.END) {
            throw p.error("Unexpected '" + p.peek().text + "'");
        }
        return e;
    }

    enum Kind { NUMBER, STRING, PATH, IDENT, OP, END }

    record Token(Kind kind, String text, Object value, int pos) {
    }

    private static final String[] OPS = {"||", "&&", "==", "!=", "<>", "<=", ">=", "<<", ">>",
        "<", ">", "=", "+", "-", "*", "/", "%", "^", "!", "&", "|", "(", ")", ",", "[", "]"};

    static List<Token> tokenize(String s) throws ExpressionException {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                int e = s.indexOf('\n', i);
                i = e < 0 ? n : e + 1;
            } else if (s.startsWith("/*", i)) {
                int e = s.indexOf("*/", i + 2);
                if (e < 0) {
                    throw new ExpressionException("Unclosed comment at position " + i);
                }
                i = e + 2;
            } else if (c == '{') {
                int e = s.indexOf('}', i + 1);
                if (e < 0) {
                    throw new ExpressionException("Unclosed '{' at position " + i);
                }
                out.add(new Token(Kind.PATH, s.substring(i + 1, e).trim(), null, i));
                i = e + 1;
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new ExpressionException("Unclosed string at position " + i);
                    }
                    char d = s.charAt(j);
                    if (d == c) {
                        break;
                    }
                    if (d == '\\' && j + 1 < n) {
                        char x = s.charAt(++j);
                        switch (x) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case 'r' -> sb.append('\r');
                            default -> sb.append(x);
                        }
                    } else {
                        sb.append(d);
                    }
                    j++;
                }
                out.add(new Token(Kind.STRING, sb.toString(), sb.toString(), i));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                Object value;
                if (c == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                    j = i + 2;
                    while (j < n && Character.digit(s.charAt(j), 16) >= 0) {
                        j++;
                    }
                    value = whole(Long.parseLong(s.substring(i + 2, j), 16));
                } else {
                    boolean fraction = false;
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                    if (j < n && s.charAt(j) == '.' && j + 1 < n && Character.isDigit(s.charAt(j + 1))) {
                        fraction = true;
                        j++;
                        while (j < n && Character.isDigit(s.charAt(j))) {
                            j++;
                        }
                    } else if (j < n && s.charAt(j) == '.' && (j + 1 >= n || !Character.isLetter(s.charAt(j + 1)))) {
                        fraction = true;
                        j++;
                    }
                    if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                        int k = j + 1;
                        if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
                            k++;
                        }
                        if (k < n && Character.isDigit(s.charAt(k))) {
                            fraction = true;
                            j = k;
                            while (j < n && Character.isDigit(s.charAt(j))) {
                                j++;
                            }
                        }
                    }
                    String t = s.substring(i, j);
                    value = fraction ? (Object) Double.parseDouble(t) : whole(new java.math.BigInteger(t).longValue());
                }
                out.add(new Token(Kind.NUMBER, s.substring(i, j), value, i));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(new Token(Kind.IDENT, s.substring(i, j), null, i));
                i = j;
            } else {
                String op = null;
                for (String o : OPS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    throw new ExpressionException("Unexpected character '" + c + "' at position " + i);
                }
                out.add(new Token(Kind.OP, op, null, i));
                i += op.length();
            }
        }
        out.add(new Token(Kind.END, "end of expression", null, n));
        return out;
    }

    private static Object whole(long v) {
        return v == (int) v ? (Object) (int) v : (Object) v;
    }

    private static final class Parser {
        private final List<Token> tokens;
        private final ExpressionParseContext context;
        private final String source;
        private int pos;

        Parser(List<Token> tokens, ExpressionParseContext context, String source) {
            this.tokens = tokens;
            this.context = context;
            this.source = source;
        }

        Token peek() {
            return tokens.get(pos);
        }

        Token next() {
            return tokens.get(pos++);
        }

        ExpressionException error(String message) {
            return new ExpressionException(message + " at position " + peek().pos + " in: " + source);
        }

        /** The operator (normalised) when the next token is one of the given ones, else null. */
        String accept(String... ops) {
            Token t = peek();
            String word = t.kind == Kind.OP ? t.text : t.kind == Kind.IDENT ? t.text.toLowerCase(Locale.ROOT) : null;
            if (word == null) {
                return null;
            }
            for (String o : ops) {
                if (o.equals(word)) {
                    pos++;
                    return switch (word) {
                        case "or" -> "||";
                        case "and" -> "&&";
                        case "not" -> "!";
                        case "=" -> "==";
                        case "<>" -> "!=";
                        default -> word;
                    };
                }
            }
            return null;
        }

        void expect(String op) throws ExpressionException {
            Token t = peek();
            if (t.kind != Kind.OP || !t.text.equals(op)) {
                throw error("Expected '" + op + "' but found '" + t.text + "'");
            }
            pos++;
        }

        Expression expression() throws ExpressionException {
            return or();
        }

        Expression or() throws ExpressionException {
            Expression e = and();
            String op;
            while ((op = accept("||", "or")) != null) {
                e = new OperatorExpression(op, e, and());
            }
            return e;
        }

        Expression and() throws ExpressionException {
            Expression e = bitOr();
            String op;
            while ((op = accept("&&", "and")) != null) {
                e = new OperatorExpression(op, e, bitOr());
            }
            return e;
        }

        Expression bitOr() throws ExpressionException {
            Expression e = xor();
            String op;
            while ((op = accept("|")) != null) {
                e = new OperatorExpression(op, e, xor());
            }
            return e;
        }

        Expression xor() throws ExpressionException {
            Expression e = bitAnd();
            String op;
            while ((op = accept("xor")) != null) {
                e = new OperatorExpression(op, e, bitAnd());
            }
            return e;
        }

        Expression bitAnd() throws ExpressionException {
            Expression e = equality();
            String op;
            while ((op = accept("&")) != null) {
                e = new OperatorExpression(op, e, equality());
            }
            return e;
        }

        Expression equality() throws ExpressionException {
            Expression e = relational();
            String op;
            while ((op = accept("==", "!=", "=", "<>")) != null) {
                e = new OperatorExpression(op, e, relational());
            }
            return e;
        }

        Expression relational() throws ExpressionException {
            Expression e = shift();
            String op;
            while ((op = accept("<", "<=", ">", ">=", "like")) != null) {
                e = new OperatorExpression(op, e, shift());
            }
            return e;
        }

        Expression shift() throws ExpressionException {
            Expression e = additive();
            String op;
            while ((op = accept("<<", ">>")) != null) {
                e = new OperatorExpression(op, e, additive());
            }
            return e;
        }

        Expression additive() throws ExpressionException {
            Expression e = multiplicative();
            String op;
            while ((op = accept("+", "-")) != null) {
                e = new OperatorExpression(op, e, multiplicative());
            }
            return e;
        }

        Expression multiplicative() throws ExpressionException {
            Expression e = unary();
            String op;
            while ((op = accept("*", "/", "%")) != null) {
                e = new OperatorExpression(op, e, unary());
            }
            return e;
        }

        Expression unary() throws ExpressionException {
            String op = accept("-", "!", "not", "+");
            if (op == null) {
                return power();
            }
            Expression operand = unary();
            if (op.equals("+")) {
                return operand;
            }
            if (op.equals("-") && operand instanceof ConstantExpression c && c.getValue() instanceof Number) {
                try {
                    return new ConstantExpression(new OperatorExpression("neg", operand).execute().getValue());
                } catch (ExpressionException e) {
                    throw error(e.getMessage());
                }
            }
            return new OperatorExpression(op.equals("-") ? "neg" : "!", operand);
        }

        Expression power() throws ExpressionException {
            Expression base = postfix();
            if (accept("^") != null) {
                return new OperatorExpression("^", base, unary());
            }
            return base;
        }

        Expression postfix() throws ExpressionException {
            Expression e = primary();
            while (peek().kind == Kind.OP && peek().text.equals("[")) {
                pos++;
                List<Expression> idx = new ArrayList<>();
                idx.add(e);
                idx.add(expression());
                while (accept(",") != null) {
                    idx.add(expression());
                }
                expect("]");
                e = new OperatorExpression("[]", idx.toArray(new Expression[0]));
            }
            return e;
        }

        Expression primary() throws ExpressionException {
            Token t = peek();
            switch (t.kind) {
                case NUMBER:
                case STRING:
                    pos++;
                    return new ConstantExpression(t.value);
                case PATH:
                    pos++;
                    if (t.text.isEmpty()) {
                        throw new ExpressionException("Empty reference {} at position " + t.pos);
                    }
                    try {
                        Expression bound = context.createBoundExpression(t.text);
                        if (bound == null) {
                            throw new ExpressionException("Cannot bind to {" + t.text + "}");
                        }
                        return bound;
                    } catch (RuntimeException e) {
                        throw new ExpressionException("Cannot bind to {" + t.text + "}: " + e.getMessage(), e);
                    }
                case IDENT:
                    pos++;
                    String lower = t.text.toLowerCase(Locale.ROOT);
                    if (peek().kind == Kind.OP && peek().text.equals("(")) {
                        return call(t);
                    }
                    switch (lower) {
                        case "true":
                            return new ConstantExpression(Boolean.TRUE);
                        case "false":
                            return new ConstantExpression(Boolean.FALSE);
                        case "null":
                        case "none":
                            return new ConstantExpression(null);
                        default:
                            pos--;
                            throw error("Unknown name '" + t.text + "'");
                    }
                case OP:
                    if (t.text.equals("(")) {
                        pos++;
                        Expression e = expression();
                        expect(")");
                        return e;
                    }
                    throw error("Unexpected '" + t.text + "'");
                default:
                    throw error("Unexpected end of expression");
            }
        }

        Expression call(Token name) throws ExpressionException {
            expect("(");
            List<Expression> args = new ArrayList<>();
            if (!(peek().kind == Kind.OP && peek().text.equals(")"))) {
                args.add(expression());
                while (accept(",") != null) {
                    args.add(expression());
                }
            }
            expect(")");
            FunctionFactory factory = context.getFunctionFactory();
            Function f = factory == null ? null : factory.getFunction(name.text);
            if (f == null) {
                throw new ExpressionException("Unknown function '" + name.text + "' at position " + name.pos);
            }
            f = f.copy();
            Expression[] argArray = args.toArray(new Expression[0]);
            try {
                f.setArgs(argArray);
            } catch (ExpressionException e) {
                throw new ExpressionException("Wrong arguments to " + name.text + "(): " + e.getMessage(), e);
            }
            return new FunctionExpression(name.text, f, argArray);
        }
    }
}
