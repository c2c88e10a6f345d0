// Stand-in for the NAS: the file manager's reading functions.
package standin.nas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The reading functions of the file manager, served by utilRequest.cgi and by the sync service's
 * qsyncsrv.cgi alike (sid needed; {"status":3} without a valid one, 5 for a path that is not
 * there). An item is {"filename","isfolder" 0|1,"filesize" (text),"epochmt" (seconds),"mt"}.
 * - get_list: path, start, limit, sort (filename|mtime|filesize|file_type), dir (ASC|DESC),
 *   hidden_file (1 lists names starting with "."), list_mode ("folder": folders only):
 *   {"status":1,"total":n,"datas":[item...]}, folders before files;
 * - stat: path, file_name (repeated): "datas" with, per name, the item and exist 1, or exist 0,
 *   plus width / height of a picture or of an MP4 video (its video track header), duration
 *   (seconds, text) of an MP4 video and, for a video, trans_240 .. trans_1080 ("1" when the NAS
 *   holds its transcoded copy of that height, see transcodedCopy, else "0");
 * - get_folder_size: path, file_name: {"status":1,"size":n};
 * - search: source_path, keyword (part of the name, any case) and the advanced filters
 *   file_type (folder|image|video|audio|document|other; other with file_type_input, a list of
 *   extensions "pdf,txt", takes the files of those extensions), size_type (1 at least, 2 at most)
 *   with size (bytes), modify_type (1 since, 2 before, 3 between) with modify_date1 /
 *   modify_date2 (yyyy/MM/dd), owner_type (me: the user's, user: those of the user named in
 *   owner; see NasFiles.owner); same paging and sorting; items carry their folder in "path";
 * - get_thumb: path, name, size: a PNG of the picture scaled to size, or a plain square;
 * - get_viewer: the streaming form of a download URL (the players' "func=download" turned into
 *   "func=get_viewer"), with source_path and source_file: the file as FileDownloadFunc gives it;
 *   with format=mp4_<height>, its transcoded copy of that height ({"status":5} when the NAS has
 *   none); the stand-in does not transcode on the fly, so rrt is not used.
 */
final class FileFuncs {

    private FileFuncs() {
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("get_list", FileFuncs::getList);
        cgi.on("stat", FileFuncs::stat);
        cgi.on("get_folder_size", FileFuncs::folderSize);
        cgi.on("search", FileFuncs::search);
        cgi.on("get_thumb", FileFuncs::thumb);
        cgi.on("get_viewer", FileDownloadFunc::viewer);
    }

    static CgiReply status(int status) {
        return CgiReply.json(new Json().put("status", status));
    }

