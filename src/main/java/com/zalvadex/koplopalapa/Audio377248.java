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
import android.content.res.AssetFileDescriptor;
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
import android.view.SubMenu;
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
 * The activity is its own click listener for the player bar buttons and its own row click and row
 * context listener for PlaylistAdapter, so each of those callbacks below routes events by view id
 * or menu group id rather than through separate listener objects.
 */
public class Audio377248 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener {

    /**
     * Context menu group ids: onContextItemSelected switches on the group id to pick the action,
     * while the menu item id carries the row position, so every group here must keep a distinct
     * value.
     */
    private static final int CONTEXT_SET_RINGTONE_GROUP_ID          = 1;
    private static final int CONTEXT_SET_NOTIFICATION_TONE_GROUP_ID = 2;
    private static final int CONTEXT_SET_ALARM_TONE_GROUP_ID        = 3;
    private static final int CONTEXT_SHARE_TRACK_GROUP_ID           = 4;
    private static final int CONTEXT_SHOW_TRACK_INFO_GROUP_ID       = 6;

    /**
     * Further group ids handled by onContextItemSelected for download, offline-cache and transport
     * actions on a row; as with the ids above, the item id of such a menu entry is the playlist
     * position it acts on.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_KEEP_OFFLINE_GROUP_ID      = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP_ID   = 13;
    private static final int CONTEXT_PLAY_TRACK_GROUP_ID        = 14;
    private static final int CONTEXT_BUFFER_TRACK_GROUP_ID      = 15;
    private static final int CONTEXT_PAUSE_TRACK_GROUP_ID       = 16;
    private static final int CONTEXT_STOP_TRACK_GROUP_ID        = 17;
    private static final int CONTEXT_REWIND_TRACK_GROUP_ID      = 18;
    private static final int CONTEXT_REMOVE_OFFLINE_GROUP_ID    = 19;

    /**
     * Request codes shared by ActivityCompat.requestPermissions, onRequestPermissionsResult and
     * pendingRequestCode; MANAGE_WRITE_SETTINGS_REQUEST is kept apart from 1 to 3 so
     * onActivityResult can tell a return from the system write-settings screen from the ringtone
     * codes.
     */
    private static final int SET_RINGTONE_REQUEST      = 1;
    private static final int SET_NOTIFICATION_REQUEST  = 2;
    private static final int SET_ALARM_REQUEST         = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * indeterminate progress dialog is shown first while metadata loads, and the track info dialog
     * replaces it once the data is ready.
     */
    static final int CONTEXT_TRACK_INFO_DIALOG     = 2;
    static final int CONTEXT_TRACK_PROGRESS_DIALOG = 3;

    /**
     * Bundle key under which statusText, the last title shown in the player bar, survives
     * recreation.
     */
    private static final String KEY_STATUS_TEXT    = "StatusText";

    private static boolean initialized = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    // Request code and track index of a ringtone request that is waiting for a permission
    private int pendingRequestCode = -1;
    /**
     * Both values are set together and reset together to -1 on every denial, cancel and completion
     * path; onActivityResult resumes a request only when neither is -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * pendingAutoPlay asks for track 0 to be played once both playlist and service are ready;
     * playlistExpandable records that the playlist comes from the playlist manager rather than
     * straight from resources, and it decides whether onStop saves and onRestart reloads.
     */
    private boolean pendingAutoPlay, playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Set only in onServiceConnected and cleared only in onDestroy; binding is asynchronous, so
     * nearly every use checks it for null, and it keeps its reference after onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects and cleared in onStop; while it is null, the cache actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private ActionController actionController;

    /**
     * Starts at -1 and is filled from AppInfo.getSourceId in onCreate; it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    private int themeColor = -1;

    /**
     * One Toast is created lazily and reused by showToast, so quick taps on the mode buttons
     * replace the text on screen instead of queuing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColors runs: accentColor tints the main controls and active mode
     * icons, indicatorColor tints inactive mode icons.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * These views are looked up lazily and cached; onStop clears seekBar and titleView, and
     * playTrack clears titleView, so the next setter looks them up again from the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound turns true when the connection reports in; bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop knows it must unbind either way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Menu switches checked both when building the row context menu and again when an entry is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    private boolean instanceRetained;
    private String statusText;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper navigator = new AndromoActivity.NavigationHelper();

    /**
     * needsRefresh decides whether the options menu keeps its refresh entry; startProgressPending
     * remembers that the refresh spinner was asked for before the menu item existed, and both are
     * carried across recreation in the bundle.
     */
    private boolean needsRefresh;
    private MenuItem mRefreshMenuItem;
    private boolean startProgressPending;

    /**
     * Compared against by hasNewError and carried across recreation in the bundle; volatile, so a
     * write made on any thread is seen by the UI thread that reads it.
     */
    volatile String lastErrorHtml;

