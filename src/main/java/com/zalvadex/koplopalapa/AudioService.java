/*
 * onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS requests into calls on play, pause and
 * stop. play builds a new MediaPlayer for each track and prepares it asynchronously, and
 * onPrepared starts it once audio focus is granted. At completion the playlist is asked to
 * advance, and an error replays the same index a few times. Every state change goes through
 * setState, which copies it into the playlist and broadcasts STATE_CHANGED. A PLAY for a playlist
 * the service doesn't hold waits in the pending fields until a playlist manager reports that
 * playlist through the static instance.
 */
package com.zalvadex.koplopalapa;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it to read its state, and
 * send it the intent actions below; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from prepareAsync until start; hasTrack treats only Playing and Paused as
     * having a prepared track.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.zalvadex.koplopalapa.audio.action.";
    private static final String BROADCAST_PREFIX = "com.zalvadex.koplopalapa.broadcast.";
    private static final String EXTRA_PREFIX = "com.zalvadex.koplopalapa.extra.";
    /**
     * With 3, a failing track is played at most four times in all while retryCount isn't reset:
     * the first try plus three retries at counts 0, 1 and 2.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running instance, for the playlist managers' static calls.
     */
    private static volatile AudioService instance;

    /**
     * Tries left after a player error before the track is given up. The screens reset it with
     * each request they make.
     */
    public int retryCount;

    /**
     * Carries playlist arrivals from a manager's worker thread onto the main thread, where the
     * player is handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 together with a null pendingPlaylistId means no request is waiting.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance is not wiped by an older one
        // being destroyed.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches none of the branches, so nothing
        // happens.
        String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            // Without TRACK_INDEX the held playlist's current track is played, or index 0 when no
            // playlist is held.
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A request without PLAYLIST_ID, or for the playlist already held, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist the service doesn't hold: its manager loads it,
                // and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                // The title is shown right away, while the playlist is still loading.
                String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent is reported as ERROR, and the pending request
                        // stays set.
                        broadcastError(e.getMessage());
                    }
                }
            }
            else {
                play(trackIndex);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            // When next returns false, for example at the end, nothing is played and the state is
            // unchanged.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Start intents must carry exactly these strings, for example the prefix followed by PLAY, to
     * reach a branch of onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlistArrived(loaded);
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlistArrived(expanded);
    }

    /**
     * A play request that waits for this playlist is carried out on the main thread, once the
     * playlist holds the requested track.
     */
    private static void playlistArrived(final Playlist arrived) {
        // The instance is read once, so a service destroyed meanwhile is still the one posted to.
        final AudioService service = instance;
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist with another id, or without the pending index, is ignored, and
                    // the request keeps waiting for a later arrival such as an expansion.
                    if (arrived.id != null && arrived.id.equals(service.pendingPlaylistId)
                            && arrived.isValidIndex(service.pendingTrackIndex)) {
                        int index = service.pendingTrackIndex;
                        // The pending fields are cleared before playing, so a second arrival of
                        // the same playlist doesn't start the track again.
                        service.pendingPlaylistId = null;
                        service.pendingTrackIndex = -1;
                        service.setPlaylist(arrived);
                        service.play(index);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether playback comes back by itself when the audio focus, lost for a moment, returns.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is prepared: its duration and position can be read.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * A remote track, played as it comes over the network.
     */
    public boolean isStreaming() {
        // Both LINK and STREAM items count here, as isDownloadable covers both.
        return currentItem != null && currentItem.isDownloadable();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int positionMillis) {
        if (hasTrack()) {
            player.seekTo(positionMillis);
            // The broadcast carries the requested position and is sent as soon as seekTo is
            // called, without waiting for the seek to finish.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", positionMillis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Repeat mode lives in the playlist, so without one the call does nothing and
        // getRepeatMode keeps answering OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the playlist's track at index; the paused current track resumes where it was.
     */
    private void play(int index) {
        // A missing playlist or a bad index leaves the player and the state as they are; only the
        // error is broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Only a paused player on the same source (same type and uri) resumes. Every other case
        // builds a new player, so re-requesting the playing track restarts it.
        if (state == PlaybackState.Paused && item.matches(currentItem)) {
            start();
            return;
        }
        releasePlayer();
        currentItem = item;
        // The URI stands in for the title when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // With folder songs and uri a.mp3, the asset opened is songs/a.mp3; a null or
                // empty folder opens a.mp3.
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
            // starts the track.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A failure while setting the source is not retried; only errors reported through
            // onError are.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_could_not_play, item.title));
        }
    }

    private void start() {
        // Focus is requested on every start. If it is refused, the player is not started and the
        // state stays as it was.
        int focus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Pausing from any state other than Playing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Focus is given up only when a player existed, so a second release does nothing.
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that was already released and replaced are ignored.
        if (mp == player) {
            start();
        }
    }

    /**
     * At the end of a track the playlist says what comes next; with nothing next, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                releasePlayer();
                // Stopped is set before play, so the resume branch is never taken, even when the
                // next track is the same source.
                setState(PlaybackState.Stopped);
                play(playlist.getCurrentIndex());
            }
            else {
                stop();
            }
        }
    }

    /**
     * The track is tried again up to MAX_RETRIES times, then given up with an ERROR broadcast.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        // stop releases the player and sets Stopped first, so a retry always prepares a new
        // player.
        stop();
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
        }
        else if (item != null) {
            broadcastError(getString(R.string.error_could_not_play, item.title));
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Playback resumes only after a pause caused by a transient loss, and autoStart is
            // cleared so this happens once.
            if (autoStart && state == PlaybackState.Paused) {
                autoStart = false;
                start();
            }
        }
        else if (state == PlaybackState.Playing) {
            pause();
            // Any focus loss while playing pauses. Only LOSS_TRANSIENT arms autoStart; a permanent
            // loss or a duckable loss disarms it.
            autoStart = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the latest state.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // The player type sent is the one from the last PLAY request.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // With this category added, only receivers whose filters include the default category
        // receive the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
