// Stand-in for the Centric 8 server, for tests and local runs of the app. NOT the real server.
// In-memory node store: nodes, typed attributes, image blobs, users, localization, and the
// path walks ("Child:X/Parent:Y") used by queries, limit paths and dependent nodes. Loads the
// data file (XML, format described in stubs/server/README.md and data.xml).
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * In-memory model of nodes keyed by URL in insertion order, together with image blobs, accounts
 * and localization maps. load fills it from an XML data file, reading users first so that later
 * elements can name them by login, and callers then change it in place. Each attribute value is a
 * string, a list or a map, chosen by the suffix of its type name. values flattens these to strings
 * for queries, step and walk follow "Child:" and "Parent:" references between nodes, and toJson
 * renders a node with typed values and an $attrs table of types.
 */
final class Store {
    /** "centric:" alone is the null reference. */
    static final String NULL_REF = "centric:";
    static final String REFLECTION = "centric://REFLECTION/INSTANCE/";
    private static final Pattern PLACEHOLDER = Pattern.compile("____PAR\\d+____");
    private static final Set<String> HIERARCHY_TYPES = Set.of("Season", "Category1", "Category2", "Collection");

    /** One attribute: its C8 type name and value (String, List of String, or Map of String). */
    static final class Attr {
        final String type;
        Object value;

        Attr(String type, Object value) {
            this.type = type;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        List<String> list() {
            return (List<String>) value;
        }

        @SuppressWarnings("unchecked")
        Map<String, String> map() {
            return (Map<String, String>) value;
        }

        Attr copy() {
            if (isMap(type)) {
                return new Attr(type, new LinkedHashMap<>(map()));
            }
            if (isCollection(type)) {
                return new Attr(type, new ArrayList<>(list()));
            }
            return new Attr(type, value);
        }
    }

    static final class N {
        String url;
        String type;
        String name;
        String parent; // null = no parent
        long ct;
        long pt;
        final LinkedHashMap<String, Attr> attrs = new LinkedHashMap<>();

        N copy() {
            N n = new N();
            n.url = url;
            n.type = type;
            n.name = name;
            n.parent = parent;
            n.ct = ct;
            n.pt = pt;
            attrs.forEach((k, a) -> n.attrs.put(k, a.copy()));
            return n;
        }

        String scalar(String id) {
            Attr a = attrs.get(id);
            return a != null && a.value instanceof String ? (String) a.value : null;
        }

        void set(String id, String type, Object value) {
            attrs.put(id, new Attr(type, value));
        }
    }

    record Blob(String contentType, byte[] bytes) {
    }

    record Account(String login, String password, String userUrl, List<String> roles) {
    }

    final LinkedHashMap<String, N> nodes = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final List<Account> accounts = new ArrayList<>();
    /** Localization objects by language code; "" is the default. */
    final Map<String, Map<String, Object>> localizations = new LinkedHashMap<>();
    private final String runId = Long.toString((System.currentTimeMillis() / 1000) % 1_000_000L, 36).toUpperCase(Locale.ROOT);
    private long counter;

    static boolean isMap(String type) {
        return type.endsWith("map");
    }

    static boolean isCollection(String type) {
        return type.endsWith("vector") || type.endsWith("list") || type.endsWith("set");
    }

    static boolean isRefType(String type) {
        return type.startsWith("ref");
    }

