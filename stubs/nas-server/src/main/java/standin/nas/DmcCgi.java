// Stand-in for the NAS: /cgi-bin/dmc/dmcRequest.cgi, the NAS's media controller.
package standin.nas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The media controller: the NAS plays its files on the renderers of its network (DmcRenderer,
 * NasState.getRenderers). sid needed ({"status":3} without a valid one); status 0 done, -4 no such
 * renderer, -1 refused (nothing to play, no track there). Functions (func):
 * - get_render_list: media_type (audio, photo or image, video): {"status":0,"renders":[{"id",
 *   "name","base_type"}]};
 * - get_player_status: render_id: {"status":0,"app_type","player_state" (PLAY, PAUSE, STOP),
 *   "curr_time","total_time" (h:mm:ss),"curr_track" (1-based),"volume","repeat_mode",
 *   "playlist_title"};
 * - get_playlist: playlist_title, start, count: {"status":0,"total","items":[{"filename","path"}]};
 * - play: render_id, path (the folder), file (repeated), index (0-based): plays the files from
 *   that one, answering as get_player_status;
 * - resume, pause, stop, next, previous: render_id; set_volume: render_id, volume (0-100).
 */
final class DmcCgi extends FuncCgi {

    DmcCgi() {
        super("func");
        on("get_render_list", (request, state) -> withSession(request, state, () -> renderList(request, state)));
        on("get_player_status", (request, state) -> withRenderer(request, state, renderer -> status(renderer)));
        on("get_playlist", (request, state) -> withSession(request, state, () -> playlist(request, state)));
        on("play", (request, state) -> withRenderer(request, state, renderer -> {
            int index = FileFuncs.number(request.param("index"), 0);
            boolean playing = renderer.play(NasFiles.normalize(request.param("path")), request.params("file"), index + 1, now());
            return playing ? status(renderer) : new Json().put("status", -1);
        }));
        on("resume", (request, state) -> withRenderer(request, state, renderer -> done(renderer.resume(now()))));
        on("pause", (request, state) -> withRenderer(request, state, renderer -> done(renderer.pause(now()))));
        on("stop", (request, state) -> withRenderer(request, state, renderer -> {
            renderer.stop(now());
            return done(true);
        }));
        on("next", (request, state) -> withRenderer(request, state, renderer -> done(renderer.skip(1, now()))));
        on("previous", (request, state) -> withRenderer(request, state, renderer -> done(renderer.skip(-1, now()))));
        on("set_volume", (request, state) -> withRenderer(request, state, renderer -> {
            renderer.setVolume(FileFuncs.number(request.param("volume"), renderer.getVolume()));
            return done(true);
        }));
    }

    private interface Answer {
        Json answer();
    }

    private interface RendererAnswer {
        Json answer(DmcRenderer renderer);
    }

    private static CgiReply withSession(CgiRequest request, NasState state, Answer answer) {
        if (state.getSessionAccount(request.param("sid")) == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        return CgiReply.json(answer.answer());
    }

    private static CgiReply withRenderer(CgiRequest request, NasState state, RendererAnswer answer) {
        return withSession(request, state, () -> {
            for (DmcRenderer renderer : state.getRenderers()) {
                if (renderer.id.equals(request.param("render_id"))) {
                    return answer.answer(renderer);
                }
            }
            return new Json().put("status", -4);
        });
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static Json done(boolean done) {
        return new Json().put("status", done ? 0 : -1);
    }

    private static Json renderList(CgiRequest request, NasState state) {
        String type = request.param("media_type") == null ? "" : request.param("media_type").toLowerCase(Locale.ROOT);
        if (type.equals("image")) {
            type = "photo";
        }
        List<Json> renders = new ArrayList<>();
        for (DmcRenderer renderer : state.getRenderers()) {
            if (type.isEmpty() || renderer.mediaTypes.contains(type)) {
                renders.add(new Json().put("id", renderer.id).put("name", renderer.name).put("base_type", renderer.baseType));
            }
        }
        return new Json().put("status", 0).put("renders", renders);
    }

    private static Json status(DmcRenderer renderer) {
        long now = now();
        // Reports total_time as the fixed DmcRenderer.TRACK_SECONDS (180 s, written as 0:03:00)
        // for every file, where a real NAS media controller gives the length of the file being
        // played.
        return new Json().put("status", 0).put("app_type", "FileStation").put("player_state", renderer.getPlayerState(now))
                .put("curr_time", time(renderer.getPosition(now))).put("total_time", time(DmcRenderer.TRACK_SECONDS))
                .put("curr_track", renderer.getTrack(now)).put("volume", renderer.getVolume())
                .put("repeat_mode", renderer.getRepeatMode()).put("playlist_title", renderer.getPlaylistTitle());
    }

    private static Json playlist(CgiRequest request, NasState state) {
        String title = request.param("playlist_title");
        for (DmcRenderer renderer : state.getRenderers()) {
            List<String> names = renderer.getPlaylist(title);
            if (names.isEmpty()) {
                continue;
            }
            int start = Math.max(0, FileFuncs.number(request.param("start"), 0));
            int count = FileFuncs.number(request.param("count"), names.size());
            List<Json> items = new ArrayList<>();
            for (int i = start; i < names.size() && items.size() < count; i++) {
                items.add(new Json().put("filename", names.get(i)).put("path", renderer.getFolder()));
            }
            return new Json().put("status", 0).put("total", names.size()).put("items", items);
        }
        return new Json().put("status", 0).put("total", 0).put("items", new ArrayList<Json>());
    }

    private static String time(long seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
