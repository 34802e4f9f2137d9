/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the request a route handles. */
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request as a route sees it: the method, the captured path parts, and the params of the query
 * string and of a form or multipart body (UTF-8).
 */
public final class Call {

    private final HttpExchange exchange;
    private final Map<String, String> captured;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    Call(HttpExchange exchange, Map<String, String> captured) throws IOException {
        this.exchange = exchange;
        this.captured = captured;
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
                parseMultipart(body, boundary(type));
            else if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** A path part captured by a {name} segment of the route pattern. */
    public String path(String name) {
        return captured.get(name);
    }

    /** A query or form/multipart field; null if absent. */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A field that must be present and non-empty. */
    public String require(String name) throws Fail {
        String value = param(name);
        if (value == null || value.trim().isEmpty())
            throw new Fail("The " + name + " field is required.");
        return value;
    }

    /** PHP-style list: name[0], name[1] ... (in index order, gaps allowed) and name[]. */
    public List<String> list(String name) {
        TreeMap<Integer, String> indexed = new TreeMap<>();
        List<String> result = new ArrayList<>();
        Pattern p = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]");
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            Matcher m = p.matcher(e.getKey());
            if (m.matches() && !e.getValue().isEmpty())
                indexed.put(Integer.parseInt(m.group(1)), e.getValue().get(0));
            else if (e.getKey().equals(name + "[]"))
                result.addAll(e.getValue());
        }
        List<String> all = new ArrayList<>(indexed.values());
        all.addAll(result);
        return all;
    }

    /** PHP-style list of objects: name[0][key], name[1][key] ... in index order. */
    public List<Map<String, String>> objects(String name) {
        TreeMap<Integer, Map<String, String>> indexed = new TreeMap<>();
        Pattern p = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]\\[([^\\]]*)\\]");
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            Matcher m = p.matcher(e.getKey());
            if (m.matches() && !e.getValue().isEmpty()) {
                int i = Integer.parseInt(m.group(1));
                if (!indexed.containsKey(i))
                    indexed.put(i, new LinkedHashMap<String, String>());
                indexed.get(i).put(m.group(2), e.getValue().get(0));
            }
        }
        return new ArrayList<>(indexed.values());
    }

    /** Multipart file parts (parts with a filename) by field name. */
    public Map<String, byte[]> files() {
        return files;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The user whose api_token is the api_token param. */
    public JSONObject user() throws Fail {
        String token = param("api_token");
        if (token != null && !token.isEmpty())
            for (JSONObject u : Store.where("users", "api_token", token))
                return u;
        throw new Fail("Unauthenticated.");
    }

    private void add(String key, String value) {
        if (!params.containsKey(key))
            params.put(key, new ArrayList<String>());
        params.get(key).add(value);
    }

    private void parseForm(String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String boundary(String type) {
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                String b = part.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null)
            return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd < end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = new byte[Math.max(0, end - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (name != null) {
                    if (filename != null)
                        files.put(name, content);
                    else
                        add(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
