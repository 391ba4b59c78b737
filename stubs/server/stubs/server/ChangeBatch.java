// Stand-in for the Centric 8 server, for tests and local runs of the app. NOT the real server.
// Applies one NodeProcessor/Execute batch (UpdatedNodes, notes §5): CreateNode, ChangeNode,
// CopyNode, DeleteNode (with reference clean-up unless NoReflect="true"), ChangeAttribute with or
// without ValueOp (string values arrive XML-escaped twice, as the app sends them, and are stored
// unescaped), and the Calls of the review data sheets (Apparel/NewDataSheet,
// ProductSpec/ReviewIterate, DeleteDataSheet) and the size chart link toggle (SizeChartDimensionLink);
// ValidateNode, FlushChanges and other Calls are
// no-ops. The batch is all-or-nothing and is committed at the end whether or not <FlushChanges/>
// is present.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;

final class ChangeBatch {
    static final class BatchException extends Exception {
        private static final long serialVersionUID = 1L;

        BatchException(String msg) {
            super(msg);
        }
    }

    private final Store store;
    /** Node state before the batch touched it (null = did not exist). */
    private final Map<String, Store.N> backup = new LinkedHashMap<>();
    private final Set<String> created = new LinkedHashSet<>();
    private final Set<String> changed = new LinkedHashSet<>();
    /** URLs the batch deleted (the reply's URLS.Deleted, which FragmentComments and FragmentDetailedImages read). */
    final List<String> deleted = new ArrayList<>();

    ChangeBatch(Store store) {
        this.store = store;
    }

    /** Runs the batch; on any error restores every touched node and throws. Returns the changed nodes that still exist. */
    List<Store.N> run(String xml) throws BatchException {
        try {
            Element root;
            try {
                root = Store.parseXml(xml).getDocumentElement();
            } catch (Exception e) {
                throw new BatchException("Malformed UpdatedNodes XML: " + e.getMessage());
            }
            for (Element op : Store.children(root)) {
                apply(op);
            }
        } catch (BatchException | RuntimeException e) {
            rollback();
            throw e instanceof BatchException ? (BatchException) e : new BatchException(String.valueOf(e.getMessage()));
        }
        List<Store.N> out = new ArrayList<>();
        for (String url : changed) {
            Store.N n = store.get(url);
            if (n != null) {
                out.add(n);
            }
        }
        return out;
    }

    private void remember(Store.N n) {
        if (!backup.containsKey(n.url)) {
            backup.put(n.url, n.copy());
        }
        changed.add(n.url);
        n.pt = Store.now();
    }

    private void rollback() {
        for (Map.Entry<String, Store.N> e : backup.entrySet()) {
            if (e.getValue() == null) {
                store.nodes.remove(e.getKey());
            } else {
                store.nodes.put(e.getKey(), e.getValue());
            }
        }
    }

    private Store.N require(String url) throws BatchException {
        Store.N n = store.get(url);
        if (n == null) {
            throw new BatchException("Node not found: " + url);
        }
        return n;
    }

    private void apply(Element op) throws BatchException {
        String url = op.getAttribute("URL");
        switch (op.getTagName()) {
            case "CreateNode":
            case "CopyNode": {
                Store.N src = "CopyNode".equals(op.getTagName()) ? require(op.getAttribute("FromURL")) : null;
                String type = src != null ? src.type : op.getAttribute("Type");
                if (type.isEmpty()) {
                    throw new BatchException("CreateNode without Type");
                }
                if (url.isEmpty()) {
                    url = store.newUrl();
                }
                Store.N n = store.get(url);
                if (n != null && !n.type.equals(type)) {
                    throw new BatchException("URL already used by a " + n.type + ": " + url);
                }
                if (n == null) { // an existing node of the same type means a resent batch: change it instead
                    backup.put(url, null);
                    created.add(url);
                    n = store.create(url, type, op.hasAttribute("Name") ? op.getAttribute("Name") : src != null ? src.name : "", null);
                    if (src != null) {
                        Store.N copy = src.copy();
                        n.attrs.putAll(copy.attrs);
                        n.parent = src.parent;
                    }
                }
                changed.add(url);
                changeNode(n, op);
                break;
            }
            case "ChangeNode":
                changeNode(require(url), op);
                break;
            case "DeleteNode": {
                Store.N n = store.get(url);
                if (n == null) {
                    break; // already gone (e.g. a resent request)
                }
                remember(n);
                store.nodes.remove(url);
                deleted.add(url);
                if (!"true".equalsIgnoreCase(op.getAttribute("NoReflect"))) {
                    store.removeReferences(url, this::remember);
                }
                break;
            }
            case "Call":
                if ("SizeChartDimensionLink".equals(op.getAttribute("Operation"))) {
                    toggleLink(op);
                } else {
                    call(op.getAttribute("Module") + "/" + op.getAttribute("Operation"), op);
                }
                break;
            case "ValidateNode":
            case "FlushChanges":
                break;
            default:
                throw new BatchException("Unsupported operation in UpdatedNodes: " + op.getTagName());
        }
    }

