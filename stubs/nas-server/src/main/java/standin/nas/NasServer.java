// Stand-in for the NAS: the HTTP server and its start command.
package standin.nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The NAS stand-in: an HTTP server on 127.0.0.1 over a folder tree and an accounts file (see
 * Account), answering the NAS's CGIs with one handler a CGI path (see the routes below). The
 * sync service's CGIs (/cgi-bin/qsync/) answer only while its package runs, else 404, as on a NAS
 * without it.
 *
 * Tests: {@code NasServer nas = NasServer.start(0, folder, accountsFile);} (0 takes a free port),
 * {@code nas.getPort()}, {@code nas.getState()}, then {@code nas.stop()}.
 * Command: {@code java -cp stubs/nas-server/target/classes standin.nas.NasServer [port [folder
 * [accounts file]]]}; defaults 8080, stubs/nas-server/nas-root and stubs/nas-server/accounts.txt.
 */
public final class NasServer {

    private final Map<String, CgiHandler> routes = new HashMap<>();
    private final Set<String> syncPaths = new HashSet<>();
    private final NasState state;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private boolean logRequests = false;

    private NasServer(int port, NasState state) throws IOException {
        this.state = state;
        route("/cgi-bin/authLogin.cgi", new AuthLoginCgi());
        route("/cgi-bin/authLogout.cgi", new LogoutCgi(false));
        route("/cgi-bin/sysinfoReq.cgi", new SysinfoReqCgi());
        route("/cgi-bin/filemanager/qsyncPrepare.cgi", new QsyncPrepareCgi());
        route("/cgi-bin/filemanager/utilRequest.cgi", new UtilRequestCgi());
        route("/cgi-bin/filemanager/wfm2Logout.cgi", new LogoutCgi(true));
        route("/cgi-bin/sys/appCenter.cgi", new AppCenterCgi());
        route("/cgi-bin/sys/storage.cgi", new StorageCgi());
        route("/cgi-bin/backup/qboxRequest.cgi", new QboxSettingsCgi());
        route("/cgi-bin/dmc/dmcRequest.cgi", new DmcCgi());
        route("/share.cgi", new ShareCgi());
        syncRoute("/cgi-bin/qsync/qsyncsrvPrepare.cgi", new QsyncPrepareCgi());
        syncRoute("/cgi-bin/qsync/qsyncsrv.cgi", new QsyncSrvCgi());
        // CgiResult.deleteAfterCheck sends the sync service's checked delete here.
        syncRoute("/cgi-bin/qsync/utilRequest.cgi", new QsyncSrvCgi());
        syncRoute("/cgi-bin/qsync/qsyncsrv_login.cgi", new QsyncLoginCgi());
        syncRoute("/cgi-bin/qsync/upload.php", new QsyncUploadCgi());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
    }

    /** Starts a NAS on 127.0.0.1; port 0 takes a free one. */
    public static NasServer start(int port, Path folder, Path accountsFile) throws IOException {
        if (!Files.isDirectory(folder)) {
            throw new IOException("not a folder: " + folder);
        }
        NasServer nas = new NasServer(port, new NasState(folder, Account.load(accountsFile)));
        nas.server.start();
        return nas;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public NasState getState() {
        return state;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void route(String path, CgiHandler handler) {
        routes.put(path, handler);
    }

    private void syncRoute(String path, CgiHandler handler) {
        routes.put(path, handler);
        syncPaths.add(path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        CgiReply reply;
        try {
            CgiRequest request = CgiRequest.read(exchange);
            CgiHandler handler = routes.get(request.path);
            NasPackage sync = state.getPackage(NasState.SYNC_PACKAGE);
            if (handler == null || (syncPaths.contains(request.path) && (sync == null || !sync.isRunning()))) {
                reply = CgiReply.notFound();
            } else {
                reply = handler.handle(request, state);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new CgiReply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
        }
        if (logRequests) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + reply.status);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static void main(String[] args) throws Exception {
        // The defaults lie in the module folder: target/classes/../..
        Path module = Paths.get(NasServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().getParent();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = args.length > 1 ? Paths.get(args[1]) : module.resolve("nas-root");
        Path accounts = args.length > 2 ? Paths.get(args[2]) : module.resolve("accounts.txt");
        NasServer nas = start(port, folder, accounts);
        nas.logRequests = true;
        System.out.println("NAS stand-in on http://127.0.0.1:" + nas.getPort() + "/ serving " + folder.toAbsolutePath()
                + ", accounts " + accounts.toAbsolutePath());
    }
}