    static boolean isNullRef(String v) {
        return v == null || v.isEmpty() || NULL_REF.equals(v);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized String newUrl() {
        return "centric:N" + runId + "x" + (++counter);
    }

    N get(String url) {
        return url == null ? null : nodes.get(url);
    }

    N create(String url, String type, String name, String parent) {
        N n = new N();
        n.url = url == null ? newUrl() : url;
        n.type = type;
        n.name = name == null ? "" : name;
        n.parent = isNullRef(parent) ? null : parent;
        n.ct = n.pt = now();
        nodes.put(n.url, n);
        return n;
    }

    List<N> ofType(String type) {
        List<N> out = new ArrayList<>();
        for (N n : nodes.values()) {
            if (n.type.equals(type)) {
                out.add(n);
            }
        }
        return out;
    }

    Account account(String login) {
        for (Account a : accounts) {
            if (a.login().equalsIgnoreCase(login)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- values seen by queries

    /** Values of an attribute as strings: scalars give one entry, collections all, maps their values. Null refs are dropped. */
    List<String> values(N n, String id) {
        switch (id) {
            case "Node Name": case "$Name": return List.of(n.name);
            case "Node Type": case "$Type": return List.of(n.type);
            case "$URL": case "Node URL": return List.of(n.url);
            case "__Parent__": return n.parent == null ? List.of() : List.of(n.parent);
            case "ModifiedAt": case "CreatedAt":
                if (!n.attrs.containsKey(id)) {
                    return List.of(String.valueOf(id.equals("CreatedAt") ? n.ct : n.pt));
                }
                break;
            case "CntStyle":
                if (HIERARCHY_TYPES.contains(n.type)) {
                    return List.of(String.valueOf(countStyles(n)));
                }
                break;
            default:
        }
        Attr a = n.attrs.get(id);
        if (a == null) {
            return List.of();
        }
        List<String> raw = isMap(a.type) ? new ArrayList<>(a.map().values())
                : isCollection(a.type) ? a.list() : Collections.singletonList((String) a.value);
        List<String> out = new ArrayList<>(raw.size());
        for (String v : raw) {
            if (v != null && !(isRefType(a.type) && isNullRef(v))) {
                out.add(v);
            }
        }
        return out;
    }

    /** Non-template styles filed under a Season / Category1 / Category2 / Collection (stand-in CntStyle). */
    int countStyles(N h) {
        String attr = "Season".equals(h.type) ? "ParentSeason" : h.type;
        int c = 0;
        for (N s : nodes.values()) {
            if ("Style".equals(s.type) && !"true".equalsIgnoreCase(s.scalar("IsTemplate")) && values(s, attr).contains(h.url)) {
                c++;
            }
        }
        return c;
    }

    // ---------------------------------------------------------------- paths

    /** Resolves a URL, a reflection URL or an app placeholder to a node (userUrl = the session user). */
    N resolve(String url, String userUrl) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        N n = nodes.get(url);
        if (n != null) {
            return n;
        }
        if (PLACEHOLDER.matcher(url).find()) {
            return get(userUrl); // the app's unfilled "____PAR1____" stands for the user (notes §11)
        }
        if (url.startsWith("cf:")) {
            return nodes.get("centric:" + url.substring(3));
        }
        if (!url.startsWith(REFLECTION)) {
            return null;
        }
        String rest = url.substring(REFLECTION.length());
        int slash = rest.indexOf('/');
        String type = slash < 0 ? rest : rest.substring(0, slash);
        String name = slash < 0 ? "null" : rest.substring(slash + 1);
        N user = get(userUrl);
        if ("null".equals(name)) {
            if (user != null && "UserPreferences".equals(type)) {
                return get(user.scalar("Preferences"));
            }
            if (user != null && "User".equals(type)) {
                return user;
            }
            List<N> all = ofType(type);
            return all.isEmpty() ? null : all.get(0);
        }
        for (N c : ofType(type)) {
            if (c.name.equalsIgnoreCase(name) || name.equalsIgnoreCase(c.scalar("UserID"))) {
                return c;
            }
        }
        return null;
    }

    /** One step from n: "Child:X" follows n's refs in X; "Parent:X" finds nodes whose X refers to n. */
    List<N> step(N n, String step) {
        step = step.trim();
        boolean parent = step.startsWith("Parent:");
        String attr = step.contains(":") ? step.substring(step.indexOf(':') + 1) : step;
        List<N> out = new ArrayList<>();
        if (!parent) {
            for (String v : values(n, attr)) {
                N t = nodes.get(v);
                if (t != null) {
                    out.add(t);
                }
            }
        } else {
            for (N m : nodes.values()) {
                if (m != n && values(m, attr).contains(n.url)) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** Walks "Child:A/Child:B" from start; returns the final nodes, and adds every node met to 'met' (if given). */
    List<N> walk(N start, String path, Set<N> met) {
        LinkedHashSet<N> current = new LinkedHashSet<>();
        current.add(start);
        for (String s : path.split("/")) {
            if (s.isBlank()) {
                continue;
            }
            LinkedHashSet<N> next = new LinkedHashSet<>();
            for (N n : current) {
                next.addAll(step(n, s));
            }
            if (met != null) {
                met.addAll(next);
            }
            current = next;
        }
        return new ArrayList<>(current);
    }

    /** A Qry.Limit.Path / Qry.URL value: "<url>?Path=<steps>" or a bare URL. */
    List<N> limitPath(String spec, String userUrl) {
        int q = spec.indexOf("?Path=");
        N start = resolve(q < 0 ? spec : spec.substring(0, q), userUrl);
        if (start == null) {
            return List.of();
        }
        return q < 0 ? List.of(start) : walk(start, spec.substring(q + 6), null);
    }

    // ---------------------------------------------------------------- changes used by several operations

    /** Removes every reference to url from other nodes (ref, collections, maps). Records touched nodes in 'touched'. */
    void removeReferences(String url, java.util.function.Consumer<N> beforeChange) {
        for (N m : nodes.values()) {
            for (Map.Entry<String, Attr> e : m.attrs.entrySet()) {
                Attr a = e.getValue();
                if (!isRefType(a.type)) {
                    continue;
                }
                if (isMap(a.type)) {
                    if (a.map().containsValue(url)) {
                        beforeChange.accept(m);
                        Attr cur = m.attrs.get(e.getKey());
                        boolean hadDefault = url.equals(cur.map().get(""));
                        cur.map().values().removeIf(url::equals);
                        if (hadDefault && !cur.map().isEmpty()) {
                            cur.map().put("", cur.map().values().iterator().next());
                        }
                    }
                } else if (isCollection(a.type)) {
                    if (a.list().contains(url)) {
                        beforeChange.accept(m);
                        m.attrs.get(e.getKey()).list().removeIf(url::equals);
                    }
                } else if (url.equals(a.value)) {
                    beforeChange.accept(m);
                    m.attrs.get(e.getKey()).value = NULL_REF;
                }
            }
        }
    }

    /** Puts a new image ref into a refmap under the next numeric key (and under "" when it becomes the default). */
    static void addToImageMap(Map<String, String> map, String ref, boolean makeDefault) {
        int max = 0;
        for (String k : map.keySet()) {
            try {
                max = Math.max(max, Integer.parseInt(k));
            } catch (NumberFormatException ignored) {
                // non-numeric key
            }
        }
        map.put(String.valueOf(max + 1), ref);
        if (makeDefault || !map.containsKey("")) {
            map.put("", ref);
        }
    }

    // ---------------------------------------------------------------- images

    static byte[] solidPng(Color c, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.fillRect(0, h * 3 / 4, w, h / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String sniffType(byte[] b, String declared) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        return declared == null || declared.isBlank() ? "application/octet-stream" : declared;
    }

    /** Stores bytes as a blob and creates an Image node whose Thumbnail/SmallImage/Viewable name that blob. */
    N createImage(String url, String name, byte[] bytes, String declaredType, String parent) {
        N img = create(url, "Image", name, parent);
        String blobId = "blob:" + img.url.substring(img.url.indexOf(':') + 1);
        blobs.put(blobId, new Blob(sniffType(bytes, declaredType), bytes));
        img.set("Thumbnail", "string", blobId);
        img.set("SmallImage", "string", blobId);
        img.set("Viewable", "string", blobId);
        img.set("IgnoreInSearch", "boolean", "false");
        return img;
    }

    // ---------------------------------------------------------------- data file

    static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setExpandEntityReferences(false);
        f.setNamespaceAware(false);
        // The app's templates may have text before the declaration; drop it and the declaration.
        String s = xml.replaceFirst("^[^<]*(<\\?xml[^>]*\\?>)?", "");
        return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(s)));
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                out.add((Element) c);
            }
        }
        return out;
    }

    static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    void load(Path file) throws Exception {
        Document doc = parseXml(Files.readString(file));
        Element root = doc.getDocumentElement();
        Path dir = file.toAbsolutePath().getParent();
        // Users first, so favorites and uploads can name them by login.
        for (Element e : children(root)) {
            if ("User".equals(e.getTagName())) {
                loadUser(e);
            }
        }
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "User": break;
                case "Node": loadNode(e, attr(e, "type", ""), dir); break;
                case "Image": loadNode(e, "Image", dir); break;
                case "Blob": blobs.put(e.getAttribute("id"), loadBlob(e, dir)); break;
                case "Favorite": loadFavorite(e); break;
                case "Localization": localizations.put(attr(e, "lang", ""), locObject(e)); break;
                default: throw new IllegalArgumentException("Unknown element in data file: " + e.getTagName());
            }
        }
        if (ofType("ProductSpecAdmin").isEmpty()) {
            create("centric:ProductSpecAdmin", "ProductSpecAdmin", "ProductSpecAdmin", null);
        }
        if (ofType("ProductVersion").isEmpty()) {
            String release = attr(root, "productRelease", "7.8");
            N pv = create("centric:ProductVersion", "ProductVersion", "Product Version", null);
            pv.set("Version", "string", attr(root, "version", release + ".0"));
            pv.set("Vendor", "string", "Stand-in");
            pv.set("ProductName", "string", "Centric 8 stand-in");
            pv.set("ProductRelease", "string", release);
            pv.set("ProductServicePack", "string", "0");
            pv.set("BuildBranch", "string", "standin");
            pv.set("BuildIteration", "string", "1");
            pv.set("BuildTimeStamp", "string", "0");
        }
    }