    private void changeNode(Store.N n, Element op) throws BatchException {
        remember(n);
        if (op.hasAttribute("Name") && "ChangeNode".equals(op.getTagName())) {
            n.name = op.getAttribute("Name");
        }
        for (Element ca : Store.children(op)) {
            if (!"ChangeAttribute".equals(ca.getTagName())) {
                throw new BatchException("Unexpected <" + ca.getTagName() + "> in " + op.getTagName());
            }
            changeAttribute(n, ca);
        }
    }

    @SuppressWarnings("fallthrough")
    private void changeAttribute(Store.N n, Element ca) throws BatchException {
        String id = ca.getAttribute("Id");
        List<Element> items = Store.children(ca);
        String scalar = ca.hasAttribute("Value") ? ca.getAttribute("Value") : items.isEmpty() ? ca.getTextContent() : null;
        if (id.equals("Node Name") || id.equals("$Name")) {
            n.name = scalar == null ? "" : unescape(scalar);
            return;
        }
        if (id.equals("__Parent__")) {
            n.parent = Store.isNullRef(scalar) ? null : scalar.trim();
            return;
        }
        Store.Attr old = n.attrs.get(id);
        String type = ca.hasAttribute("Type") ? ca.getAttribute("Type") : old != null ? old.type : "string";
        String valueOp = ca.getAttribute("ValueOp");
        if (old != null && "SetKey".equals(valueOp) && Store.isMap(type) && Store.isCollection(old.type)) {
            type = old.type; // size chart Actuals: a doublemap key set on a vector the app reads back; the key is the index
        }
        boolean refs = Store.isRefType(type);
        if (!Store.isMap(type) && !Store.isCollection(type)) {
            if (!valueOp.isEmpty()) {
                throw new BatchException("ValueOp " + valueOp + " on scalar attribute " + id);
            }
            n.set(id, type, refs && scalar != null ? scalar.trim() : "string".equals(type) ? unescape(scalar) : scalar);
            return;
        }
        Store.Attr a = old != null && old.type.equals(type) ? old : new Store.Attr(type,
                Store.isMap(type) ? new LinkedHashMap<String, String>() : new ArrayList<String>());
        n.attrs.put(id, a);
        List<String> keys = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        for (Element it : items) {
            keys.add(it.hasAttribute("Key") ? it.getAttribute("Key") : null);
            vals.add(refs ? it.getTextContent().trim() : it.getTextContent());
        }
        if (items.isEmpty() && scalar != null && !scalar.isBlank() && valueOp.isEmpty()) { // short form: Value="a,b" or a JSON map
            if (Store.isMap(type)) {
                Store.parseFlatJsonObject(scalar).forEach((k, v) -> {
                    keys.add(k);
                    vals.add(v);
                });
            } else {
                for (String v : scalar.split(",")) {
                    keys.add(null);
                    vals.add(refs ? v.trim() : v);
                }
            }
        }
        boolean isSet = type.endsWith("set");
        if (Store.isMap(type)) { // no ValueOp: the whole map; Append/Insert/SetKey: put keys; Remove: by key or by value
            Map<String, String> m = a.map();
            switch (valueOp) {
                case "": m.clear(); // fall through: then put all
                case "Append": case "Insert": case "SetKey":
                    for (int i = 0; i < vals.size(); i++) {
                        m.put(keys.get(i) == null ? String.valueOf(m.size() + 1) : keys.get(i), vals.get(i));
                    }
                    break;
                case "Remove":
                    for (int i = 0; i < vals.size(); i++) {
                        if (keys.get(i) != null) {
                            m.remove(keys.get(i));
                        } else {
                            m.values().removeIf(vals.get(i)::equals);
                        }
                    }
                    break;
                default: throw new BatchException("Unsupported ValueOp " + valueOp);
            }
        } else { // vectors, lists, sets: Key on Insert/SetKey is a 0-based index
            List<String> l = a.list();
            switch (valueOp) {
                case "": l.clear(); // fall through
                case "Append":
                    for (String v : vals) {
                        if (!(isSet || refs) || !l.contains(v)) { // stand-in: a ref is held once per collection (resent batches)
                            l.add(v);
                        }
                    }
                    break;
                case "Insert": case "SetKey":
                    for (int i = 0; i < vals.size(); i++) {
                        Integer at = index(keys.get(i));
                        if ("SetKey".equals(valueOp) && at != null && at >= 0 && at < l.size()) {
                            l.set(at, vals.get(i));
                        } else if (at != null && at >= 0 && at <= l.size()) {
                            l.add(at, vals.get(i));
                        } else {
                            l.add(vals.get(i));
                        }
                    }
                    break;
                case "Remove":
                    for (String v : vals) {
                        l.removeIf(v::equals);
                    }
                    break;
                default: throw new BatchException("Unsupported ValueOp " + valueOp);
            }
        }
        // A node created in this batch and put into another node's ref collection belongs to that node.
        if (refs && !valueOp.equals("Remove")) {
            for (String v : vals) {
                Store.N child = store.get(v);
                if (child != null && created.contains(v) && child.parent == null && child != n) {
                    child.parent = n.url;
                }
            }
        }
    }

