// Stand-in for the platform: the filter expressions plug-ins write (and/or, comparisons,
// parentheses, + and - between fields and numbers, true/false, numbers, quoted strings).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the text into tokens once, in the constructor, and records every token that starts with a
 * letter and is not and, or, true or false as a field name. On each call, test parses the tokens
 * again by recursive descent and asks the row function for field values. Position and row are
 * instance fields, so test is synchronized. If the number conversion gives null for a + or -
 * operand, that operand counts as zero.
 */
final class Expression {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(>=|<=|<>|!=|=|>|<|\\+|-|\\(|\\)|'[^']*'|\"[^\"]*\"|\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*)");

    final Set<String> fields = new LinkedHashSet<>();
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private Function<String, Object> row;

    Expression(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (!text.substring(at).isBlank()) {
            if (!m.region(at, text.length()).lookingAt()) {
                throw new IllegalArgumentException("cannot read filter expression at: " + text.substring(at));
            }
            tokens.add(m.group(1));
            at = m.end();
        }
        for (String t : tokens) {
            if (Character.isLetter(t.charAt(0)) && !isKeyword(t)) {
                fields.add(t);
            }
        }
    }

    synchronized boolean test(Function<String, Object> row) {
        this.row = row;
        this.pos = 0;
        Object result = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("unexpected " + tokens.get(pos));
        }
        return QFilter.Values.bool(result);
    }

    private Object or() {
        Object left = and();
        while (accept("or")) {
            boolean right = QFilter.Values.bool(and());
            left = QFilter.Values.bool(left) || right;
        }
        return left;
    }

    private Object and() {
        Object left = comparison();
        while (accept("and")) {
            boolean right = QFilter.Values.bool(comparison());
            left = QFilter.Values.bool(left) && right;
        }
        return left;
    }

    private Object comparison() {
        Object left = sum();
        String op = peek();
        if (op != null && op.matches(">=|<=|<>|!=|=|>|<")) {
            pos++;
            return QFilter.Values.test(left, op, sum());
        }
        return left;
    }

    private Object sum() {
        Object left = term();
        while ("+".equals(peek()) || "-".equals(peek())) {
            boolean plus = "+".equals(tokens.get(pos++));
            BigDecimal a = decimal(left);
            BigDecimal b = decimal(term());
            left = plus ? a.add(b) : a.subtract(b);
        }
        return left;
    }

    private Object term() {
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object inner = or();
            expect(")");
            return inner;
        }
        if ("-".equals(t)) {
            return decimal(term()).negate();
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t.toLowerCase());
        }
        return row.apply(t);
    }

    private static BigDecimal decimal(Object v) {
        BigDecimal d = QFilter.Values.number(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    private static boolean isKeyword(String t) {
        return t.matches("(?i)and|or|true|false");
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String keyword) {
        if (keyword.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!token.equals(peek())) {
            throw new IllegalArgumentException("expected " + token + " at " + peek());
        }
        pos++;
    }
}
