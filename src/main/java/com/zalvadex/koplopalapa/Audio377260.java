package com.zalvadex.koplopalapa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks through View.OnClickListener, and row taps and context menus
 * through the two PlaylistAdapter callbacks, passing itself to the adapter constructor in
 * refreshPlaylistView.
 */
public class Audio377260
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener {
    // Handles Activity navigation to parent activity
    private static NavigationHelper parentChecker = new NavigationHelper();
    private boolean retainingInstance;
    // Playlist
    private Playlist playlist;
    /**
     * Read from the "AutoPlayTrack" intent extra in onCreate, then consumed and reset to -1 by
     * refreshPlaylistView or by the audio connection callback, whichever first finds both the
     * playlist and the service present.
     */
    private int autoPlayIndex = -1; // Play this song on startup
    /**
     * Cleared in onCreate; when set, refreshPlaylistView or the audio connection plays index 0
     * instead of a chosen track.
     */
    private boolean autoPlayPending; // Play the first track on startup
    private int displayRotation = -1;
    /**
     * True when the playlist can be expanded; it keeps the refresh menu item and is carried over
     * restarts in the saved state.
     */
    private boolean needRefresh; // Need to start a refresh
    /**
     * Records a refresh animation asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is there; it is also saved across restarts.
     */
    private boolean refreshing; // Expand in progress
    /**
     * Set in onCreate; several methods read its adapter without a null check, so they depend on
     * onCreate having found the recycler view.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    // Track info
    private String statusText;
    // Player view
    private TextView titleView;
    /**
     * Reassigned on each updateSeekBar call and cleared in onStop; the position broadcast and
     * progressUpdater only move it while it is non-null.
     */
    private SeekBar seekBar;
    /**
     * The time views and buttons below are looked up on first use and cached in these fields.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar swatch color, also applied as the background of the music controls.
     */
    private int toolbarColor;
    // Service
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested marks a bindService call
     * that may not have connected yet.
     */
    private boolean serviceBound = false;
    /**
     * onStop unbinds when either flag is set, so a bind that never connected is released too, and
     * onStart binds only when both are false, which keeps it from binding twice.
     */
    private boolean bindRequested = false;
    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers them,
     * onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection's onServiceConnected and either its onServiceDisconnected
     * or the unbind in onStop.
     */
    private boolean cacheBound;
    private ActionController cacheLoader;
    // Cache sync task
    private CacheSyncTask cacheTask;
    // Stream info
    private View trackInfoView;
    /**
     * True while the track info dialog should be showing; the dialog's OK and cancel handlers
     * clear it, and the saved state carries it over a restart.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, read from the live view in onSaveInstanceState and
     * reapplied each time the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and read in onPrepareDialog,
     * where null or empty sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved as a parcelable, and a restart that
     * finds it set treats the fetch as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isNewStatus with a live item's uri; a live item whose uri matches skips the
     * metadata fetch and shows its info at once.
     */
    volatile String lastHtml;
    // Ringtone
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no pending request; otherwise the sound group and row are kept across the
     * permission dialogs and the write settings screen until onRequestPermissionsResult,
     * onActivityResult or a dismissed dialog uses or clears them.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Whether the manager service loads and expands the playlist instead of onCreate building it;
     * it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * ARGB default; applyThemeColors replaces it from the toolbar theme or from the swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate fills it from AppInfo.getSourceId; it is passed to AppInfo.getAppName for
     * the fallback share text.
     */
    int themeId = -1;
    /**
     * Each flag gates one context menu entry, both when the menu is built and when its item is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, or when that method drops the refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * Lower-cases the literal, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationHelper with the fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A titleBgColor of -1 means no swatch color, so the controls keep their background; an
     * accentColor of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBgColor, int accentColor) {
        if (titleBgColor != -1) {
            toolbarColor = titleBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "2001" give "Song (A, 2001)". item.uri follows after a space when includesUrl() is true.
     * Without a title only the URL is used, and with neither an empty string is passed to
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Builds the bracket from whichever of artist, album and year are present, comma
                // separated in that order; for example, with only album "B" and year "1999", title
                // "Song" becomes "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A link item also carries its uri, so title "Song (A)" with uri "u" becomes "Song
                // (A) u".
                if (item.isLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackInfo = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Records the request in pendingType and pendingItemIndex first, because the storage
     * permission result arrives later in onRequestPermissionsResult, which reads the row from
     * pendingItemIndex. With the permission already granted it runs setAsSound at once and clears
     * the pending state; otherwise it explains first when the platform says a rationale should be
     * shown, or requests directly, using the sound group as the request code.
     */
    private void setAsSoundWithPermission(int soundType, int itemIndex) {
        pendingType = soundType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // BUTTON_POSITIVE requests the permission with pendingType as the
                                // request code; the negative button shares this listener and
                                // clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio377260.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            // Dismissing the dialog without a button also drops the pending
                            // request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Translates the menu group constants into RingtoneManager types; any other value does
            // nothing but still clears the pending state.
            switch (soundType) {
                case RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load FILENAME; the receiver handles its PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts. maxAgeMillis is passed on unchanged; callers here use
     * 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.action.LOAD",
                null,
                this,
                Audio377260_PlaylistManager.class);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping first, so a restart after this point neither restores the
     * progress dialog nor restarts the fetch, then posts the dialog work to handler, which was
     * created with the activity and so runs it on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastMetadata = "";
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as no metadata. With now-playing text "X", the title becomes the item
                    // title, two line separators, then "X".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator
                                    + lineSeparator
                                    + metadata.getNowPlaying();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from a non-zero status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastMetadata = getString((metadata.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    // Stream info carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog once and runs onPrepareDialog on every show,
                    // which is where these fields reach the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then updates the indicator, stores the mode name under "PLAYLIST_MODE" for
     * getSavedShuffleMode, and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist curPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = shuffleMode;

            // When a local playlist exists and hasSameOrder reports that the service copy already
            // matches it, the service copy is not shuffled again, so both keep one order; without
            // a local playlist the service copy is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;

                if (playlist != null) {
                    if (!curPlaylist.hasSameOrder(playlist)) {
                        doShuffle = true;
                    }
                    else {
                        doShuffle = false;
                    }
                }

                if (doShuffle) {
                    curPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to storage before returning.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the accent color; the other modes reset the
     * drawable and use the secondary iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, shows it on the indicator, stores its
     * name under "REPEAT_MODE" for getSavedRepeatMode, and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks icon and tint per mode: OFF uses the plain icon in iconColor, ONE_TRACK the repeat-one
     * icon in accentColor, and ALL_TRACKS the plain icon in accentColor, whose tint is the one
     * applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share onClick, so the listener tells them apart by its which argument; onCancel
     * covers a dismissal without any button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * The pause button shows only while playing and while the service holds this activity's
     * playlist; in every other case the play button shows. The buttons are looked up again if
     * onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlayingPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isPlayingPlaylist) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the saved scroll position and tries the cache sync. Auto play runs only when
     * both the playlist and the service exist; otherwise autoPlayIndex and autoPlayPending stay
     * set for the audio connection callback.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio377260));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        boolean playTrack = false;

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist; for example, a service paused on this same playlist keeps its track, and
            // the request is still dropped by resetting autoPlayIndex.
            if (autoPlayIndex >= 0) {
                Playlist curPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(curPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack = true;
                }
                if (playTrack) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                Playlist curPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(curPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack = true;
                }
                if (playTrack) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Validates before handing off: external storage must be mounted, the row must exist, live
     * streams are refused, and ringtones need a device with telephony. The copy itself is left to
     * SetRingtoneService, started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(itemIndex))
                    ? playlist.getItem(itemIndex)
                    : null;

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current in the local playlist, hands that playlist to the service and starts
     * the service with its play action and the track index. playlistView must be set, since its
     * adapter is read without a check.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem) adapter.getItem(position)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Resets the service's retry count and turns off its auto start before the new play
            // request.
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", position);

            startService(intent);

            // With the cached title view dropped, updateSeekBar replaces the title with the
            // service's now-playing text, since a null titleView passes its check.
            titleView = null;

            // When the service is not bound, the same play intent is used to bind, and the seek
            // bar is updated from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value
     * throws, and the callers here pass only the three RingtoneManager types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Keeps the text in statusText as well, which onSaveInstanceState stores and which
     * updateSeekBar and the audio receiver compare with no_track.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Seeds the manager with a playlist built from only the name, stored modes and owner class,
     * then asks it to fill that playlist from the resource arrays and save it to FILENAME. The
     * receiver's PLAYLIST_EXPANDED branch takes the result, and the refresh animation runs until
     * then or until an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio377260_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.url = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // The intent carries only resource ids and names; the playlist object itself goes over
        // through the manager's static setLoadedPlaylist.
        Audio377260_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILES_RES_ID", FILE_LIST_ID);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.TITLES_RES_ID", TITLE_LIST_ID);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTION_LIST_ID);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_LIST_ID);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode; getSavedRepeatMode defaults to OFF whenever preferences exist, so
     * the playlist and service fallbacks apply only when getPlayerPrefs returns null. A stored
     * name that matches no enum constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle, stored under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences file, separate from the player preferences; a missing
     * entry gives 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager returns -1 because no row
     * is fully visible, together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int headIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (headIndex == -1) {
                headIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", headIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs reports equal to this activity's;
     * the controls and receivers use it to decide between acting on the service and acting only on
     * the local playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below Android 6.0 system settings can be written without the special grant, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing telephony service counts as capable; only a reported PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telManager == null
                || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present it shows the progress action view at once; without it, refreshing
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshing = false;
        }
        else
            refreshing = true;
    }

    /**
     * Clears the action view if the item exists and drops any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        refreshing = false;
    }

    /**
     * Reassigns seekBar from the layout and does nothing when the layout has none. When the
     * service is absent or plays another playlist it resets the controls to an idle state;
     * otherwise it copies duration and position from the service, schedules progressUpdater while
     * playing, and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                int progress = 0;
                // getDuration becomes the seek bar's maximum, so progress is in the same unit as
                // getCurrentPosition, and TimeFormatter formats both.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text = null;
                    // -1 from getCurrentPosition means no position and is shown as 0 and "0:00".
                    if ((progress = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(progress = 0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    progress = audioService.getDuration();
                    setTotalTimeText((progress != -1) ? TimeFormatter.format(progress) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only on this activity's playlist; the time
                        // text follows the thumb in both cases.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);

                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and asks it to save to
     * FILENAME; onStop calls this only for an expandable playlist when the manager is not already
     * saving.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.action.SAVE",
                null,
                this,
                Audio377260_PlaylistManager.class);
        intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", FILENAME);
        Audio377260_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean isNewStatus(String url) {
        return (url != null && !url.equals(lastHtml));
    }

    /**
     * Stops the paused-state blinking and leaves the time visible; it needs currentTimeView, which
     * setCurrentTimeText fills on first use.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Coming back from the write settings screen, a granted request is resumed, which goes on to
     * the storage permission step; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemIndex != -1) {
                        setAsSoundWithPermission(pendingType, pendingItemIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the local playlist to the service and starts it at its current index, or 0
     * without a playlist; pause and stop only send actions. Previous and next act on the service
     * when it plays this playlist, and otherwise only move the local current row and redraw the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int trackIndex = (playlist != null)
                                ? playlist.getCurrentIndex()
                                : 0;
                        intent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE using the stored mode, not the
                    // indicator's look.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id is the row position and the group id is the action, as set up in
     * onCreateItemContextMenu. An id of -1 is not a row and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemIndex = menuItem.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        Intent serviceIntent = null;

        switch (menuItem.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch for pendingItem.
            case TRACK_INFO_ACTION:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE:
                // The write settings grant is checked first and setAsSoundWithPermission then
                // checks storage; without the grant the user is sent to the system screen and
                // onActivityResult picks the request up again.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE, itemIndex);
                    }
                }
                break;
            case NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(NOTIFICATION, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION, itemIndex);
                    }
                }
                break;
            case ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(ALARM, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM, itemIndex);
                    }
                }
                break;
            case SHARE_ACTION:
                // Shares the row's text through a plain-text ACTION_SEND, with the app name
                // filling in when the text is empty.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Both play groups start the row through playTrackAt.
            case PLAY_AUDIO_LIVE:
            case PLAY_AUDIO_ITEM:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ENQUEUE_AUDIO_ACTION:
                // For a downloadable, non-live row, builds a PendingIntent for the AudioService
                // play action on this row, carrying the playlist id, manager prefix, title and a
                // second PendingIntent that loads the playlist file, and gives it to the cache as
                // its autoplay intent. With the cache service bound it is called directly;
                // otherwise a DOWNLOAD intent carries the same data.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // PendingIntents whose intents differ only in extras count as the same
                        // one, so each gets a new request code from IdGenerator to keep it from
                        // being matched to one made earlier.
                        int requestCode = IdGenerator.next();
                        Playlist curPlaylist = playlist;
                        String audioTitle = item.title;

                        Intent cachePlaylist = new Intent("com.zalvadex.koplopalapa.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        cachePlaylist.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", itemIndex);
                        cachePlaylist.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null) {
                            cachePlaylist.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        cachePlaylist.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio377260_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            cachePlaylist.putExtra("com.zalvadex.koplopalapa.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio377260_PlaylistManager.createLoadIntent(this,
                                FILENAME);
                        cachePlaylist.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                cachePlaylist, 0);

                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            }
                            else {
                                intent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_AUDIO_ACTION:
                // Downloads without autoplay for downloadable, non-live rows, through the bound
                // cache or through a DOWNLOAD intent when it is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri);
                        }
                        else {
                            intent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_ACTION:
                // Needs the bound cache service; with it unbound this choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case PAUSE_ACTION:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case STOP_ACTION:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case RESET_ACTION:
                // For the service's current row it also rewinds playback to 0; in both branches
                // the cache entry for the row's uri is set to 0 when the cache is bound, and the
                // list is redrawn.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CLEAR_CACHE_ACTION:
                // Deletes the row's cached file, directly or through a DELETE intent to the cache
                // service.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        }
                        else {
                            intent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the controls and list, restores state, reads the auto play extra and then gets the
     * playlist. An expandable playlist is loaded through the manager and arrives later by
     * broadcast; otherwise it is built here from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377260_activity_title);

        // Inflates the music controls layout into the stub; an inflate that yields nothing hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means unset; a value already set is kept.
        if (themeId == -1) {
            themeId = AppInfo.getSourceId(this);
        }

        // True when track info was being shown or fetched before the restart
        boolean restoringTrackInfo;

        // Restores the dialog contents, title text and refresh flags; a saved pendingItem counts
        // as track info in progress even when the dialog flag was false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // refreshing and needRefresh come back so the rebuilt menu keeps the refresh item and
            // restarts its animation.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning nothing to auto play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Starts loading only when the manager is not already busy; otherwise it waits for that
        // load's broadcast and recomputes expandability only on a fresh start, since a restart
        // restored it from the bundle.
        if (!Audio377260_PlaylistManager.isLoading(this)) {
            // Decide whether we can expand the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    TRACK_TYPES_LIST_ID,
                    FILE_LIST_ID);
            if (playlistExpandable) {
                needRefresh = true;
                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old; a
                // restart that was showing or fetching track info passes 0 instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.url = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        FILE_LIST_ID,
                        TITLE_LIST_ID,
                        DESCRIPTION_LIST_ID,
                        TRACK_TYPES_LIST_ID);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The built playlist takes the stored modes and this class's name as owner.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        TRACK_TYPES_LIST_ID,
                        FILE_LIST_ID);
            }
            // Shows the refresh animation when the manager reports an expansion already running.
            if (Audio377260_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them on each show, which is why the
     * inflated track info view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, forgets the item and removes the dialog so
                // it is created fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Pins the share action to the toolbar, and keeps the refresh item only for an expandable
     * playlist, starting its animation when a refresh was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference before the base teardown; the
     * binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * finishActivity is the return flag: true for items handled here, otherwise the base class
     * decides. Repeat items count as unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent = null;
        String text = null;
        boolean finishActivity = true;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now-playing text, adding the uri for link items; without a
            // service track it falls back to the local current row and then to the app name.
            case R.id.share:
                text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service text counts only when it is non-empty and not the no_track text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    finishActivity = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    finishActivity = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    finishActivity = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                finishActivity = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                finishActivity = false;
                break;
            default:
                finishActivity = false;
                break;
        }
        return (finishActivity || super.onOptionsItemSelected(menuItem));
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the background fetch for
     * pendingItem when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections below shows its heading, divider and text only when
                // its field is non-empty, so a dialog reused for another item hides sections left
                // from the previous one.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);

                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);

                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; trackInfoScrollY is 0 for fresh info and the saved
                                // offset after a restart.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Chooses the fetch by item kind: a live stream whose uri differs from lastHtml
                // gets a MetadataLoadTask, a live stream matching it is shown at once with empty
                // metadata, an asset is opened from the app's assets and read by AssetInfoTask,
                // and anything else goes to FileMetadataTask with its uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewStatus(item.uri)) {
                            pendingItem = item;
                            MetadataLoadTask fetchMetadata = new MetadataLoadTask(new Audio377260TrackLoadListener(this, item));
                            metadataTask = fetchMetadata;
                            fetchMetadata.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback infoListener = new Audio377260TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask fetchAssetInfo = new AssetInfoTask(infoListener);
                            metadataTask = fetchAssetInfo;
                            try {
                                String url = item.uri;
                                // Asset paths are relative to the playlist folder when it has one;
                                // for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                fetchAssetInfo.execute(getAssets().openFd(url));
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and an
                                // error runnable is posted to the main thread.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio377260ErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            FileMetadataTask fetchFileInfo = new FileMetadataTask(infoListener);
                            metadataTask = fetchFileInfo;
                            fetchFileInfo.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed on the next
                    // main-thread turn instead of staying up.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu submenu = null;
        MenuItem menuItem = null;

        if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null) {
            if ((submenu = menuItem.getSubMenu()) != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                if ((menuItem = submenu.findItem(itemId)) != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
            if ((submenu = menuItem.getSubMenu()) != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                if ((menuItem = submenu.findItem(itemId)) != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound groups used by setAsSoundWithPermission, and a grant runs
     * setAsSound for the stored row. The pending request is cleared on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the background, an expandable playlist follows the manager's status: EXPANDED
     * expands again, SAVED reloads the file with a 24-hour limit, and other statuses do nothing;
     * AdManager is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio377260_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch, title and refresh state that onCreate reads back; the description
     * scroll offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Stored only while a fetch is in progress; onCreate reads its presence as a fetch to
            // resume.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds the audio service with its START action unless a bind is
     * pending or done, binds the cache service, registers the receivers and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // The flag is set before binding so onStop releases a bind that has not connected yet.
            bindRequested = true;
            Intent intent = new Intent("com.zalvadex.koplopalapa.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The download cache serves the context menu's cache items.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvadex.koplopalapa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalvadex.koplopalapa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and forgets cached views; audioService itself is not cleared here, onDestroy
     * clears it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio377260_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are looked up again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored; any other position starts that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group is its action and its item id is the row position, the pair
     * onContextItemSelected reads back; the ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_ACTION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ACTION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts the cache sync once a start, when the screen has both its playlist and the cache
     * service: whichever of refreshPlaylistView and the cache connection finds both starts it.
     */
    private void startCacheSync() {
        if (cacheTask == null && playlist != null && audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Runs the cache sync off the main thread, reading the owner's playlist and services directly,
     * so owner has to be set before execute. The result tells whether any cache entry changed,
     * which triggers a list redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio377260 owner = null;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            /*
            Synchronize the downloaded status of the items in the playlist with what is in the media cache & update the status for that row in the list.
            */
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean isMediaCacheEnabled = CachePreferences.isEnabled();
                boolean autoDownloadTrack = CachePreferences.autoDownload();
                Playlist curPlaylist = null;
                boolean isSamePlaylist = false;

                // With the audio service known, the playing state is synced as well; without it
                // only the file checks run.
                if (owner.audioService != null) {
                    curPlaylist = owner.audioService.getPlaylist();
                    isSamePlaylist = owner.playlist.isSameAs(curPlaylist);
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem curItem = (isSamePlaylist)
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        boolean isCurItem = (item.matches(curItem));

                        if (owner.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                            boolean fileExists = false;

                            // An entry flagged external whose file is gone loses its flag. fileExists is
                            // false whenever the media cache is disabled, so turning the cache off
                            // clears every external flag here.
                            if (cacheItem.external) {
                                fileExists = (isMediaCacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                        .exists());
                                if (!fileExists) {
                                    owner.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is flagged external when its file exists and
                                // reset to NONE when it does not; either way the row counts as
                                // changed.
                                fileExists = (isMediaCacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                        .exists());

                                if (fileExists) {
                                    owner.audioCacheService.setItemFlag(itemUrl, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto download on, queued rows that are downloadable and not
                            // live start downloading.
                            if (autoDownloadTrack && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    owner.audioCacheService.downloadItem(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // Only the current item of the playing playlist can be playing
                                if (!isSamePlaylist || !isCurItem) {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If the item is the current item, we also need to set its status
                        if (isSamePlaylist && isCurItem) {
                            CacheItem.CacheState cacheState = null;

                            // Playing maps to STREAMING or PLAYING by isStreaming, and paused to
                            // PAUSED; any other service state leaves the cache entry as it is.
                            if (owner.audioService.isPlaying()) {
                                cacheState = (owner.audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else if (owner.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            owner.audioCacheService.setItemStatus(itemUrl, cacheState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run, with the same rules as
                    // above.
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;

                        if (owner.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                            boolean fileExists = false;

                            if (cacheItem.external) {
                                fileExists = (isMediaCacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                        .exists());

                                if (!fileExists) {
                                    owner.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = (isMediaCacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                        .exists());

                                if (fileExists) {
                                    owner.audioCacheService.setItemFlag(itemUrl, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Redraws the list only when the task finished uncancelled, something changed and the
            // list still exists.
            if (!isCancelled() && result && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts, ignoring them unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.zalvadex.koplopalapa.extra.STATE");
                intent.getIntExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
                // The state extra names a PlaybackState constant; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the time;
                    // Playing resyncs everything through updateSeekBar; Paused starts the blinking
                    // time; Stopped zeroes the time and blanks the title unless it already reads
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalvadex.koplopalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; with the service stopped, a title other than no_track
                // is blanked instead of replaced.
                String text = intent.getStringExtra("com.zalvadex.koplopalapa.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zalvadex.koplopalapa.broadcast.ERROR".equals(action)) {
                // An error message, when given, replaces the title text.
                String errorMsg = intent.getStringExtra("com.zalvadex.koplopalapa.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalvadex.koplopalapa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists that the manager hands over through its static slot after a load or
     * expansion, keeping the stored shuffle and repeat modes, and reconciles them with the
     * service's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service with the previous playlist:
                // a service holding no playlist or the previous one is pointed at the new instance
                // further down.
                boolean syncToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio377260_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    Playlist newPlaylist = playlist;

                    if (audioService != null && newPlaylist != null) {
                        Playlist curPlaylist = audioService.getPlaylist();
                        // The service keeps a different playlist untouched
                        boolean keepServicePlaylist = false;
                        if (curPlaylist != null) {
                            // When the service holds a different object that isSameAs the new
                            // playlist, the new one gets the service's current row: the stored
                            // index is kept if it still names the playing item, otherwise indexOf
                            // and then indexOfUri search for it. For example, if the service plays
                            // the item at index 3 of its copy and that item sits at 5 in the
                            // loaded list, the loaded list's current index becomes 5. A service
                            // playing an unrelated playlist is left alone.
                            if (!curPlaylist.isSameObject(playlist)) {
                                if (curPlaylist.isSameAs(newPlaylist)) {
                                    int curIndex = curPlaylist.getCurrentIndex();
                                    if (curIndex == -1
                                            || !AudioItem.areSame(curPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                                        AudioItem curItem = audioService.getCurrentItem();
                                        if (curItem != null) {
                                            // First look for the item itself, then for its url
                                            curIndex = newPlaylist.indexOf(curItem);
                                            if (curIndex == -1)
                                                curIndex = newPlaylist.indexOfUri(curItem.uri);
                                        }
                                        else {
                                            curIndex = -1;
                                        }
                                    }
                                    // Only a valid index is applied, so -1 leaves the new
                                    // playlist's own current index.
                                    if (newPlaylist.isValidIndex(curIndex))
                                        newPlaylist.setCurrentIndex(curIndex);
                                }
                                else {
                                    keepServicePlaylist = true;
                                }
                            }

                            if (!keepServicePlaylist) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }

                        if (!keepServicePlaylist) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.retryCount = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back right away, whereas expandPlaylist
                    // requests saving with SAVE_AFTER_EXPANDING.
                    savePlaylistState();

                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this playlist restarts the blinking time.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no playlist loaded, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            }
            else if ("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without the save, seek bar update or
                // blink; the refresh animation stops whether or not a playlist arrived.
                boolean syncToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio377260_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    Playlist newPlaylist = playlist;

                    if (audioService != null && newPlaylist != null) {
                        Playlist curPlaylist = audioService.getPlaylist();
                        // The service keeps a different playlist untouched
                        boolean keepServicePlaylist = false;
                        if (curPlaylist != null) {
                            if (!curPlaylist.isSameObject(playlist)) {
                                if (curPlaylist.isSameAs(newPlaylist)) {
                                    int curIndex = curPlaylist.getCurrentIndex();
                                    if (curIndex == -1
                                            || !AudioItem.areSame(curPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                                        AudioItem curItem = audioService.getCurrentItem();
                                        if (curItem != null) {
                                            // First look for the item itself, then for its url
                                            curIndex = newPlaylist.indexOf(curItem);
                                            if (curIndex == -1)
                                                curIndex = newPlaylist.indexOfUri(curItem.uri);
                                        }
                                        else {
                                            curIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(curIndex))
                                        newPlaylist.setCurrentIndex(curIndex);
                                }
                                else {
                                    keepServicePlaylist = true;
                                }
                            }

                            if (!keepServicePlaylist) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }

                        if (!keepServicePlaylist) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.retryCount = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING is
                    // acted on, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes the service instance from the binder, resyncs the controls, then reconciles playlists:
     * an empty service takes the local playlist, and a service already holding an equal playlist
     * lends its instance to the activity and adapter. Pending auto play runs here afterwards;
     * unlike refreshPlaylistView, this path plays without checking whether the service is stopped.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist curPlaylist = audioService.getPlaylist();
                    if (curPlaylist == null || curPlaylist.size() == 0) {
                        // If the service has an empty playlist, set it to our current playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                    }
                    else {
                        // If the service already holds this playlist, use its instance
                        if (playlist.isSameAs(curPlaylist)) {
                            playlist = curPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(curPlaylist);
                            }
                        }
                    }

                    if (autoPlayIndex >= 0) {
                        playTrackAt(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps pointing at the last instance.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache at "audio_cache.dat", merges in "Audio377260_cache.dat", then tries the
     * cache sync, which also waits for the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio377260_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the current time's visibility, which makes it blink while paused;
     * startTimeBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so it posts to the main looper;
     * showTrackInfo and the fetch error paths use it to handle dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes position and time once, and reposts itself one second later for as long as the
     * service is playing and the seek bar exists.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = 0;

                    if ((progress = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * An accentColor of -1 asks for the toolbar theme's text color, and if no toolbar theme
     * resolves the previous accent stays. iconColor starts as the accent and becomes the theme's
     * secondary text color when the theme exists; the controls, time views and indicators are then
     * tinted with these two colors.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        iconColor = this.accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResId), this.accentColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Reuses one Toast, so a new message changes the text of the same toast; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then offers to open the system write settings screen for this package;
     * its result comes back to onActivityResult as REQUEST_WRITE_SETTINGS, and declining clears
     * the request.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingType = soundType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalvadex.koplopalapa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Name of the playlist, and the resource arrays of files, titles, descriptions and track types
     * that it is built or expanded from.
     */
    private static final String PLAYLIST_NAME = "Audio377260/playlist_0";
    private static final int FILE_LIST_ID = R.array.Audio377260_track_files;
    private static final int TITLE_LIST_ID = R.array.Audio377260_track_titles;
    private static final int DESCRIPTION_LIST_ID = R.array.Audio377260_track_descriptions;
    private static final int TRACK_TYPES_LIST_ID = R.array.Audio377260_track_types;
    /**
     * Playlist file the manager loads and saves for this screen.
     */
    private static final String FILENAME = "Audio377260_playlist.json";

    /**
     * Preferences file holding the stored shuffle and repeat modes.
     */
    static final String SHARED_PREFS_NAME = "com.zalvadex.koplopalapa.AudioActivity";
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Request code for the system write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups; the sound groups double as permission request codes
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE_ACTION = 4;
    private static final int TRACK_INFO_ACTION = 6;
    private static final int ENQUEUE_AUDIO_ACTION = 11;
    private static final int DOWNLOAD_AUDIO_ACTION = 12;
    private static final int CANCEL_DOWNLOAD_ACTION = 13;
    private static final int PLAY_AUDIO_LIVE = 14;
    private static final int PLAY_AUDIO_ITEM = 15;
    private static final int PAUSE_ACTION = 16;
    private static final int STOP_ACTION = 17;
    private static final int RESET_ACTION = 18;
    private static final int CLEAR_CACHE_ACTION = 19;
}
