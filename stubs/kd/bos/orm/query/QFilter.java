// Stand-in for the platform: a filter over (flattened) rows. A condition is a property compared
// with a value, or an expression from QFilter.of; conditions are joined with and/or, left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final Expression expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp.trim().toLowerCase(), value, null);
    }

    private QFilter(String property, String cp, Object value, Expression expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    public static QFilter of(String expression, Object... params) {
        // In this stub the params are ignored, and a ? placeholder in the expression cannot be
        // tokenised and throws; the platform's QFilter.of fills each ? from params in order.
        return new QFilter(null, null, null, new Expression(expression));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The field names the filter reads. */
    public void collectFields(Set<String> fields) {
        if (expression != null) {
            fields.addAll(expression.fields);
        } else {
            fields.add(property);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectFields(fields);
        }
    }

    /** Evaluates the filter on a row whose field values the resolver gives. */
    public boolean test(Function<String, Object> row) {
        boolean result = expression != null ? expression.test(row) : compare(row.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, Function<String, Object> row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Orders two stored values the way filters compare them. */
    public static int compareValues(Object a, Object b) {
        return Values.compare(a, b);
    }

    private boolean compare(Object fieldValue) {
        switch (cp) {
            case "in":
                return values().stream().anyMatch(v -> Values.compare(fieldValue, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> Values.compare(fieldValue, v) == 0);
            // Operators other than in, not in and the plain comparisons, such as like or is null,
            // reach Values.test and throw here, though the platform's filters accept them.
            default:
                return Values.test(fieldValue, cp, value);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** Comparison of stored values: a missing value counts as the default of what it is compared with. */
    static final class Values {

        static boolean test(Object left, String op, Object right) {
            int c = compare(left, right);
            switch (op) {
                case "=": return c == 0;
                case "!=": case "<>": return c != 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                default: throw new IllegalArgumentException("unknown comparison " + op);
            }
        }

        static int compare(Object a, Object b) {
            if (a == null) {
                a = defaultFor(b);
            }
            if (b == null) {
                b = defaultFor(a);
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(bool(a), bool(b));
            }
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (a instanceof Date && b instanceof Date) {
                return ((Date) a).compareTo((Date) b);
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }

        static Object defaultFor(Object other) {
            if (other instanceof Boolean) {
                return Boolean.FALSE;
            }
            return number(other) != null ? BigDecimal.ZERO : "";
        }

        static boolean bool(Object v) {
            return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
        }

        static BigDecimal number(Object v) {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Number) {
                return new BigDecimal(v.toString());
            }
            if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal((String) v);
            }
            return null;
        }
    }
}
