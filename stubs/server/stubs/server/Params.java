// Stand-in for the Centric 8 server, for tests and local runs of the app. NOT the real server.
// Request parameters as the app sends them: query string, form body (keys may repeat) and
// multipart/form-data (text fields plus uploaded files).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects request parameters, first from the raw query string and then from the body. A body
 * whose Content-Type starts with "multipart/" is split on its boundary into text fields and
 * uploaded files. Any other non-empty body is read as URL-encoded form data. Repeated keys keep
 * every value in arrival order, and get returns the last of them.
 */
final class Params {
    record FilePart(String field, String fileName, String contentType, byte[] data) {
    }

    final Map<String, List<String>> values = new LinkedHashMap<>();
    final List<FilePart> files = new ArrayList<>();

    /** The last value of a key (single-valued keys can be sent twice), or null. */
    String get(String key) {
        List<String> l = values.get(key);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    String get(String key, String def) {
        String v = get(key);
        return v == null ? def : v;
    }

    List<String> all(String key) {
        return values.getOrDefault(key, List.of());
    }

    void add(String k, String v) {
        values.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    static Params parse(HttpExchange ex) throws IOException {
        Params p = new Params();
        p.addForm(ex.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            p.addMultipart(body, boundary(ct));
        } else if (body.length > 0) {
            p.addForm(new String(body, StandardCharsets.UTF_8));
        }
        return p;
    }

    void addForm(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = part.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart request without boundary");
    }

    private void addMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipCrlf(body, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), dataStart);
            if (next < 0) {
                break;
            }
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, next);
            String name = null;
            String fileName = null;
            String type = null;
            for (String h : headers.split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(h, "name");
                    fileName = headerParam(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = h.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    files.add(new FilePart(name, fileName, type, data));
                } else {
                    add(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static String headerParam(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = part.substring(eq + 1).trim();
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        return i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n' ? i + 2 : i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
