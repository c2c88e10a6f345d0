// Stand-in for the NAS: a media renderer (DLNA / AirPlay / cast player) on the NAS's network.
package standin.nas;

import java.util.ArrayList;
import java.util.List;

/**
 * A renderer the NAS's media controller drives: its id, name and base type ("Nas dlna device",
 * "Nas Airplay device" or "Nas chromecast device") and the media types it plays, and its state:
 * the playlist the NAS gave it (file names of one folder, under a playlist title), the current
 * track (1-based), PLAY / PAUSE / STOP, the position, the volume (0-100) and the repeat mode
 * (1 none, 2 all, 3 one). The renderer plays in real time: while it plays, the position grows
 * with the clock, and at the end of a track it goes on by the repeat mode (stopping after the last
 * track with repeat 1). Every track lasts TRACK_SECONDS, as the stand-in reads no media.
 * Methods are synchronized: requests come on several threads.
 */
public final class DmcRenderer {

    public static final int TRACK_SECONDS = 180;

    public final String id;
    public final String name;
    public final String baseType;
    /** The media types it plays ("photo", "video", "audio"). */
    public final List<String> mediaTypes;

    private final List<String> playlist = new ArrayList<>();
    private String folder = "";
    private String playlistTitle = "";
    private int track = 0;
    private String playerState = "STOP";
    /** Seconds into the track when the state last changed. */
    private long position = 0;
    /** The clock (ms) of that change. */
    private long since = 0;
    private int volume = 50;
    private int repeatMode = 1;
    private int playlistCount = 0;

    public DmcRenderer(String id, String name, String baseType, List<String> mediaTypes) {
        this.id = id;
        this.name = name;
        this.baseType = baseType;
        this.mediaTypes = mediaTypes;
    }

    /**
     * Plays the files of the folder from track (1-based); the list gets a new title. False when
     * the list is empty or the track is not in it.
     */
    public synchronized boolean play(String folder, List<String> names, int track, long now) {
        if (names.isEmpty() || track < 1 || track > names.size()) {
            return false;
        }
        playlist.clear();
        playlist.addAll(names);
        this.folder = folder;
        playlistTitle = "playlist-" + id + "-" + (++playlistCount);
        this.track = track;
        setState("PLAY", 0, now);
        return true;
    }

    /** Resumes (or restarts a stopped list at its track); false without a list. */
    public synchronized boolean resume(long now) {
        advance(now);
        if (playlist.isEmpty()) {
            return false;
        }
        if (!"PLAY".equals(playerState)) {
            setState("PLAY", "STOP".equals(playerState) ? 0 : position, now);
        }
        return true;
    }

    public synchronized boolean pause(long now) {
        advance(now);
        if (!"PLAY".equals(playerState)) {
            return false;
        }
        setState("PAUSE", position, now);
        return true;
    }

    public synchronized void stop(long now) {
        advance(now);
        setState("STOP", 0, now);
    }

    /** Moves by step tracks (wrapping with repeat 2); false at an end or without a list. */
    public synchronized boolean skip(int step, long now) {
        advance(now);
        if (playlist.isEmpty()) {
            return false;
        }
        int next = track + step;
        if (next < 1 || next > playlist.size()) {
            if (repeatMode != 2) {
                return false;
            }
            next = next < 1 ? playlist.size() : 1;
        }
        track = next;
        setState("PLAY", 0, now);
        return true;
    }

    public synchronized void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public synchronized String getPlayerState(long now) {
        advance(now);
        return playerState;
    }

    public synchronized long getPosition(long now) {
        advance(now);
        return position;
    }

    public synchronized int getTrack(long now) {
        advance(now);
        return track;
    }

    /** The renderer's own repeat mode (set on the device; tests may set it). */
    public synchronized void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode >= 1 && repeatMode <= 3 ? repeatMode : 1;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized int getRepeatMode() {
        return repeatMode;
    }

    public synchronized String getPlaylistTitle() {
        return playlistTitle;
    }

    public synchronized String getFolder() {
        return folder;
    }

    /** The list under that title; empty for any other title. */
    public synchronized List<String> getPlaylist(String title) {
        return title != null && title.equals(playlistTitle) ? new ArrayList<>(playlist) : new ArrayList<String>();
    }

    private void setState(String state, long position, long now) {
        playerState = state;
        this.position = position;
        since = now;
    }

    /** Brings the position up to the clock, moving on at the ends of tracks. */
    private void advance(long now) {
        if (!"PLAY".equals(playerState)) {
            return;
        }
        long seconds = (now - since) / 1000;
        if (seconds <= 0) {
            return;
        }
        // The part of a second not yet counted stays for the next call.
        since += seconds * 1000;
        long total = position + seconds;
        while (total >= TRACK_SECONDS) {
            total -= TRACK_SECONDS;
            if (repeatMode == 3) {
                continue;
            }
            if (track < playlist.size()) {
                track++;
            } else if (repeatMode == 2) {
                track = 1;
            } else {
                setState("STOP", 0, now);
                return;
            }
        }
        position = total;
    }
}