    /**
     * Track info dialog state: the strings and scroll offset fill the dialog in onPrepareDialog
     * and are saved in the bundle, pendingItem is the track whose info is being fetched, and
     * infoTask is the running fetch, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    boolean showingTrackInfo;
    String trackTitleInfo, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingItem;
    MetadataTask infoTask;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text for a track. With a title, any of album, artist and year that are
     * non-empty are added in that order inside parentheses, so title Song, album A, artist B and
     * an empty year give Song (A, B), and artist B alone gives Song (B). A link item then gets a
     * space and its uri. Without a title the uri alone is used, and a null item yields an empty
     * description. The result is passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title is left as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                trackDescription = title;

                // The title is non-empty inside this branch, so the separator is always a single
                // space here.
                if (item.isLink()) {
                    // If there's a title, append a separator
                    String separator = "";
                    if (title.length() > 0) {
                        separator = " ";
                    }

                    trackDescription = title + separator + item.uri;
                }
            }
            else {
                // No title: fall back to the raw uri; with neither title nor uri the description
                // stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only from API 23
     * does Settings.System.canWrite need asking.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no phone radio, so it cannot use a
     * ringtone; when the telephony manager is unavailable the method assumes telephony is present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * The ringtone service needs shared external storage, so a ringtone request is refused with a
     * toast unless its state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of the ringtone chain, reached once write-settings access is available. Without
     * the storage permission it either shows the rationale dialog first or asks at once, and the
     * answer arrives in onRequestPermissionsResult under the same request code. With the
     * permission already granted it maps the code to a RingtoneManager type, sets the sound
     * immediately and clears the pending request.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        // Remember the request so that it can be completed after the permission is granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request is made from a dialog callback that runs later,
                                    // so it uses the stored pendingRequestCode as its request
                                    // code.
                                    ActivityCompat.requestPermissions(
                                        Audio377248.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                // Cancel and any other button both drop the remembered request,
                                // just as the cancel listener below does when the dialog is
                                // dismissed with Back.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;

                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;

                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(
                    Audio377248.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Maps each request code to its RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request below.
            int ringtoneType;
            switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(trackIndex, ringtoneType);
                break;
            case SET_NOTIFICATION_REQUEST:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(trackIndex, ringtoneType);
                break;
            case SET_ALARM_REQUEST:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsRingtone(trackIndex, ringtoneType);
                break;
            default:
                break;
            }

            // Cleared here because the request was completed synchronously, with no permission
            // result left to wait for.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and a plain ringtone is not asked for on a device
     * without telephony, showing a long toast and returning at the first failure. When all pass it
     * hands the item, the playlist folder and the ringtone type to SetRingtoneService, whose
     * RINGTONE_SET or ERROR broadcast reaches ringtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are still allowed on such devices.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into the localized name used in the error toasts; any type
     * other than the three handled throws IllegalArgumentException, and every call in this class
     * passes one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAgeMs;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAgeMs) {
        Intent loadIntent = new Intent(
            "com.zalvadex.koplopalapa.Audio377248.PlaylistManager.action.LOAD",
            null, this, Audio377248_PlaylistManager.class);
        loadIntent.putExtra(
            "com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME",
            "Audio377248_playlist.json");
        loadIntent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }
    
    // region onCreateItemContextMenu()

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(CONTEXT_SHOW_TRACK_INFO_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    contextMenu.add(CONTEXT_SET_RINGTONE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(CONTEXT_SET_NOTIFICATION_TONE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(CONTEXT_SET_ALARM_TONE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    contextMenu.add(CONTEXT_SHARE_TRACK_GROUP_ID, position, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }
    // endregion onCreateItemContextMenu()

    // region onItemClick()
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored so no play intent is
        // sent for a missing row.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
    // endregion onItemClick()

    private boolean hasNewError(String url) {
        String badHtml = url;
        return badHtml != null && !badHtml.equals(lastErrorHtml);
    }

    /**
     * Resolves the cache's stored file name through cacheService.getItemPath and tests whether
     * that file exists on disk; it returns false when the cache service is unbound or the name is
     * null or empty, and it runs on CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
            && new File(cacheService.getItemPath(filePath)).exists();
    }

    /**
     * First step of the ringtone chain on devices that require write-settings access. OK opens the
     * system write-settings screen for this app's package, and the return lands in
     * onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST, which resumes the remembered request
     * if access is now granted; cancel, any other button or dismissal drops it.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        // Remember the request so that it can be completed after the settings screen returns
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.zalvadex.koplopalapa");
                        writeSettingsIntent.setData(uri);
                        startActivityForResult(writeSettingsIntent, MANAGE_WRITE_SETTINGS_REQUEST);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, so callers switch on which to tell OK from Cancel;
     * dismissing the dialog with Back or a touch outside goes to the separate cancel listener
     * instead.
     */
    private void showPermissionDialog(
            String messageText,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the single shared toast gets new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // region Shuffle and repeat modes

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity getPreferences file that restoreListScroll and saveListState use for the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalvadex.koplopalapa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored; a stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are consulted
     * only when the preference file cannot be obtained.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            // Shared preferences are unavailable; use the mode
            // from the playlist or audioService
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the screen's playlist, shuffling it when SHUFFLE is chosen, then to the
     * service's playlist, then updates the indicator, stores the mode and shows the optional
     * message. Storing it matters because getShuffleMode reads the preference first, so without
     * this write the next toggle would see the old mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's copy is reshuffled only when there is no screen playlist or
            // hasSameOrder reports that its order differs from the screen playlist just shuffled,
            // so one shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears
                // and before any later read of the preference.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with indicatorColor, SHUFFLE keeps the icon
     * and tints it with accentColor, and any other value resets the icon with the inactive tint
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = indicatorColor;
                break;
            case SHUFFLE:
                shuffleColor = accentColor;
                break;
            default:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; as with shuffle, an unknown stored name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same fallback order as getShuffleMode: preference first, then playlist, service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            // Shared preferences are unavailable; use the mode
            // from the playlist or audioService
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode call instead of a
     * field write on its playlist; the screen's playlist, the indicator and the preference follow,
     * so the next tap on the repeat button cycles from the mode stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
     * accentColor, and ALL_TRACKS the plain repeat icon, whose final tint is accentColor in SRC_IN
     * mode; other values reset it to the inactive look and return.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int repeatColor;
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = indicatorColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = accentColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatColor = accentColor;
                break;
            default:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both mode icons from the stored modes; it runs after the service connects and after
     * each playlist load or expansion.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // endregion Shuffle and repeat modes

    // region onRequestPermissionsResult()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant completes the remembered ringtone request using pendingTrackIndex; grantResults
        // may be empty when the permission prompt was interrupted, which counts as a denial.
        // Unknown codes go to the superclass, and the pending request is cleared whatever the
        // outcome.
        switch (requestCode) {
        case SET_RINGTONE_REQUEST:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }

            break;
        case SET_NOTIFICATION_REQUEST:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }

