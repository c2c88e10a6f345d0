// Stand-in for the NAS: a request to one of its CGIs.
package standin.nas;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CGI request: its path and its parameters, from the query and, for a form POST, the body.
 * Values are form-decoded, except through rawParam: the password ("pwd") is Base64 and may hold
 * '+', which form decoding would turn into a blank.
 */
public final class CgiRequest {

    public final String method;
    public final String path;
    /** The port the request came in on. */
    public final int port;
    private final Map<String, List<String>> rawParams = new HashMap<>();
    /** The body of a multipart/form-data POST (see Multipart), else null. */
    byte[] multipartBody;
    /** The Content-Type of a multipart POST, with its boundary. */
    String contentType;

    CgiRequest(String method, String path, int port, String query, String body) {
        this.method = method;
        this.path = path;
        this.port = port;
        addParams(query);
        addParams(body);
    }

    static CgiRequest read(HttpExchange exchange) throws IOException {
        String body = null;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())
                && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        CgiRequest request = new CgiRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getLocalAddress().getPort(), exchange.getRequestURI().getRawQuery(), body);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null
                && contentType.startsWith("multipart/form-data")) {
            try (InputStream in = exchange.getRequestBody()) {
                request.multipartBody = in.readAllBytes();
            }
            request.contentType = contentType;
        }
        return request;
    }

    private void addParams(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            rawParams.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
    }

    /** The first value of the parameter, form-decoded; null when it is absent. */
    public String param(String name) {
        String raw = rawParam(name);
        return raw == null ? null : decode(raw);
    }

    /** The first value of the parameter as sent, not decoded; null when it is absent. */
    public String rawParam(String name) {
        List<String> values = rawParams.get(name);
        return values == null ? null : values.get(0);
    }

    /** Every value of the parameter in order, form-decoded; empty when it is absent. */
    public List<String> params(String name) {
        List<String> values = new ArrayList<>();
        for (String raw : rawParams.getOrDefault(name, new ArrayList<String>())) {
            values.add(decode(raw));
        }
        return values;
    }

    public boolean has(String name) {
        return rawParams.containsKey(name);
    }

    /** True when the parameter is "1". */
    public boolean isSet(String name) {
        return "1".equals(param(name));
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
