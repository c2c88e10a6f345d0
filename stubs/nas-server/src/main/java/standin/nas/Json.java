// Stand-in for the NAS: builds the JSON replies.
package standin.nas;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON object built member by member; values are text, numbers, booleans, Json or lists. */
public final class Json {

    private final Map<String, Object> members = new LinkedHashMap<>();

    public Json put(String name, Object value) {
        members.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, this);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Json) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> member : ((Json) value).members.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeText(out, member.getKey());
                out.append(':');
                write(out, member.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            writeText(out, value.toString());
        }
    }

    private static void writeText(StringBuilder out, String text) {
        out.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
