// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Expressions of filter, select, addField, updateField and executeSql:
 * or / and / not, = <> != > >= < <=, [not] in (...), is [not] null, + and -, parentheses,
 * field names (dots allowed), numbers, 'text', null, cast(x as Type), to_date(x, 'pattern'), sum(x).
 */
abstract class Expr {

    abstract Object eval(RowMeta meta, Object[] row);

    abstract DataType type(RowMeta meta);

    /** A select item: an expression and its output name. */
    static final class Item {
        final Expr expr;
        final String name;

        Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        p.expectEnd();
        return e;
    }

    /** Items of one or more select lists: "expr [[as] alias], ...". An item without alias is named by its text. */
    static List<Item> items(String[] lists) {
        List<Item> items = new ArrayList<>();
        for (String list : lists) {
            Parser p = new Parser(list);
            do {
                int start = p.pos;
                Expr e = p.or();
                String text = p.textFrom(start);
                String alias = null;
                if (p.keyword("as") || p.aliasNext()) {
                    alias = p.next().text;
                }
                items.add(new Item(e, alias != null ? alias : e instanceof Field ? ((Field) e).name : text));
            } while (p.symbol(","));
            p.expectEnd();
        }
        return items;
    }

    static RowMeta meta(List<Item> items, RowMeta source) {
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
            types[i] = items.get(i).expr.type(source);
        }
        return new RowMeta(names, types);
    }

    // ---- values ----

    static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return BigDecimal.valueOf(n.longValue());
        }
        return new BigDecimal(n.toString());
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** Numbers compare by value, dates by time, anything else by its text. */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal((Number) a).compareTo(toDecimal((Number) b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** Grouping key: equal numbers of different classes (1, 1L, 1.00) give the same key. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return toDecimal((Number) v).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    static DataType sumType(DataType fieldType) {
        return fieldType.isIntegral() ? DataType.LongType : DataType.BigDecimalType;
    }

    /** Sum of the non-null values; null when there are none. */
    static Object sum(List<Object> values, DataType fieldType) {
        BigDecimal total = null;
        for (Object v : values) {
            if (v != null) {
                BigDecimal d = v instanceof Number ? toDecimal((Number) v) : new BigDecimal(v.toString().trim());
                total = total == null ? d : total.add(d);
            }
        }
        return total == null ? null : sumType(fieldType).convert(total);
    }

    // ---- nodes ----

    static final class Literal extends Expr {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        Object eval(RowMeta meta, Object[] row) {
            return value;
        }

        DataType type(RowMeta meta) {
            return value instanceof Long ? DataType.LongType
                    : value instanceof BigDecimal ? DataType.BigDecimalType : DataType.StringType;
        }
    }

    static final class Field extends Expr {
        final String name;

        Field(String name) {
            this.name = name;
        }

        Object eval(RowMeta meta, Object[] row) {
            return row[meta.index(name)];
        }

        DataType type(RowMeta meta) {
            return meta.getDataType(meta.index(name));
        }
    }

    static final class Arith extends Expr {
        final char op;
        final Expr left;
        final Expr right;

        Arith(char op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(RowMeta meta, Object[] row) {
            Object a = left.eval(meta, row);
            Object b = right.eval(meta, row);
            if (a == null || b == null) {
                return null;
            }
            if (!(a instanceof Number) || !(b instanceof Number)) {
                throw new IllegalArgumentException("not a number: " + (a instanceof Number ? b : a));
            }
            if (isIntegral(a) && isIntegral(b)) {
                long x = ((Number) a).longValue();
                long y = ((Number) b).longValue();
                return op == '+' ? x + y : x - y;
            }
            BigDecimal x = toDecimal((Number) a);
            BigDecimal y = toDecimal((Number) b);
            return op == '+' ? x.add(y) : x.subtract(y);
        }

        DataType type(RowMeta meta) {
            return left.type(meta).isIntegral() && right.type(meta).isIntegral() ? DataType.LongType : DataType.BigDecimalType;
        }
    }

    static final class Compare extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Compare(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(RowMeta meta, Object[] row) {
            Object a = left.eval(meta, row);
            Object b = right.eval(meta, row);
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            switch (op) {
                case "=":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                default:
                    return c <= 0;
            }
        }

        DataType type(RowMeta meta) {
            return DataType.BooleanType;
        }
    }

    static final class In extends Expr {
        final Expr left;
        final List<Expr> values;
        final boolean not;

        In(Expr left, List<Expr> values, boolean not) {
            this.left = left;
            this.values = values;
            this.not = not;
        }

        Object eval(RowMeta meta, Object[] row) {
            Object a = left.eval(meta, row);
            if (a == null) {
                return false;
            }
            for (Expr e : values) {
                Object b = e.eval(meta, row);
                if (b != null && compare(a, b) == 0) {
                    return !not;
                }
            }
            return not;
        }

        DataType type(RowMeta meta) {
            return DataType.BooleanType;
        }
    }

    static final class IsNull extends Expr {
        final Expr operand;
        final boolean not;

        IsNull(Expr operand, boolean not) {
            this.operand = operand;
            this.not = not;
        }

        Object eval(RowMeta meta, Object[] row) {
            return (operand.eval(meta, row) == null) != not;
        }

        DataType type(RowMeta meta) {
            return DataType.BooleanType;
        }
    }

    static final class Logic extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Logic(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(RowMeta meta, Object[] row) {
            if ("not".equals(op)) {
                return !isTrue(left.eval(meta, row));
            }
            boolean a = isTrue(left.eval(meta, row));
            if ("and".equals(op)) {
                return a && isTrue(right.eval(meta, row));
            }
            return a || isTrue(right.eval(meta, row));
        }

        DataType type(RowMeta meta) {
            return DataType.BooleanType;
        }
    }

    static final class Cast extends Expr {
        final Expr operand;
        final DataType target;

        Cast(Expr operand, DataType target) {
            this.operand = operand;
            this.target = target;
        }

        Object eval(RowMeta meta, Object[] row) {
            return target.convert(operand.eval(meta, row));
        }

        DataType type(RowMeta meta) {
            return target;
        }
    }

    /** to_date(x, 'pattern'): a text is parsed with the pattern; a date is cut to the pattern's precision. */
    static final class ToDate extends Expr {
        final Expr operand;
        final Expr pattern;

        ToDate(Expr operand, Expr pattern) {
            this.operand = operand;
            this.pattern = pattern;
        }

        Object eval(RowMeta meta, Object[] row) {
            Object v = operand.eval(meta, row);
            if (v == null) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat(String.valueOf(pattern.eval(meta, row)));
            String text = v instanceof Date ? format.format((Date) v) : v.toString().trim();
            try {
                return format.parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("to_date: '" + text + "' does not match " + format.toPattern(), e);
            }
        }

        DataType type(RowMeta meta) {
            return DataType.DateType;
        }
    }

    /** sum(x): only as an aggregate item of executeSql. */
    static final class Sum extends Expr {
        final Expr operand;

        Sum(Expr operand) {
            this.operand = operand;
        }

        Object eval(RowMeta meta, Object[] row) {
            throw new IllegalStateException("sum() is an aggregate and has no value for one row");
        }

        Object aggregate(RowMeta meta, List<Object[]> rows) {
            List<Object> values = new ArrayList<>();
            for (Object[] row : rows) {
                values.add(operand.eval(meta, row));
            }
            return sum(values, operand.type(meta));
        }

        DataType type(RowMeta meta) {
            return sumType(operand.type(meta));
        }
    }

    // ---- parser ----

    private static final class Token {
        final char kind; // i = identifier, n = number, s = 'text', o = symbol, e = end
        final String text;
        final int start;
        final int end;

        Token(char kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Parser {
        final String source;
        final List<Token> tokens = new ArrayList<>();
        int pos;

        Parser(String source) {
            this.source = source;
            int i = 0;
            int n = source.length();
            while (i < n) {
                char c = source.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_' || source.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(new Token('i', source.substring(start, i), start, i));
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(new Token('n', source.substring(start, i), start, i));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new IllegalArgumentException("unclosed text in: " + source);
                        }
                        if (source.charAt(i) == '\'') {
                            if (i + 1 < n && source.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(source.charAt(i++));
                    }
                    tokens.add(new Token('s', sb.toString(), start, i));
                } else {
                    String two = i + 1 < n ? source.substring(i, i + 2) : "";
                    if ("<>".equals(two) || "!=".equals(two) || ">=".equals(two) || "<=".equals(two)) {
                        i += 2;
                    } else if ("=<>+-(),".indexOf(c) >= 0) {
                        i++;
                    } else {
                        // Only = < > + - ( ) and , are single-character operators here, so an
                        // expression using * or / throws in this stub, unlike the platform's Algo
                        // expressions, which support multiplication and division.
                        throw new IllegalArgumentException("unexpected '" + c + "' in: " + source);
                    }
                    tokens.add(new Token('o', source.substring(start, i), start, i));
                }
            }
            tokens.add(new Token('e', "", n, n));
        }

        boolean aliasNext() {
            Token t = tokens.get(pos);
            return t.kind == 'i' && !isKeyword(t.text);
        }

        Token next() {
            return tokens.get(pos++);
        }

        static boolean isKeyword(String s) {
            return Arrays.asList("and", "or", "not", "in", "is", "null", "as").contains(s.toLowerCase());
        }

        boolean keyword(String k) {
            Token t = tokens.get(pos);
            if (t.kind == 'i' && t.text.equalsIgnoreCase(k)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean symbol(String s) {
            Token t = tokens.get(pos);
            if (t.kind == 'o' && t.text.equals(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(boolean found, String what) {
            if (!found) {
                throw new IllegalArgumentException("expected " + what + " at '" + source.substring(tokens.get(pos).start) + "' in: " + source);
            }
        }

        void expectEnd() {
            expect(tokens.get(pos).kind == 'e', "end");
        }

        String textFrom(int startToken) {
            return source.substring(tokens.get(startToken).start, tokens.get(pos - 1).end).trim();
        }

        Expr or() {
            Expr e = and();
            while (keyword("or")) {
                e = new Logic("or", e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (keyword("and")) {
                e = new Logic("and", e, not());
            }
            return e;
        }

        Expr not() {
            if (keyword("not")) {
                return new Logic("not", not(), null);
            }
            return predicate();
        }

        Expr predicate() {
            Expr left = additive();
            if (keyword("is")) {
                boolean not = keyword("not");
                expect(keyword("null"), "null");
                return new IsNull(left, not);
            }
            boolean not = keyword("not");
            if (keyword("in")) {
                expect(symbol("("), "(");
                List<Expr> values = new ArrayList<>();
                do {
                    values.add(additive());
                } while (symbol(","));
                expect(symbol(")"), ")");
                return new In(left, values, not);
            }
            expect(!not, "in");
            Token t = tokens.get(pos);
            if (t.kind == 'o' && Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=").contains(t.text)) {
                pos++;
                return new Compare(t.text, left, additive());
            }
            return left;
        }

        Expr additive() {
            Expr e = primary();
            while (true) {
                if (symbol("+")) {
                    e = new Arith('+', e, primary());
                } else if (symbol("-")) {
                    e = new Arith('-', e, primary());
                } else {
                    return e;
                }
            }
        }

        Expr primary() {
            Token t = next();
            if (t.kind == 'n') {
                return new Literal(t.text.contains(".") ? (Object) new BigDecimal(t.text) : (Object) Long.valueOf(t.text));
            }
            if (t.kind == 's') {
                return new Literal(t.text);
            }
            if (t.kind == 'o' && "(".equals(t.text)) {
                Expr e = or();
                expect(symbol(")"), ")");
                return e;
            }
            if (t.kind == 'o' && "-".equals(t.text)) {
                return new Arith('-', new Literal(0L), primary());
            }
            if (t.kind == 'i' && "null".equalsIgnoreCase(t.text)) {
                return new Literal(null);
            }
            if (t.kind == 'i' && !isKeyword(t.text)) {
                return symbol("(") ? function(t.text.toLowerCase()) : new Field(t.text);
            }
            pos--;
            expect(false, "a value");
            return null;
        }

        Expr function(String name) {
            Expr result;
            Expr arg = or();
            if ("cast".equals(name)) {
                expect(keyword("as"), "as");
                Token type = next();
                result = new Cast(arg, DataType.forName(type.text));
            } else if ("to_date".equals(name)) {
                expect(symbol(","), ",");
                result = new ToDate(arg, or());
            } else if ("sum".equals(name)) {
                result = new Sum(arg);
            } else {
                // Only cast, to_date and sum are known to this stub, so any other function name
                // throws here, while the platform's Algo expressions accept further functions.
                throw new IllegalArgumentException("unknown function " + name + " in: " + source);
            }
            expect(symbol(")"), ")");
            return result;
        }
    }
}
