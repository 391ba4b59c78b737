// Stand-in for the Centric 8 server, for tests and local runs of the app. NOT the real server.
// Evaluates the query XML the app sends in Qry.XML (notes §4): QUERY/Query roots, AND/OR/NOT,
// <Node Parameter=Type|Name|URL>, <Attribute Id=...> with EQ/NE/RE (LIKE with % and \ escapes)
// (plus FS/US of libuic8's tag filter) and Value/SValue/RValue, Path="Child:x/Parent:y", <Access> (always true), OrderByNode/OrderByAttribute.
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/**
 * Parses the query XML once and gathers its OrderByNode and OrderByAttribute elements into one
 * chained comparator. A node matches when every child of the root holds. AND and QUERY need all
 * their children to hold, and NOT negates that test. OR needs one non-order child to hold, and an
 * OR with no such child holds. A Node or Attribute condition holds if any node reached through its
 * Path passes, and unknown elements hold. filter keeps the candidates that match and then sorts
 * them.
 */
final class QueryEval {
    private final Store store;
    private final Element root;
    private Comparator<Store.N> order;

    QueryEval(Store store, String xml) throws Exception {
        this.store = store;
        this.root = xml == null || xml.isBlank() ? null : Store.parseXml(xml).getDocumentElement();
        if (root != null) {
            collectOrder(root);
        }
    }

    boolean matches(Store.N n) {
        return root == null || all(root, n);
    }

    void sort(List<Store.N> list) {
        if (order != null) {
            list.sort(order);
        }
    }

    private boolean all(Element e, Store.N n) {
        for (Element c : Store.children(e)) {
            if (!eval(c, n)) {
                return false;
            }
        }
        return true;
    }

    private boolean eval(Element e, Store.N n) {
        switch (e.getTagName().toUpperCase(Locale.ROOT)) {
            case "AND":
            case "QUERY":
                return all(e, n);
            case "OR": {
                boolean any = false;
                for (Element c : Store.children(e)) {
                    if (isOrder(c)) {
                        continue;
                    }
                    any = true;
                    if (eval(c, n)) {
                        return true;
                    }
                }
                return !any;
            }
            case "NOT":
                return !all(e, n);
            case "NODE":
            case "ATTRIBUTE":
                for (Store.N t : targets(e, n)) {
                    if (condition(e, t)) {
                        return true;
                    }
                }
                return false;
            default: // Access, OrderBy*, anything unknown: no restriction
                return true;
        }
    }

    private static boolean isOrder(Element e) {
        return e.getTagName().startsWith("OrderBy");
    }

    private List<Store.N> targets(Element e, Store.N n) {
        String path = e.getAttribute("Path");
        return path.isBlank() ? List.of(n) : store.walk(n, path, null);
    }

    private boolean condition(Element e, Store.N t) {
        String op = e.hasAttribute("Op") ? e.getAttribute("Op").toUpperCase(Locale.ROOT) : "EQ";
        List<String> values;
        String literal;
        boolean ref = false;
        if ("Node".equals(e.getTagName())) {
            String p = e.getAttribute("Parameter");
            values = List.of("URL".equalsIgnoreCase(p) ? t.url : "Type".equalsIgnoreCase(p) ? t.type : t.name);
            literal = e.getAttribute("Value");
        } else {
            values = store.values(t, e.getAttribute("Id"));
            if (e.hasAttribute("RValue")) {
                literal = e.getAttribute("RValue");
                ref = true;
            } else if (e.hasAttribute("SValue")) {
                literal = e.getAttribute("SValue");
            } else {
                literal = e.getAttribute("Value");
            }
        }
        switch (op) {
            case "EQ": return eqAny(values, literal, ref);
            case "NE": return !eqAny(values, literal, ref);
            case "RE": {
                Pattern p = like(literal);
                for (String v : values) {
                    if (p.matcher(v).matches()) {
                        return true;
                    }
                }
                return false;
            }
            case "FS": // libuic8 tag filter: "has values" (stand-in reading)
                return !values.isEmpty();
            case "US": // libuic8 tag filter: "has no values" (stand-in reading)
                return values.isEmpty();
            default:
                throw new IllegalArgumentException("Unsupported query Op: " + op);
        }
    }

    /** EQ on a multi-valued attribute means "contains"; a missing value equals null ref, "" or false. */
    private static boolean eqAny(List<String> values, String literal, boolean ref) {
        if (ref && Store.isNullRef(literal)) {
            return values.isEmpty();
        }
        if (values.isEmpty()) {
            return literal.isEmpty() || "false".equalsIgnoreCase(literal) || Store.NULL_REF.equals(literal);
        }
        for (String v : values) {
            if (v.equals(literal) || (isBool(v) && v.equalsIgnoreCase(literal))) {
                return true;
            }
            Double a = num(v);
            Double b = num(literal);
            if (a != null && a.equals(b)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBool(String v) {
        return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v);
    }

    private static Double num(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    static int compare(String a, String b) {
        Double x = num(a);
        Double y = num(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        return String.CASE_INSENSITIVE_ORDER.compare(a == null ? "" : a, b == null ? "" : b);
    }

    /** LIKE pattern: % = any text, \x = literal x; case-insensitive, whole value. */
    static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                re.append(".*");
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private void collectOrder(Element e) {
        for (Element c : Store.children(e)) {
            Comparator<Store.N> cmp = null;
            if ("OrderByNode".equals(c.getTagName())) {
                String p = c.getAttribute("Parameter");
                cmp = (x, y) -> compare(nodeField(x, p), nodeField(y, p));
            } else if ("OrderByAttribute".equals(c.getTagName())) {
                String id = c.getAttribute("Id");
                cmp = (x, y) -> compare(first(x, id), first(y, id));
            } else {
                collectOrder(c);
            }
            if (cmp != null) {
                if ("DESC".equalsIgnoreCase(c.getAttribute("Sequence"))) {
                    cmp = cmp.reversed();
                }
                order = order == null ? cmp : order.thenComparing(cmp);
            }
        }
    }

    private static String nodeField(Store.N n, String p) {
        if ("Type".equalsIgnoreCase(p)) {
            return n.type;
        }
        if ("URL".equalsIgnoreCase(p)) {
            return n.url;
        }
        return n.name;
    }

    private String first(Store.N n, String id) {
        List<String> v = store.values(n, id);
        return v.isEmpty() ? "" : v.get(0);
    }

    static List<Store.N> filter(QueryEval q, List<Store.N> candidates) {
        List<Store.N> out = new ArrayList<>();
        for (Store.N n : candidates) {
            if (q.matches(n)) {
                out.add(n);
            }
        }
        q.sort(out);
        return out;
    }
}
