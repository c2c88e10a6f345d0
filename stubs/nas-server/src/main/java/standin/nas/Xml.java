// Stand-in for the NAS: builds the XML replies.
package standin.nas;

/**
 * An XML reply in the NAS's form: a QDocRoot element holding elements whose text is CDATA.
 * Build it with value(), start() and end(); toString() closes the root.
 */
public final class Xml {

    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QDocRoot version=\"1.0\">\n");

    public Xml value(String tag, Object text) {
        String cdata = String.valueOf(text).replace("]]>", "]]]]><![CDATA[>");
        out.append('<').append(tag).append("><![CDATA[").append(cdata).append("]]></").append(tag).append(">\n");
        return this;
    }

    public Xml start(String tag) {
        out.append('<').append(tag).append(">\n");
        return this;
    }

    public Xml end(String tag) {
        out.append("</").append(tag).append(">\n");
        return this;
    }

    @Override
    public String toString() {
        return out + "</QDocRoot>";
    }
}
