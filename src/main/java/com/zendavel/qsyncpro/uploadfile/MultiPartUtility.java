/*
 * Streams one multipart/form-data POST over an HttpURLConnection, writing each part to the socket
 * as soon as it is added instead of building the body in memory. The constructor opens the
 * connection and its output stream. Then addFormField and addFilePart can be called in any order
 * and any number of times, and finish must come last: it writes the closing boundary, reads the
 * reply and disconnects. While a file part is being copied, onCancel can be called from another
 * thread; the copy loop sees the shared volatile flag and throws at its next chunk.
 */
package com.zendavel.qsyncpro.uploadfile;

import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * A multipart/form-data POST written as it is built: the form fields and files go out in the
 * order they are added (streamed, not buffered), finish() ends the body and returns the reply.
 * The progress of each file goes to the IPercentageCallback.
 */
public class MultiPartUtility {

    private static final String TAG = "MultiPartUtility - ";
    private static final String LINE_FEED = "\r\n";
    /**
     * Used both as the chunk length of the chunked streaming mode and as the size of the read
     * buffers for the file and for the reply.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Sixty seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 60 * 1000;

    /**
     * Progress of one file part: percent, rate in bytes per second, bytes sent and file length.
     */
    public interface IPercentageCallback {
        /**
         * speedKBPerSecond receives bytes sent times 1000 over elapsed milliseconds, which is
         * bytes per second. The lengths are in bytes, and entityLength is the file's length.
         */
        void onPercentageChanged(FileItem fileItem, int percentOfTransfer, float speedKBPerSecond, long transferredLength, long entityLength);
    }

    private final String mBoundary;
    private final String mCharset;
    private final IPercentageCallback mCallback;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutputStream;
    /**
     * Written by onCancel, normally from a thread other than the one running addFilePart. It is
     * volatile so that the copy loop sees the change without locking.
     */
    private volatile boolean mCancel = false;

    /**
     * Opens the connection and starts the body.
     */
    public MultiPartUtility(String requestURL, String charset, IPercentageCallback callback) throws IOException {
        mCharset = charset;
        mCallback = callback;
        // A random UUID with its dashes removed, after four dashes. Part delimiters add two more
        // dashes in front, and the final delimiter also adds two after it.
        mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
        URLConnection connection = new URL(requestURL).openConnection();
        mConnection = (HttpURLConnection) connection;
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setConnectTimeout(TIMEOUT);
        mConnection.setReadTimeout(TIMEOUT);
        // Chunked mode sends the body as it is written, so the total length need not be known
        // beforehand and large files are never held in memory.
        mConnection.setChunkedStreamingMode(BUFFER_SIZE);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // Getting the output stream opens the connection, so a construction failure surfaces here
        // as an IOException.
        mOutputStream = mConnection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + mBoundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        write("Content-Type: text/plain; charset=" + mCharset + LINE_FEED);
        write(LINE_FEED);
        // A null value is sent as an empty field, not as the text "null".
        write((value == null ? "" : value) + LINE_FEED);
        mOutputStream.flush();
    }

    /**
     * Sends the file's content as a part named fieldName, reporting progress for fileItem. Stops
     * with an IOException when cancelled.
     */
    public void addFilePart(String fieldName, File uploadFile, FileItem fileItem) throws IOException {
        String fileName = uploadFile.getName();
        write("--" + mBoundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        write("Content-Type: application/octet-stream" + LINE_FEED);
        write("Content-Transfer-Encoding: binary" + LINE_FEED);
        write(LINE_FEED);
        // The length is read once before copying; a length of 0 takes the single 100 % report
        // after the loop.
        long total = uploadFile.length();
        long sent = 0;
        long start = System.currentTimeMillis();
        int lastPercent = -1;
        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // Checked once per 16 KB chunk, so after onCancel at most one more chunk is read
                // before the loop stops; the finally block still closes the file.
                if (mCancel) {
                    throw new IOException("multipart upload cancelled");
                }
                mOutputStream.write(buffer, 0, read);
                sent += read;
                // Integer percent of the bytes sent. For example, a 40,000-byte file after its
                // first 16,384-byte chunk gives 16384*100/40000 = 40.
                int percent = total > 0 ? (int) (sent * 100 / total) : 100;
                // The callback fires only when the whole percent changes, so a large file does not
                // report on every chunk.
                if (percent != lastPercent && mCallback != null) {
                    lastPercent = percent;
                    // At least 1 ms, so that a very fast first chunk does not divide by zero.
                    long elapsed = Math.max(1, System.currentTimeMillis() - start);
                    mCallback.onPercentageChanged(fileItem, percent, sent * 1000f / elapsed, sent, total);
                }
            }
            // An empty file never enters the loop, so it gets one report of 100 % here.
            if (total == 0 && mCallback != null) {
                mCallback.onPercentageChanged(fileItem, 100, 0f, 0, 0);
            }
        } finally {
            inputStream.close();
        }
        mOutputStream.flush();
        // The CRLF ends this part's data before the next boundary line.
        write(LINE_FEED);
    }

    /**
     * Ends the body and returns the reply text; an IOException for an HTTP error status.
     */
    public String finish() throws IOException {
        try {
            // The trailing "--" after the boundary marks the end of the multipart body.
            write("--" + mBoundary + "--" + LINE_FEED);
            mOutputStream.flush();
            // Closing the stream completes the chunked body; the server's status is read only
            // after that.
            mOutputStream.close();
            int status = mConnection.getResponseCode();
            // Only 200 counts as success; any other status, other 2xx codes included, throws.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("multipart upload failed, HTTP " + status);
            }
            InputStream in = mConnection.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, read);
                }
                // The reply is decoded with the same charset used for the request's text.
                return reply.toString(mCharset);
            } finally {
                in.close();
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released by
            // finish.
            mConnection.disconnect();
        }
    }

    /**
     * Stops a file being sent and drops the connection.
     */
    public void onCancel() {
        // Sets the flag first so the copy loop stops, then drops the connection; an exception from
        // disconnecting is only logged.
        mCancel = true;
        try {
            mConnection.disconnect();
        } catch (Exception e) {
            DebugLog.log(TAG + "onCancel: " + e);
        }
    }

    private void write(String text) throws IOException {
        // Header lines, boundaries and field values are all encoded with the charset given to the
        // constructor.
        mOutputStream.write(text.getBytes(mCharset));
    }
}