            break;
        case SET_ALARM_REQUEST:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    // endregion onRequestPermissionsResult()

    // region onContextItemSelected()
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means the entry
        // carries no position and is left to the superclass. Every group handled below returns
        // true even when its conditions stop it from doing anything.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case CONTEXT_SHOW_TRACK_INFO_GROUP_ID:
                // Only remembers the item and opens the progress dialog; onPrepareDialog then
                // starts the metadata fetch for pendingItem.
                if (playlist != null) {
                    AudioItem context = playlist.getItem(itemId);
                    if (context != null) {
                        pendingItem = context;
                        showDialog(CONTEXT_TRACK_PROGRESS_DIALOG);
                    }
                }
                break;

            case CONTEXT_SET_RINGTONE_GROUP_ID:
                // Write-settings access is ensured first and the storage permission second, so a
                // ringtone request may pass through the settings screen and then the permission
                // prompt before setAsRingtone runs.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_RINGTONE_REQUEST, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(SET_RINGTONE_REQUEST, itemId);
                    }
                }

                break;

            case CONTEXT_SET_NOTIFICATION_TONE_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_NOTIFICATION_REQUEST, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(SET_NOTIFICATION_REQUEST, itemId);
                    }
                }

                break;

            case CONTEXT_SET_ALARM_TONE_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_ALARM_REQUEST, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(SET_ALARM_REQUEST, itemId);
                    }
                }

                break;

            case CONTEXT_SHARE_TRACK_GROUP_ID:
                // Shares describeTrack's text through an ACTION_SEND chooser, falling back to the
                // listening_to text with the app name; a missing item or playlist shows a toast
                // and no share intent is started.
                if (shareContextEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem context = playlist.getItem(itemId);
                        if (context != null) {
                            String shareText = describeTrack(context);

                            if (shareText.length() == 0) {
                                shareText = getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Downloads the track and plays it once the download completes. The PLAY intent for
            // AudioService, carrying the index, playlist id, manager prefix, optional title and a
            // PendingIntent that reloads the playlist file, is wrapped in a service PendingIntent
            // and handed to the cache with autoplay set. Both PendingIntents take fresh
            // IdGenerator request codes, because PendingIntents that differ only in extras would
            // otherwise match an earlier one and reuse its extras.
            case CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem context = playlist.getItem(itemId);
                    if (context != null && context.isDownloadable() && !context.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = context.title;

                        Intent playIntent = new Intent(
                            "com.zalvadex.koplopalapa.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.zalvadex.koplopalapa.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio377248_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalvadex.koplopalapa.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio377248_PlaylistManager.createLoadIntent(
                            this, "Audio377248_playlist.json");
                        playIntent.putExtra(
                            "com.zalvadex.koplopalapa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent notificationIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);
                        if (notificationIntent != null) {
                            // A bound cache service is called directly; otherwise the same uri,
                            // autoplay flag and PendingIntent travel in a DOWNLOAD intent that
                            // starts the cache service.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(
                                        context.uri, false, true, notificationIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", context.uri);
                                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case CONTEXT_KEEP_OFFLINE_GROUP_ID:
                // Downloads for offline use without autoplay, directly when the cache is bound and
                // through a DOWNLOAD intent otherwise; live or non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem context = playlist.getItem(itemId);
                    if (context != null && context.isDownloadable() && !context.type.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                "com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", context.uri);
                            intent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadItem(context.uri);
                        }
                    }
                }

                break;

            case CONTEXT_CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling needs the bound cache service, since no intent fallback is sent for
                // it.
                if (playlist != null && cacheService != null) {
                    AudioItem context = playlist.getItem(itemId);
                    if (context != null) {
                        cacheService.cancelDownload(context.uri);
                    }
                }

                break;

            // Play and buffer entries share playTrack, which sets the current index, hands the
            // playlist to the service and sends PLAY.
            case CONTEXT_PLAY_TRACK_GROUP_ID:
            case CONTEXT_BUFFER_TRACK_GROUP_ID:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case CONTEXT_PAUSE_TRACK_GROUP_ID:
                // Pause and stop act only when the service is playing this same playlist and the
                // row is its current track; otherwise they would pause or stop some other track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case CONTEXT_STOP_TRACK_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case CONTEXT_REWIND_TRACK_GROUP_ID:
                // When the row is the service's current track the player seeks to 0 and the cache
                // value for its uri is reset to 0; for any other row only that cache value is
                // reset, which needs the cache service. The list is redrawn only when one of these
                // happened.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case CONTEXT_REMOVE_OFFLINE_GROUP_ID:
                // Deletes the offline copy, directly through a bound cache service or through a
                // DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem context = playlist.getItem(itemId);
                    if (context != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                "com.zalvadex.koplopalapa.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", context.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(context.uri);
                        }
                    }
                }

                break;
            default:
                // Unknown groups with a valid item id are left to the superclass.
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Marks the row current in the screen's playlist, reads the item through the adapter and, when
     * both the item and a service reference exist, hands the service the playlist and sends PLAY
     * for that index. audioService survives onStop's unbind, so a play from that state rebinds
     * with the same intent and leaves the UI update to onServiceConnected; a bound service gets
     * updatePlaybackUi at once.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(itemId);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // retryCount 0 and autoStart false are set before every explicit PLAY intent in this
            // class, so the service plays only the index sent in the intent.
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", itemId);
            startService(playIntent);

            // Forces updatePlaybackUi to take the service's now-playing text and setTrackTitle to
            // look the view up again, instead of keeping the previous track's title.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // endregion onContextItemSelected()

    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.isSameObject(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // region savePlaylist()
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.zalvadex.koplopalapa.Audio377248.PlaylistManager.action.SAVE",
            null, this, Audio377248_PlaylistManager.class);
        saveIntent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", "Audio377248_playlist.json");
        Audio377248_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    // endregion savePlaylist()

    // region restoreListScroll()
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    // endregion restoreListScroll()

    // region saveListState()
    private void saveListState() {
        // Save the zero-based index of the first completely visible item in the list
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstIndex != RecyclerView.NO_POSITION ? firstIndex : 0);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    // endregion saveListState()

    // region expandPlaylist()
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.zalvadex.koplopalapa.Audio377248.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio377248_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.url = "Audio377248/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio377248_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
            "com.zalvadex.koplopalapa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio377248_track_files);
        expandIntent.putExtra(
            "com.zalvadex.koplopalapa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio377248_track_titles);
        expandIntent.putExtra(
            "com.zalvadex.koplopalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio377248_track_descriptions);
        expandIntent.putExtra(
            "com.zalvadex.koplopalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio377248_track_types);
        expandIntent.putExtra(
            "com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME",
            "Audio377248_playlist.json");
        expandIntent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }
    // endregion expandPlaylist()

    // region refreshPlaylistView()
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio377248));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    // Nothing was requested, so the early return leaves pendingAutoPlay as it is.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }
    // endregion refreshPlaylistView()

    // region startService() and helper functions
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the service's playlist isSameAs the screen's; it says nothing about whether audio
     * is sounding, so a paused or stopped service on this playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist playlistPlayed = audioService.getPlaylist();
            if (playlist.isSameAs(playlistPlayed)) {
                isPlayingThisPlaylist = true;
            }
        }
        return isPlayingThisPlaylist;
    }

    /**
     * statusText is stored even when no title view is found, so the text still reaches the saved
     * instance state and the Stopped and text-changed checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the player bar from the service. When the service has this playlist, the seek bar is
     * enabled and set to the duration and position, the title is taken from the service if nothing
     * useful is shown yet, the one-second updater starts only while playing, and a listener
     * forwards user drags. Otherwise the bar is disabled, the times read 0:00, the title becomes
     * no_track, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && this.isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Check if statusText has never been set or has been reset
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String displayText = audioService.getNowPlayingText();
                    setTrackTitle(displayText);
                }

                int position = audioService.getCurrentPosition();
                String timeString;
                // The service reports -1 when it has no position, which is shown as progress 0 and
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A fresh listener is installed on each redraw; it captures nothing but the activity,
            // so the replacements keep the same behaviour.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser separates user drags from the setProgress calls made by the updater
                    // and broadcasts; the service is sought only while it holds this playlist, but
                    // the time label follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (Audio377248.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            Audio377248.this.setCurrentTime(timeString);
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Playlist playing is not displayed: disable the seekbar,
        // set the seek position, and show the correct button(s)
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        String timeString = "0:00";
        setCurrentTime(timeString);
        setTotalTime(timeString);
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /* Progress updater */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeString = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                }
                Audio377248.this.setCurrentTime(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // endregion startService() and helper functions

    // region updatePlayPauseButtons()

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when isPlaying is true and the service holds this playlist; in every
        // other case Play shows, so exactly one of the two buttons is visible when both exist.
        boolean playThisPlaylist = false;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            playThisPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (playThisPlaylist) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // endregion updatePlayPauseButtons()

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no toolbar swatch was found, so the control bar keeps its background
        // and only the text colors are reapplied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout audioControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControlLayout != null) {
                audioControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Last swatch color, also used as the player bar background.
     */
    private int toolbarColor;

    /**
     * Works out accentColor from the given text color or, for -1, from the toolbar theme's text
     * color; with neither, accentColor keeps its previous value. indicatorColor becomes the
     * theme's secondary text color based on that accent, or the accent itself without a toolbar
     * theme. The controls and labels are then tinted, the mode icons with the inactive color,
     * until updateModeIndicators retints the active ones.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }
        indicatorColor = accentColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.obtainTheme(this, toolbarThemeRes), accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Each BlinkTimer tick toggles the current-time label between visible and invisible; blinking
     * starts when playback of this playlist is paused, and stopBlinking leaves the label visible.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread even when a metadata callback arrives on a worker thread.
     */
    private final Handler uiHandler = new Handler();

    // region Service Connections
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio377248_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing actionController here has no bearing on cacheService, which keeps its
            // reference until onStop.
            cacheBound = false;
            actionController = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Connection order: keep the service, redraw the player bar and blink if this playlist is
        // paused, reconcile the playlists, then run any pending autoplay and redraw the mode
        // icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs a loaded playlist; if the playlist is still loading, autoplay
            // stays pending for refreshPlaylistView to pick up.
            if (playlist != null && audioService != null) {
                // See if the current playlist is being handled by the AudioService
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // A service that already holds a different non-empty playlist is left alone,
                    // so connecting never interrupts another screen's playback.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // AudioService already has this playlist loaded: use its instance,
                        // but don't start playback
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // AudioService has no playlist: set it to the current one,
                    // but don't start playback
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    // endregion Service Connections

    // region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!Audio377248.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.zalvadex.koplopalapa.extra.STATE");
                intent.getIntExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing counts as playing for the buttons, so Pause appears while the track
                // buffers, and the position restarts at 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    Audio377248.this.setCurrentTime("0:00");
                    break;
                // The title is blanked, except when it already reads no_track, so that text is
                // kept.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        Audio377248.this.setTrackTitle("");
                    }
                    break;
                // A full redraw picks up the new duration and restarts the one-second updater,
                // which stops when playback is not playing.
                case Playing:
                    Audio377248.this.updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows Play and blinks the current time until another state arrives.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so the rows' playback indicators follow the
                // service.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Seek positions from the service move the bar and the time label without waiting
                // for the updater's next tick.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalvadex.koplopalapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio377248.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String displayText = intent.getStringExtra("com.zalvadex.koplopalapa.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track; while the service is stopped, new text
                // becomes an empty title, unless no_track is already showing.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                }
                Audio377248.this.setTrackTitle(displayText);
            }
            else if (!"com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.zalvadex.koplopalapa.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.zalvadex.koplopalapa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio377248.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    // endregion AudioServiceReceiver

    // region SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.zalvadex.koplopalapa.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
    // endregion SetRingtoneReceiver

    // region AudioCacheReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // endregion AudioCacheReceiver

    // region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it must compare the
                // service's playlist with the old one; a service with no playlist also switches.
                final boolean switchPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Audio377248.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio377248.this.getShuffleMode();
                Playlist newPlaylist = Audio377248_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The stored modes win over whatever the loaded file carried, so the user's
                    // last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && Audio377248.this.isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but the manager already saved the result through
                // SAVE_AFTER_EXPANDING, so no save is sent, and the spinner is hidden even when
                // the expansion produced no playlist.
                final boolean switchPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Audio377248.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio377248.this.getShuffleMode();
                Playlist newPlaylist = Audio377248_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText holds the manager's status name and is not the field of
                // the same name; only ERROR_EXPANDING acts, by hiding the spinner.
                String statusText = intent.getStringExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }
    // endregion PlaylistManagerReceiver

    // region onCreate()
    @Override
    public void onCreate(Bundle state) {
        // Set-up order: controls and buttons, the list, state from the bundle, autoplay from the
        // intent, then the playlist source, volume stream, ad banner and theme colors.
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377248_activity_title);

        // The player bar is inflated from a ViewStub; with NO_ID as inflated id, the inflated
        // layout keeps whatever id its own root declares.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getSourceId(this);
        }

        // Restore persistent state
        boolean showTrackInfo = false;
        // A saved pendingItem means a track-info fetch was in progress, which counts as showing
        // track info for the cache age chosen below.
        if (state != null) {
            showTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastErrorHtml = state.getString("LastBad7Html");

            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackTitleInfo = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = state.getBoolean("StartProgressWhenActionReady");
            needsRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra makes the screen start that track once playlist and service
            // are both ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is requested from its
        // saved file and arrives later through PlaylistManagerReceiver, while any other is built
        // synchronously from the resource arrays and shown at once. When it is busy, the pending
        // broadcast will deliver the playlist; the flags are recomputed only without a bundle, and
        // the spinner shows if an expansion is running.
        if (!Audio377248_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio377248_track_types, R.array.Audio377248_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                boolean useCachedPlaylist = false;
                if (!showingTrackInfo && !showTrackInfo) {
                    useCachedPlaylist = true;
                }
                // 86400000 ms is 24 hours; a screen restoring a track info dialog passes 0
                // instead.
                long maxAgeMs = 86400000L;
                if (!useCachedPlaylist) {
                    maxAgeMs = 0L;
                }
                this.loadPlaylistFromCache(maxAgeMs);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.url = "Audio377248/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio377248_track_files,
                    R.array.Audio377248_track_titles,
                    R.array.Audio377248_track_descriptions,
                    R.array.Audio377248_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (state == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio377248_track_types,
                    R.array.Audio377248_track_files);
            }
            if (Audio377248_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }
    // endregion onCreate()

    // region onCreateDialog(int id)
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
        case CONTEXT_TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
        case CONTEXT_TRACK_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        Audio377248.this.removeDialog(CONTEXT_TRACK_PROGRESS_DIALOG);
                    }
                }
            });

            break;
        default:
            dialog = super.onCreateDialog(id);

            break;
        }

        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case CONTEXT_TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                boolean visible = false;
                
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackTitleInfo != null && trackTitleInfo.length() > 0) {
                        titleView.setText(trackTitleInfo);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The same show-or-hide pattern repeats below for album, year, trackShoutcast and
                // description.
                int divisorVisibility = View.VISIBLE;
                visible = !(trackArtist == null || trackArtist.length() == 0);
                if (!visible) {
                    divisorVisibility = View.GONE;
                }
                View divisorHeading = trackInfoView.findViewById(R.id.artist_heading);
                View divisorLine = trackInfoView.findViewById(R.id.artist_line);
                if (divisorHeading != null) {
                    divisorHeading.setVisibility(divisorVisibility);
                }
                if (divisorLine != null) {
                    divisorLine.setVisibility(divisorVisibility);
                }
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (artistView != null) {
                    if (visible) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                    else {
                        artistView.setVisibility(View.GONE);
                    }
                }
                
                divisorVisibility = View.VISIBLE;
                visible = !(trackAlbum == null || trackAlbum.length() == 0);
                if (!visible) {
                    divisorVisibility = View.GONE;
                }
                divisorHeading = trackInfoView.findViewById(R.id.album_heading);
                divisorLine = trackInfoView.findViewById(R.id.album_line);
                if (divisorHeading != null) {
                    divisorHeading.setVisibility(divisorVisibility);
                }
                if (divisorLine != null) {
                    divisorLine.setVisibility(divisorVisibility);
                }
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (albumView != null) {
                    if (visible) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                    else {
                        albumView.setVisibility(View.GONE);
                    }
                }
                
                divisorVisibility = View.VISIBLE;
                visible = !(trackYear == null || trackYear.length() == 0);
                if (!visible) {
                    divisorVisibility = View.GONE;
                }
                divisorHeading = trackInfoView.findViewById(R.id.year_heading);
                divisorLine = trackInfoView.findViewById(R.id.year_line);
                if (divisorHeading != null) {
                    divisorHeading.setVisibility(divisorVisibility);
                }
                if (divisorLine != null) {
                    divisorLine.setVisibility(divisorVisibility);
                }
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (yearView != null) {
                    if (visible) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                    else {
                        yearView.setVisibility(View.GONE);
                    }
                }

                divisorVisibility = View.VISIBLE;
                visible = !(trackShoutcast == null || trackShoutcast.length() == 0);
                if (!visible) {
                    divisorVisibility = View.GONE;
                }
                divisorHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divisorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                if (divisorHeading != null) {
                    divisorHeading.setVisibility(divisorVisibility);
                }
                if (divisorLine != null) {
                    divisorLine.setVisibility(divisorVisibility);
                }
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (shoutcastView != null) {
                    if (visible) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    else {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                divisorVisibility = View.VISIBLE;
                visible = !(trackDescription == null || trackDescription.length() == 0);
                if (!visible) {
                    divisorVisibility = View.GONE;
                }
                divisorHeading = trackInfoView.findViewById(R.id.description_heading);
                divisorLine = trackInfoView.findViewById(R.id.description_line);
                if (divisorHeading != null) {
                    divisorHeading.setVisibility(divisorVisibility);
                }
                if (divisorLine != null) {
                    divisorLine.setVisibility(divisorVisibility);
                }
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (visible) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            
            break;
        case CONTEXT_TRACK_PROGRESS_DIALOG:
            // Live streams load stream metadata through MetadataLoadTask only when hasNewError
            // allows it, and otherwise show empty metadata at once. Other tracks read tag info
            // from a bundled asset through AssetInfoTask or from a uri through FileMetadataTask. A
            // null pendingItem just removes the dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewError(item.uri)) {
                        pendingItem = item;

                        MetadataLoadTask loadTask = new MetadataLoadTask(new Audio377248TrackLoadListener(this, item));
                        infoTask = loadTask;
                        loadTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    // The callback may run off the UI thread, so it clears the task state and
                    // posts the dialog switch to uiHandler; artist, album and year fall back to
                    // empty strings, and trackShoutcast stays empty for non-live tracks.
                    final TrackInfoCallback infoListener =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(CONTEXT_TRACK_PROGRESS_DIALOG);

                                            trackTitleInfo = (item.title != null ? item.title : "");
                                            trackArtist = (result != null && result.artist != null ? result.artist : "");
                                            trackAlbum = (result != null && result.album != null ? result.album : "");
                                            trackYear = (result != null && result.year != null ? result.year : "");
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(CONTEXT_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Build the asset path from the playlist folder and the track uri
                            String folder = (playlist != null ? playlist.folder : null);
                            // Folder music with uri a.mp3 gives music/a.mp3; an empty or missing
                            // folder leaves the uri as the asset path.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(path);

                            assetTask.execute(descriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio377248ErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(infoListener);
                        infoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else {
                // Removal is posted rather than done inside onPrepareDialog, which is still
                // preparing that same dialog.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio377248.this.removeDialog(CONTEXT_TRACK_PROGRESS_DIALOG);
                        }
                    });
                }
            }
            
            break;
        default:
            break;
        }
    }
    
    // endregion onPrepareDialog(int id, Dialog dialog)

    // region showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio377248.this.removeDialog(CONTEXT_TRACK_PROGRESS_DIALOG);

                    String trackInfo = "";
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String CRLF = System.getProperty("line.separator");

                        String description = metadata.getNowPlaying();
                        if (description.length() > 0) {
                            trackTitleInfo = item.title + CRLF + CRLF + metadata.getNowPlaying();
                        }
                        else {
                            trackTitleInfo = item.title;
                        }

                        trackInfo = getString(
                            (metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                +
                            CRLF +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + CRLF +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + CRLF +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + CRLF +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackTitleInfo = item.title;
                    }
                    
                    trackShoutcast = trackInfo;
                    
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CONTEXT_TRACK_INFO_DIALOG);

                    hasNewError(item.uri);
                }
            });
        }
    }
    // endregion showTrackInfo(final AudioItem item, final StreamMetadata metadata)

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the service this playlist and plays the playlist's current index, or
            // index 0 when no playlist exists; without a service reference the tap is ignored.
            if (viewId == R.id.play) {
                // Ignore the Play button if the AudioService reference is null
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Use the playlist's current index, which may not be the auto-play index
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to it;
                // otherwise only the screen's current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and setShuffleMode stores the choice and
                // shows the message.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListScroll returns to it after a
        // restart or a playlist reload.
        saveListState();

        instanceRetained = false;
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its callback does not open a dialog for a destroyed
        // activity; the service was already unbound in onStop, so only the reference is dropped
        // here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    // region onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // The share entry is forced into the toolbar with its icon, or removed when sharing is
        // switched off.
        if (shareOptionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for an expandable playlist; a spinner asked for before
        // the menu existed is shown now.
        if (needsRefresh) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shows the progress spinner on the refresh entry; when the menu item is not known yet,
     * startProgressPending records the request for onCreateOptionsMenu to carry out.
     */
    private void showRefreshAction() {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(R.layout.refresh_progress);
        }

        startProgressPending = (mRefreshMenuItem == null);
    }

    /**
     * Removes the spinner and drops any pending request for it.
     */
    private void hideRefreshAction() {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(null);
        }

        startProgressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item =  menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int index = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(index);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item =  menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int index = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    index = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    index = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = subMenu.findItem(index);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    // endregion onCreateOptionsMenu()


    // region onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true; the others, including the two shuffle items, which
        // still change the mode, are also passed to the superclass.
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            // Refresh saves the scroll position first so it survives the rebuilt playlist, then
            // expands from the resource arrays.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (itemId == R.id.repeat_mode_all) {
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.share) {
            String share = "";
            // Sharing prefers the service's now-playing text, adding the uri for link items, then
            // the current track of this playlist, and finally the listening_to text with the app
            // name.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    share = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isLink()) {
                    if (share.length() > 0) {
                        share += " ";
                    }
                    share += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                share = describeTrack(playlist.getCurrentItem());
            }

            if (share.length() == 0) {
                share = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(shareIntent);

            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: the remembered ringtone request moves on to the
        // storage permission step if access is now granted, and is dropped if not.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // endregion onOptionsItemSelected()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleIt = false;
        
        return handleIt;
    }
    
    /**
     * Binds the audio service with a START intent and the cache service, and registers the three
     * local receivers, each guarded so that repeated starts do not bind or register twice.
     * updatePlaybackUi runs at once, showing the no-track state until the service connects and
     * redraws.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service if it hasn't already been bound
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent(
                "com.zalvadex.koplopalapa.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The download cache serves the context menu's cache items.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter apiFilter = new IntentFilter("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED");
            apiFilter.addAction("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            apiFilter.addAction("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED");
            apiFilter.addAction("com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED");
            apiFilter.addAction("com.zalvadex.koplopalapa.broadcast.ERROR");
            apiFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, apiFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter apiFilter = new IntentFilter("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET");
            apiFilter.addAction("com.zalvadex.koplopalapa.SetRingtoneService.ERROR");
            apiFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, apiFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter apiFilter = new IntentFilter("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            apiFilter.addAction("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            apiFilter.addAction("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            apiFilter.addAction("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            apiFilter.addAction("com.zalvadex.koplopalapa.Audio377248.PlaylistManager.broadcast.ERROR");
            apiFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, apiFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving.
        if (playlistExpandable && !Audio377248_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // Cancelling and dropping the sync task lets startCacheSync run a fresh one after the next
        // start.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested covers a binding still pending, which must also be undone here, and
        // resetting both flags lets onStart bind again.
        if (serviceBound || bindRequested) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Receivers are removed while stopped, so broadcasts sent meanwhile are missed; onStart's
        // updatePlaybackUi redraws from the service instead.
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save persistent state
        super.onSaveInstanceState(outState);

        // The scroll offset is read from the live dialog so the restored dialog opens at the same
        // place; pendingItem is saved so a fetch that was running counts as showing info in
        // onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist",trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Save non-persistent state
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The running sync task, or null; onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;

    /**
     * Starts the cache sync once a start, when the screen has both its playlist and the cache
     * service: whichever of refreshPlaylistView and the cache connection finds both starts it.
     */
    private void startCacheSync() {
        if (syncTask == null && playlist != null && cacheService != null) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Reconciles each playlist entry's cache record in the background. Entries marked external
     * lose their keep-offline flag when caching is off or the file is gone, and DOWNLOADED entries
     * gain the flag when the file exists or fall back to NONE. With a service, queued entries
     * download when auto-download is on, playing or streaming entries that are not the current
     * track become STOPPED, and the current track takes the service's state. changed tells
     * onPostExecute to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio377248 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isEnabled();
                boolean autoDownload = CachePreferences.autoDownload();
                if (activity.audioService != null) {
                    // Off this playlist, isCurrentItem compares each item with an empty item
                    // instead of the service's current one.
                    boolean playThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem audioItem = playThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(audioItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.external) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The file doesn't exist--clear its "keep offline" flag
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The file exists--set its "keep offline" flag
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // A downloaded entry counts as changed whether its flag was
                                    // set or its state reset.
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // The state is read again after the updates above, so an entry
                                // just reset to NONE is neither downloaded nor stopped here.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused, its cache
                            // state is left as it is.
                            if (playThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, so playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.external) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The file doesn't exist--clear its "keep offline" flag
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The file exists--set its "keep offline" flag
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread with the boolean from doInBackground; a cancelled run or no
            // change leaves the list alone.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is reloaded after a restart: EXPANDED status re-expands it from
        // resources, while SAVED reloads the saved file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio377248_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFromCache(86400000L);
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again when the superclass reports the delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
