package com.zendavel.TransferHttpServer.Service;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the maker's transfer HTTP server library (not rebuilt), handed on to the served
 * NanoHTTPD. It serves, over plain HTTP on the phone's address, what a cast device or a renderer
 * cannot fetch itself: local files (with byte ranges, for seeking) and the NAS's https or
 * loopback URLs, which it fetches for the device with the NAS's certificate trust
 * (QCL_QNAPCommonResource). Each path or URL gets a random token, so only what the app handed on
 * is served: http://<phone address>:<port>/<token>/<file name>.
 */
public class TransferHttpServer {

    private static final String TAG = "TransferHttpServer - ";
    private static final int CONNECT_TIMEOUT_MS = 15000;

    private final Context mContext;
    private final Map<String, String> mTokenByTarget = new HashMap<String, String>();
    private final Map<String, String> mTargetByToken = new HashMap<String, String>();
    private final SecureRandom mRandom = new SecureRandom();
    private Server mServer = null;
    private String mServerId = "";

    public TransferHttpServer(Context context) {
        mContext = context;
    }

    /**
     * Starts listening on a free port of every interface, if not yet; serverId names the NAS whose
     * certificate trust applies to the URLs fetched. True when the server listens.
     */
    public synchronized boolean startHttpServer(String serverId) {
        if (serverId != null && !serverId.isEmpty()) {
            mServerId = serverId;
        }
        if (isHttpServerListening()) {
            return true;
        }
        try {
            mServer = new Server();
            mServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            DebugLog.log(TAG + "listening on port " + mServer.getListeningPort());
            return true;
        } catch (IOException e) {
            DebugLog.log(e);
            mServer = null;
            return false;
        }
    }

    public synchronized boolean isHttpServerListening() {
        return mServer != null && mServer.isAlive();
    }

    public synchronized void stopHttpServer() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        mTokenByTarget.clear();
        mTargetByToken.clear();
    }

    /**
     * The URL at which this server serves the local path or the remote URL; null when it does not
     * listen. A "file://" prefix is taken off local paths.
     */
    public synchronized String getTransferUrl(String fullPath) {
        if (fullPath == null || fullPath.isEmpty() || !isHttpServerListening()) {
            return null;
        }
        String target = fullPath.startsWith("file://") ? fullPath.substring("file://".length()) : fullPath;
        String token = mTokenByTarget.get(target);
        if (token == null) {
            token = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
            mTokenByTarget.put(target, token);
            mTargetByToken.put(token, target);
        }
        String host = QCL_NetworkCheck.getIPAddress(true);
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1";
        }
        return "http://" + host + ":" + mServer.getListeningPort() + "/" + token + "/" + encodeName(target);
    }

    private static String encodeName(String target) {
        String name = target;
        int query = name.indexOf('?');
        if (isRemote(target) && query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        try {
            return URLEncoder.encode(name.isEmpty() ? "media" : name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return "media";
        }
    }

    private static boolean isRemote(String target) {
        return target.startsWith("http://") || target.startsWith("https://");
    }

    private synchronized String targetOf(String uri) {
        String path = uri.startsWith("/") ? uri.substring(1) : uri;
        int slash = path.indexOf('/');
        return mTargetByToken.get(slash < 0 ? path : path.substring(0, slash));
    }

    private class Server extends NanoHTTPD {

        Server() {
            super(null, 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String target = targetOf(session.getUri());
            if (target == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            String range = session.getHeaders().get("range");
            try {
                return isRemote(target) ? relay(target, range) : serveFile(new File(target), range);
            } catch (IOException e) {
                DebugLog.log(e);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
        }

        /** The file, whole or the one byte range asked ("bytes=start-[end]"). */
        private Response serveFile(File file, String range) throws IOException {
            if (!file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            String mime = getMimeTypeForFile(file.getName());
            long length = file.length();
            long start = 0;
            long end = length - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                try {
                    if (!bounds[0].isEmpty()) {
                        start = Long.parseLong(bounds[0].trim());
                        if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                            end = Math.min(end, Long.parseLong(bounds[1].trim()));
                        }
                    } else if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
                    }
                    partial = true;
                } catch (NumberFormatException e) {
                    partial = false;
                }
            }
            if (partial && (start > end || start >= length)) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
            InputStream in = new FileInputStream(file);
            long skipped = 0;
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime, in, end - start + 1);
            response.addHeader("Accept-Ranges", "bytes");
            if (partial) {
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            return response;
        }

        /** Fetches the NAS URL, passing the range on, and hands its answer to the device. */
        private Response relay(String url, String range) throws IOException {
            URLConnection opened = new URL(url).openConnection();
            if (opened instanceof HttpsURLConnection) {
                QCL_QNAPCommonResource.setConnectionInfo((HttpsURLConnection) opened, mServerId, false, mContext);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            Response.IStatus status = Response.Status.lookup(code);
            if (status == null) {
                status = Response.Status.INTERNAL_ERROR;
            }
            String mime = connection.getContentType() == null ? "application/octet-stream" : connection.getContentType();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            long length = connection.getContentLengthLong();
            Response response = length >= 0 && in != null ? newFixedLengthResponse(status, mime, in, length)
                    : newChunkedResponse(status, mime, in);
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null) {
                response.addHeader("Content-Range", contentRange);
            }
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }
    }
}