    static Json item(Path file) {
        boolean folder = Files.isDirectory(file);
        long mtime = file.toFile().lastModified() / 1000;
        return new Json().put("filename", file.getFileName().toString())
                .put("isfolder", folder ? 1 : 0)
                .put("filesize", String.valueOf(folder ? 0 : file.toFile().length()))
                .put("epochmt", mtime)
                .put("mt", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(mtime * 1000)));
    }

    private static CgiReply getList(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return status(3);
        }
        Path folder = state.getFiles().resolve(account, request.param("path"));
        if (folder == null || !Files.isDirectory(folder)) {
            return status(5);
        }
        List<Path> children = new ArrayList<>();
        try (Stream<Path> list = Files.list(folder)) {
            list.forEach(children::add);
        } catch (IOException e) {
            return status(4);
        }
        boolean hidden = request.isSet("hidden_file");
        boolean foldersOnly = "folder".equals(request.param("list_mode"));
        children.removeIf(child -> isHidden(child, hidden) || (foldersOnly && !Files.isDirectory(child)));
        return page(request, children, null, null);
    }

    private static boolean isHidden(Path child, boolean showHidden) {
        String name = child.getFileName().toString();
        return name.equals(NasFiles.RECYCLE) || (!showHidden && name.startsWith("."));
    }

    /**
     * Sorts, pages and writes items; with a base folder (and its NAS path) each item gets its
     * folder's NAS path in "path".
     */
    private static CgiReply page(CgiRequest request, List<Path> items, Path base, String baseNasPath) {
        String sort = request.param("sort") == null ? "filename" : request.param("sort");
        Comparator<Path> order;
        switch (sort) {
            case "mtime":
                order = Comparator.comparingLong(p -> p.toFile().lastModified());
                break;
            case "filesize":
                order = Comparator.comparingLong(p -> p.toFile().length());
                break;
            case "file_type":
                order = Comparator.comparing(p -> extension(p.getFileName().toString()));
                break;
            default:
                order = Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT));
                break;
        }
        if ("DESC".equalsIgnoreCase(request.param("dir"))) {
            order = order.reversed();
        }
        items.sort(Comparator.comparing((Path p) -> !Files.isDirectory(p)).thenComparing(order));
        int start = number(request.param("start"), 0);
        int limit = number(request.param("limit"), Integer.MAX_VALUE);
        List<Json> datas = new ArrayList<>();
        for (int i = Math.max(start, 0); i < items.size() && datas.size() < limit; i++) {
            Json json = item(items.get(i));
            if (base != null) {
                String relative = base.relativize(items.get(i).getParent()).toString().replace('\\', '/');
                json.put("path", NasFiles.join(baseNasPath, relative));
            }
            datas.add(json);
        }
        return CgiReply.json(new Json().put("status", 1).put("total", items.size()).put("datas", datas));
    }

    private static CgiReply stat(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return status(3);
        }
        String path = request.param("path");
        List<Json> datas = new ArrayList<>();
        for (String name : request.params("file_name")) {
            Path file = state.getFiles().resolve(account, NasFiles.join(path, name));
            if (file == null || !Files.exists(file)) {
                datas.add(new Json().put("filename", name).put("exist", 0));
                continue;
            }
            Json json = item(file).put("exist", 1).put("privilege", 2);
            BufferedImage image = readImage(file);
            int[] size = image == null ? videoSize(file) : new int[]{image.getWidth(), image.getHeight()};
            json.put("width", size[0]).put("height", size[1]);
            long seconds = videoSeconds(file);
            if (seconds >= 0) {
                json.put("duration", String.valueOf(seconds));
            }
            if (kind(name).equals("video")) {
                for (int height : TRANSCODE_HEIGHTS) {
                    json.put("trans_" + height, Files.isRegularFile(transcodedCopy(file, height)) ? "1" : "0");
                }
            }
            datas.add(json);
        }
        return CgiReply.json(new Json().put("status", 1).put("total", datas.size()).put("datas", datas));
    }

    private static CgiReply folderSize(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return status(3);
        }
        Path file = state.getFiles().resolve(account, NasFiles.join(request.param("path"), request.param("file_name")));
        if (file == null || !Files.exists(file)) {
            return status(5);
        }
        return CgiReply.json(new Json().put("status", 1).put("size", NasFiles.size(file)));
    }

    private static CgiReply search(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return status(3);
        }
        String source = NasFiles.normalize(request.param("source_path"));
        Path folder = state.getFiles().resolve(account, source);
        if (folder == null || !Files.isDirectory(folder)) {
            return status(5);
        }
        String keyword = request.param("keyword") == null ? "" : request.param("keyword").toLowerCase(Locale.ROOT);
        boolean hidden = request.isSet("hidden_file");
        List<Path> found = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            walk.filter(p -> !p.equals(folder))
                    .filter(p -> !isHiddenBelow(folder, p, hidden))
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(keyword))
                    .filter(p -> matches(request, p) && isOwnedAsAsked(request, state, account, p))
                    .forEach(found::add);
        } catch (IOException e) {
            return status(4);
        }
        return page(request, found, folder, source);
    }

    private static boolean isHiddenBelow(Path folder, Path item, boolean showHidden) {
        for (Path part : folder.relativize(item)) {
            if (isHidden(part, showHidden)) {
                return true;
            }
        }
        return false;
    }

    /** The advanced-search filters. */
    private static boolean matches(CgiRequest request, Path item) {
        String type = request.param("file_type");
        if (type != null && !type.isEmpty() && !type.equals("all")) {
            String kind = Files.isDirectory(item) ? "folder" : kind(item.getFileName().toString());
            String extensions = request.param("file_type_input") == null ? "" : request.param("file_type_input").trim();
            if (type.equals("other") && !extensions.isEmpty()) {
                String extension = extension(item.getFileName().toString());
                if (kind.equals("folder") || extension.isEmpty()
                        || !("," + extensions.toLowerCase(Locale.ROOT).replace(" ", "") + ",").contains("," + extension + ",")) {
                    return false;
                }
            } else if (!type.equals(kind)) {
                return false;
            }
        }
        long size = item.toFile().length();
        long limit = number(request.param("size"), 0);
        if (("1".equals(request.param("size_type")) && size < limit) || ("2".equals(request.param("size_type")) && size > limit)) {
            return false;
        }
        long mtime = item.toFile().lastModified();
        long date1 = date(request.param("modify_date1"));
        long date2 = date(request.param("modify_date2"));
        String modify = request.param("modify_type");
        if ("1".equals(modify) && date1 > 0 && mtime < date1) {
            return false;
        }
        if ("2".equals(modify) && date1 > 0 && mtime >= date1 + 86400000L) {
            return false;
        }
        return !("3".equals(modify) && ((date1 > 0 && mtime < date1) || (date2 > 0 && mtime >= date2 + 86400000L)));
    }

    /** The owner filter: "me" the user's own items, "user" those of the user named in owner. */
    private static boolean isOwnedAsAsked(CgiRequest request, NasState state, Account account, Path item) {
        String ownerType = request.param("owner_type");
        if ("me".equals(ownerType)) {
            return account.name.equals(state.getFiles().owner(item));
        }
        return !"user".equals(ownerType) || state.getFiles().owner(item).equals(request.param("owner"));
    }

    private static String kind(String name) {
        String extension = extension(name);
        if (extension.matches("jpg|jpeg|png|gif|bmp|webp|heic|tif|tiff")) {
            return "image";
        }
        if (extension.matches("mp4|mkv|avi|mov|wmv|m4v|3gp|ts|flv")) {
            return "video";
        }
        if (extension.matches("mp3|m4a|wav|flac|aac|ogg|wma")) {
            return "audio";
        }
        return extension.matches("txt|pdf|doc|docx|xls|xlsx|ppt|pptx|odt|ods|rtf|csv") ? "document" : "other";
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static long date(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : new SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The heights of the NAS's transcoded copies of a video. */
    static final int[] TRANSCODE_HEIGHTS = {240, 360, 480, 720, 1080};

    /** Where the NAS keeps the video's transcoded copy of that height: @Transcode/<name>.<height>.mp4 beside it. */
    static Path transcodedCopy(Path video, int height) {
        return video.resolveSibling("@Transcode").resolve(video.getFileName() + "." + height + ".mp4");
    }

    /**
     * The width and height of an MP4 video from the first track header ("tkhd", in its first
     * megabyte) with a picture size; {0, 0} when there is none.
     */
    private static int[] videoSize(Path file) {
        if (!kind(file.getFileName().toString()).equals("video") || !Files.isRegularFile(file)) {
            return new int[]{0, 0};
        }
        try (java.io.InputStream in = Files.newInputStream(file)) {
            byte[] bytes = in.readNBytes(1 << 20);
            for (int i = 0; i + 4 + 84 <= bytes.length; i++) {
                if (bytes[i] == 't' && bytes[i + 1] == 'k' && bytes[i + 2] == 'h' && bytes[i + 3] == 'd') {
                    // width and height (16.16 fixed point) follow the times, ids, layer, volume and matrix
                    int at = i + 4 + (bytes[i + 4] == 1 ? 88 : 76);
                    if (at + 8 > bytes.length) {
                        continue;
                    }
                    java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(bytes, at, 8);
                    int width = header.getInt() >>> 16;
                    int height = header.getInt() >>> 16;
                    if (width > 0 && height > 0) {
                        return new int[]{width, height};
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            return new int[]{0, 0};
        }
        return new int[]{0, 0};
    }

    /** The length of an MP4 video from its movie header ("mvhd", in its first megabyte), or -1. */
    private static long videoSeconds(Path file) {
        if (!kind(file.getFileName().toString()).equals("video") || !Files.isRegularFile(file)) {
            return -1;
        }
        try (java.io.InputStream in = Files.newInputStream(file)) {
            byte[] bytes = in.readNBytes(1 << 20);
            for (int i = 0; i + 4 + 28 <= bytes.length; i++) {
                if (bytes[i] == 'm' && bytes[i + 1] == 'v' && bytes[i + 2] == 'h' && bytes[i + 3] == 'd') {
                    java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(bytes, i + 4, bytes.length - i - 4);
                    boolean wide = header.get() == 1;
                    header.position(header.position() + 3 + (wide ? 16 : 8));
                    long scale = header.getInt() & 0xffffffffL;
                    long duration = wide ? header.getLong() : header.getInt() & 0xffffffffL;
                    return scale == 0 ? -1 : duration / scale;
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    private static BufferedImage readImage(Path file) {
        if (!kind(file.getFileName().toString()).equals("image")) {
            return null;
        }
        try {
            return ImageIO.read(file.toFile());
        } catch (Exception e) {
            return null;
        }
    }

    private static CgiReply thumb(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return status(3);
        }
        Path file = state.getFiles().resolve(account, NasFiles.join(request.param("path"), request.param("name")));
        if (file == null || !Files.isRegularFile(file)) {
            return status(5);
        }
        int size = Math.max(16, Math.min(number(request.param("size"), 128), 400));
        BufferedImage thumb = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumb.createGraphics();
        graphics.setColor(new Color(0x808080 ^ (file.getFileName().toString().hashCode() & 0x7f7f7f)));
        graphics.fillRect(0, 0, size, size);
        BufferedImage image = readImage(file);
        if (image != null) {
            graphics.drawImage(image, 0, 0, size, size, null);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(thumb, "png", out);
        } catch (IOException e) {
            return status(0);
        }
        return new CgiReply(200, "image/png", out.toByteArray());
    }
}
