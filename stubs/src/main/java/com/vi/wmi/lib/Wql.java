// Stand-in for the WMI service's WQL engine: SELECT props|* FROM Class [WHERE ...] with =, like, and, or, parentheses.
package com.vi.wmi.lib;

import com.vi.wmi.lib.exception.WmiException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** A parsed query; strings compare ignoring case, numbers by value, booleans also match 'True'/'False'. */
class Wql {

    final List<String> properties = new ArrayList<>(); // empty means *
    String className;
    private Predicate<Map<String, Object>> where = row -> true;

    private final List<String> tokens; // a string literal keeps its opening quote
    private int pos;

    private Wql(List<String> tokens) {
        this.tokens = tokens;
    }

    static Wql parse(String wql) throws WmiException {
        try {
            Wql query = new Wql(tokenize(wql));
            query.parseQuery();
            return query;
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new WmiException("WBEM_E_INVALID_QUERY: " + wql + " (" + e.getMessage() + ")",
                    WmiConnection.WBEM_E_INVALID_QUERY);
        }
    }

    boolean matches(Map<String, Object> row) {
        return where.test(row);
    }

    Map<String, Object> select(Map<String, Object> row) {
        if (properties.isEmpty()) {
            return new LinkedHashMap<>(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String p : properties) {
            out.put(p, value(row, p));
        }
        return out;
    }

    private void parseQuery() {
        keyword("SELECT");
        if (!accept("*")) {
            do {
                properties.add(identifier());
            } while (accept(","));
        }
        keyword("FROM");
        className = identifier();
        if (pos < tokens.size()) {
            keyword("WHERE");
            where = or();
        }
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected " + tokens.get(pos));
        }
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> left = and();
        while (accept("OR")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> left = factor();
        while (accept("AND")) {
            left = left.and(factor());
        }
        return left;
    }

    private Predicate<Map<String, Object>> factor() {
        if (accept("(")) {
            Predicate<Map<String, Object>> inner = or();
            keyword(")");
            return inner;
        }
        // Only = and LIKE are accepted as comparisons. Real WQL also knows <, >, <=, >=, <>, !=
        // and IS [NOT] NULL, as well as NOT; each of these fails here as an invalid query.
        String property = identifier();
        if (accept("=")) {
            Object literal = literal();
            return row -> same(value(row, property), literal);
        }
        keyword("LIKE");
        Object literal = literal();
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(literal).toCharArray()) {
            // Only % and _ are wildcards here. Brackets such as [a-c] or [^a] match themselves
            // literally, while WQL reads them as character ranges.
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return row -> value(row, property) != null && pattern.matcher(String.valueOf(value(row, property))).matches();
    }

    private Object literal() {
        String t = next();
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.valueOf(t);
        }
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }

    private static boolean same(Object actual, Object literal) {
        if (actual == null) {
            return false;
        }
        if (actual instanceof Number && literal instanceof Number) {
            return ((Number) actual).doubleValue() == ((Number) literal).doubleValue();
        }
        return String.valueOf(actual).equalsIgnoreCase(String.valueOf(literal));
    }

    private static Object value(Map<String, Object> row, String property) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(property)) {
                return e.getValue();
            }
        }
        return null;
    }

    private String identifier() {
        String t = next();
        if (!t.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("name expected at " + t);
        }
        return t;
    }

    private void keyword(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException(word + " expected at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
        }
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end");
        }
        return tokens.get(pos++);
    }

    private static List<String> tokenize(String wql) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < wql.length()) {
            char c = wql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = wql.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unterminated string");
                }
                // The quoted text is kept exactly as written, with no unescaping. A doubled
                // backslash in a literal stays doubled, where WMI reads it as one backslash.
                tokens.add("'" + wql.substring(i + 1, end));
                i = end + 1;
            } else if ("(),*=".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                int end = i;
                while (end < wql.length() && (Character.isLetterOrDigit(wql.charAt(end)) || "_-.".indexOf(wql.charAt(end)) >= 0)) {
                    end++;
                }
                tokens.add(wql.substring(i, end));
                i = end;
            } else {
                throw new IllegalArgumentException("unexpected character " + c);
            }
        }
        return tokens;
    }
}
