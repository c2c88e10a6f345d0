package com.zendavel.qsyncpro.xmlTypeRef;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;

/**
 * The NAS's XML sync log (qboxRequest.cgi genQboxLog), read with Jackson's XmlMapper:
 * authPassed (0 when the sid was refused) and logroot with the total count of the query and the
 * rows of the page, data/log, one element a change.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class XmlQsyncLog {
    public int authPassed = 0;
    public LogRoot logroot = null;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LogRoot {
        /** Rows the query matches, all pages together. */
        public int count = 0;
        public Data data = null;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        @JacksonXmlElementWrapper(useWrapping = false)
        public ArrayList<Log> log = new ArrayList<Log>();
    }

    /**
     * One change: the log action code (4 download, 14 upload, 10 delete...), the NAS path, the
     * computer it came from (comp), the time as text, the user, folder 1 for a folder; index is
     * the row number the list gives it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Log {
        public int action = 0;
        public String path = "";
        public String comp = "";
        public String time = "";
        public String user = "";
        public int folder = 0;
        public int index = 0;
    }
}