    private void loadUser(Element e) {
        String login = e.getAttribute("login");
        String url = attr(e, "url", "centric:User-" + login);
        N prefs = create(attr(e, "preferences", url + "-Prefs"), "UserPreferences", "Preferences of " + login, url);
        prefs.set("Favorites", "refvector", new ArrayList<String>());
        prefs.set("UserImages", "refvector", new ArrayList<String>());
        N details = create(attr(e, "details", url + "-Details"), "UserDetails", "Details of " + login, url);
        details.set("Locale", "string", attr(e, "locale", "en"));
        N user = create(url, "User", attr(e, "name", login), null);
        user.set("UserID", "string", login);
        user.set("FirstName", "string", attr(e, "firstName", login));
        user.set("LastName", "string", attr(e, "lastName", ""));
        user.set("Preferences", "ref", prefs.url);
        user.set("Details", "ref", details.url);
        List<String> roles = new ArrayList<>();
        for (Element r : children(e)) {
            if ("Role".equals(r.getTagName())) {
                roles.add(r.getTextContent().trim());
            }
        }
        accounts.add(new Account(login, attr(e, "password", ""), url, roles));
    }

    private void loadNode(Element e, String type, Path dir) throws IOException {
        if (type.isEmpty()) {
            throw new IllegalArgumentException("Node without type: " + e.getAttribute("url"));
        }
        N n;
        String parent = attr(e, "parent", null);
        if ("Image".equals(type)) {
            n = createImage(attr(e, "url", null), attr(e, "name", ""), loadBlob(e, dir).bytes(), null, parent);
        } else {
            n = create(attr(e, "url", null), type, attr(e, "name", ""), parent);
        }
        if (e.hasAttribute("ct")) {
            n.ct = n.pt = Long.parseLong(e.getAttribute("ct"));
        }
        if (e.hasAttribute("pt")) {
            n.pt = Long.parseLong(e.getAttribute("pt"));
        }
        if (e.hasAttribute("tags")) {
            n.set("Tags", "stringvector", new ArrayList<>(List.of(e.getAttribute("tags").split("\\s*,\\s*"))));
        }
        if (e.hasAttribute("uploadedBy")) { // an earlier upload of that user ("My uploads")
            Account a = account(e.getAttribute("uploadedBy"));
            if (a == null) {
                throw new IllegalArgumentException("Unknown user in uploadedBy: " + e.getAttribute("uploadedBy"));
            }
            n.set("UploadedByUser", "ref", a.userUrl());
            N prefs = get(get(a.userUrl()).scalar("Preferences"));
            prefs.attrs.get("UserImages").list().add(0, n.url);
            if (n.parent == null) {
                n.parent = prefs.url;
            }
        }
        for (Element a : children(e)) {
            if (!"Attr".equals(a.getTagName())) {
                throw new IllegalArgumentException("Unknown element in node " + n.url + ": " + a.getTagName());
            }
            String t = attr(a, "type", "string");
            String id = a.getAttribute("id");
            if (isMap(t)) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Element v : children(a)) {
                    m.put(v.getAttribute("key"), v.getTextContent().trim());
                }
                n.set(id, t, m);
            } else if (isCollection(t)) {
                List<String> l = new ArrayList<>();
                if (a.hasAttribute("value") && !a.getAttribute("value").isEmpty()) {
                    l.addAll(List.of(a.getAttribute("value").split("\\s*,\\s*")));
                }
                for (Element v : children(a)) {
                    l.add(v.getTextContent().trim());
                }
                n.set(id, t, l);
            } else {
                n.set(id, t, attr(a, "value", a.getTextContent()));
            }
        }
    }

    private Blob loadBlob(Element e, Path dir) throws IOException {
        byte[] bytes;
        if (e.hasAttribute("file")) {
            bytes = Files.readAllBytes(dir.resolve(e.getAttribute("file")));
        } else if (e.hasAttribute("base64")) {
            bytes = Base64.getMimeDecoder().decode(e.getAttribute("base64"));
        } else {
            Color c = Color.decode(attr(e, "color", "#808080"));
            bytes = solidPng(c, Integer.parseInt(attr(e, "width", "160")), Integer.parseInt(attr(e, "height", "160")));
        }
        return new Blob(sniffType(bytes, attr(e, "contentType", null)), bytes);
    }

    private void loadFavorite(Element e) {
        Account a = account(e.getAttribute("user"));
        if (a == null) {
            throw new IllegalArgumentException("Unknown user in Favorite: " + e.getAttribute("user"));
        }
        N prefs = get(get(a.userUrl()).scalar("Preferences"));
        String url = attr(e, "url", newUrl());
        N fav = create(url, "Favorite", "MyFavorite" + url, prefs.url);
        fav.set("__FavoriteItem__", "ref", e.getAttribute("item"));
        prefs.attrs.get("Favorites").list().add(fav.url);
    }

    /** <O k="..."> is a JSON object, <S k="...">text</S> a string. */
    private static Map<String, Object> locObject(Element e) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Element c : children(e)) {
            if ("O".equals(c.getTagName())) {
                m.put(c.getAttribute("k"), locObject(c));
            } else if ("S".equals(c.getTagName())) {
                m.put(c.getAttribute("k"), c.getTextContent());
            } else {
                throw new IllegalArgumentException("Localization: expected <O> or <S>, got <" + c.getTagName() + ">");
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- JSON view of nodes

    private static final Map<String, Object> RIGHTS = Map.of("Admin", 1, "Write", 1, "Read", 1);

    /** Node JSON as the app parses it: node info, $Right, attributes by type, and $attrs typing each attribute. */
    Map<String, Object> toJson(N n, boolean withAttrs) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("$URL", n.url);
        m.put("$Name", n.name);
        m.put("$Type", n.type);
        m.put("__Parent__", n.parent == null ? NULL_REF : n.parent);
        m.put("$CT", n.ct);
        m.put("$PT", n.pt);
        m.put("$Right", new LinkedHashMap<>(RIGHTS));
        if (!withAttrs) {
            return m;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        for (Map.Entry<String, Attr> e : n.attrs.entrySet()) {
            Attr a = e.getValue();
            m.put(e.getKey(), jsonValue(a));
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("Type", a.type);
            meta.put(e.getKey(), t);
        }
        if (HIERARCHY_TYPES.contains(n.type) && !n.attrs.containsKey("CntStyle")) {
            m.put("CntStyle", countStyles(n));
            meta.put("CntStyle", Map.of("Type", "integer"));
        }
        m.put("$attrs", meta);
        return m;
    }

    private static Object jsonValue(Attr a) {
        if (isMap(a.type)) {
            Map<String, Object> out = new LinkedHashMap<>();
            a.map().forEach((k, v) -> out.put(k, scalarJson(a.type, v)));
            return out;
        }
        if (isCollection(a.type)) {
            List<Object> out = new ArrayList<>();
            for (String v : a.list()) {
                out.add(scalarJson(a.type, v));
            }
            return out;
        }
        return scalarJson(a.type, (String) a.value);
    }

    private static Object scalarJson(String type, String v) {
        if (v == null) {
            return isRefType(type) ? NULL_REF : "";
        }
        try {
            if (type.startsWith("boolean")) {
                return Boolean.parseBoolean(v.trim());
            }
            if (type.startsWith("integer") || type.startsWith("long") || type.startsWith("int64") || type.startsWith("time")) {
                return Long.parseLong(v.trim());
            }
            if (type.startsWith("double") || type.startsWith("float")) {
                return Double.parseDouble(v.trim());
            }
        } catch (NumberFormatException e) {
            return v;
        }
        return v;
    }

    /** Parses a flat JSON object of string/number values, as the app writes maps into a Value attribute. */
    static Map<String, String> parseFlatJsonObject(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher mt = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(s);
        while (mt.find()) {
            String v = mt.group(3) != null ? mt.group(3) : mt.group(2);
            m.put(unescape(mt.group(1)), mt.group(3) != null ? unescape(v) : v);
        }
        return m;
    }

    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
    }
}