    /**
     * ProductSpec SizeChartDimensionLink with Toggle (ParentURL = a SizeChartDimension, URL = its Original
     * apparel dimension): a linked dimension (Actual = Original) gets a copy of the original, filed under it, as
     * its Actual; an unlinked one is linked again.
     */
    private void toggleLink(Element call) throws BatchException {
        Map<String, String> p = new LinkedHashMap<>();
        for (Element e : Store.children(call)) {
            p.put(e.getAttribute("Id"), e.getAttribute("Value"));
        }
        Store.N dim = require(p.get("ParentURL"));
        Store.N original = require(p.get("URL"));
        remember(dim);
        String actual = original.url;
        if (original.url.equals(dim.scalar("Actual"))) {
            Store.N copy = original.copy();
            copy.url = store.newUrl();
            copy.parent = dim.url;
            store.nodes.put(copy.url, copy);
            backup.put(copy.url, null);
            created.add(copy.url);
            changed.add(copy.url);
            actual = copy.url;
        }
        dim.set("Actual", "ref", actual);
    }

    private static Integer index(String key) {
        try {
            return key == null ? null : Integer.valueOf(key.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String unescape(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- review data sheets

    /** A review (Type, e.g. ReviewStyle) has a current revision (TypeRevision: State, Pages) and sits in ParentURL.ParentAttr. */
    private void call(String operation, Element call) throws BatchException {
        Map<String, String> p = new LinkedHashMap<>();
        for (Element par : Store.children(call)) {
            p.put(par.getAttribute("Id"), par.getAttribute("Value"));
        }
        String url = p.get("URL");
        String attr = p.getOrDefault("ParentAttr", "DataSheets");
        switch (operation) {
            case "Apparel/NewDataSheet": {
                if (store.get(url) != null) {
                    break; // a resent batch
                }
                Store.N owner = require(p.get("ParentURL"));
                Store.N sheet = createNode(url, p.get("Type"), "", owner.url);
                Store.N rev = createNode(null, sheet.type + "Revision", "1", sheet.url);
                rev.set("State", "string", "Draft");
                rev.set("Pages", "refvector", new ArrayList<String>());
                sheet.set("CurrentRevision", "ref", rev.url);
                sheet.set("Iteration", "integer", "1");
                append(owner, attr, sheet.url);
                break;
            }
            case "ProductSpec/ReviewIterate": { // a copy of FromURL with its revision and pages, one iteration on
                if (store.get(url) != null) {
                    break;
                }
                Store.N src = require(p.get("FromURL"));
                Store.N owner = require(p.get("ParentURL"));
                Store.N sheet = copyNode(src, url, owner.url);
                Integer iteration = index(src.scalar("Iteration"));
                sheet.set("Iteration", "integer", String.valueOf(iteration == null ? 2 : iteration + 1));
                Store.N srcRev = store.get(src.scalar("CurrentRevision"));
                if (srcRev != null) {
                    Store.N rev = copyNode(srcRev, null, sheet.url);
                    List<String> pages = new ArrayList<>();
                    Store.Attr srcPages = srcRev.attrs.get("Pages");
                    for (String page : srcPages == null ? List.<String>of() : srcPages.list()) {
                        if (store.get(page) != null) {
                            pages.add(copyNode(store.get(page), null, rev.url).url);
                        }
                    }
                    rev.set("Pages", "refvector", pages);
                    sheet.set("CurrentRevision", "ref", rev.url);
                }
                append(owner, attr, sheet.url);
                break;
            }
            case "Apparel/DeleteDataSheet":
            case "ProductSpec/DeleteDataSheet":
                deleteTree(url);
                break;
            default: // e.g. Migration/SVGNodeMigrationFromSVGtoJSON: nothing to do in the stand-in
        }
    }

    private Store.N createNode(String url, String type, String name, String parent) {
        Store.N n = store.create(url, type, name, parent);
        backup.put(n.url, null);
        created.add(n.url);
        changed.add(n.url);
        return n;
    }

    private Store.N copyNode(Store.N src, String url, String parent) {
        Store.N n = createNode(url, src.type, src.name, parent);
        src.attrs.forEach((k, a) -> n.attrs.put(k, a.copy()));
        return n;
    }

    private void append(Store.N owner, String attrId, String url) {
        remember(owner);
        Store.Attr a = owner.attrs.get(attrId);
        if (a == null || !Store.isCollection(a.type)) {
            a = new Store.Attr("refvector", new ArrayList<String>());
            owner.attrs.put(attrId, a);
        }
        a.list().add(url);
    }

    /** The node, the nodes below it (by __Parent__), and every reference to them. */
    private void deleteTree(String url) {
        Store.N n = store.get(url);
        if (n == null) {
            return;
        }
        for (Store.N c : new ArrayList<>(store.nodes.values())) {
            if (url.equals(c.parent)) {
                deleteTree(c.url);
            }
        }
        remember(n);
        store.nodes.remove(url);
        deleted.add(url);
        store.removeReferences(url, this::remember);
    }
}
