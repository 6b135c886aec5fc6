/*
 * Runs a music-player screen that lists one playlist's tracks, plays them through a bound
 * AudioService and manages downloads through a bound AudioCacheService. Each row has context
 * actions: set it as ringtone, notification or alarm sound, share it, or show its metadata. The
 * playlist is either built at once from resource arrays in onCreate or, when expandable, loaded or
 * expanded by Audio622061_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. Playback news flows the other way: the player broadcasts state,
 * position and now-playing text to AudioServiceReceiver, which updates the seek bar, time labels
 * and play/pause buttons only while the player is on this screen's list. The playlist, both
 * service references and the stored modes are shared state that refreshAdapter, both service
 * connections and the receivers check for null, because services, broadcasts and the playlist can
 * become ready in any order between onStart and onStop.
 */
package com.mivorio.dev731714.app805204;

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
 * Acts as the adapter's row-click listener and context-menu builder, and handles the control
 * tray's button clicks in onClick.
 */
public class Audio622061 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the three set-as actions. They also serve as the runtime-permission
     * request codes, so onRequestPermissionsResult can tell which sound type to apply once storage
     * access is granted.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    /**
     * Managed-dialog ids. They share numbers with the SET_AS_* codes, but showDialog and
     * onCreateDialog use a namespace of their own, so the overlap never collides.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending set-as action.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    private static boolean debug = true;

    /**
     * Each switch gates both adding its context-menu entry and acting on it in
     * onContextItemSelected; shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Track-info dialog content, filled by fillTrackInfo and saved and restored across recreation
     * so the dialog can be rebuilt with the same text; trackInfoScrollY is the description's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int fallbackTitleId = -1;

    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * decides whether onStop saves the list and whether onRestart reloads it, and it survives
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Track whose info lookup is under way: set by the context-menu choice and cleared by
     * showTrackInfo, a failed asset open, a cancel or onDestroy.
     */
    AudioItem pendingTrack;

    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, -1 for none. It is used
     * once, by refreshAdapter or onServiceConnected, whichever first finds both a playlist and a
     * player.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores the first fully visible row in this activity's own preferences (getPreferences, a
     * file apart from getAppPrefs), together with the player state and current index when a
     * playlist exists.
     */
    private void saveListPosition() {
        if(null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example one row taller than the list; 0 is stored then, so a restore scrolls to
            // the top.
            if(-1 == listIndex) {
                listIndex = 0;
            }

            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if(null != appPrefs) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if(null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is on disk before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list back to the saved row, or row 0 when none was saved; refreshAdapter calls
     * this each time a playlist is bound to the adapter.
     */
    private void restoreListPosition() {
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if(null != appPrefs) {
            int listIndex = appPrefs.getInt("listIndex", 0);

            if(null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or missing storage returns false, which
     * setTrackAsSound reports as having no external storage.
     */
    private static boolean isStorageMounted() {
        final boolean mounted;
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            mounted = true;
        } else {
            mounted = false;
        }
        return mounted;
    }

    private boolean hasTelephony() {
        final boolean telephony;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device reporting
        // PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is taken to lack it. A false result hides
        // the ringtone entry and refuses to set a ringtone.
        if((null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            telephony = true;
        } else {
            telephony = false;
        }

        return telephony;
    }

    /**
     * Sound type and row carried across the asynchronous permission steps; -1 means nothing is
     * pending. Every refusal, cancel or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so this returns true; from
     * M on the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                hasWriteSettings = false;
            }
        }

        return hasWriteSettings;
    }

    /**
     * First step when the app may not write system settings: it stores the request, asks the user,
     * and on OK opens the system write-settings page for this app. The result reaches
     * onActivityResult, which goes on to requestStorageThenSetAs.
     */
    private void requestWriteSettingsThenSetAs(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        Audio622061.this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI points the settings screen at this application's
                            // own entry instead of the general list.
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                            startActivityForResult(writeSettingsIntent, MANAGE_WRITE_SETTINGS);
                            break;

                        // showConfirmDialog gives both buttons the same listener, so Cancel
                        // arrives here and drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls setTrackAsSound with
     * the matching RingtoneManager type. When the grant is missing it either explains first or
     * asks directly, and the system's answer arrives in onRequestPermissionsResult under
     * requestCode.
     */
    private void requestStorageThenSetAs(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // This is true after an earlier refusal, so the user sees an explanation first and OK
            // sends the permission request again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio622061.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is applied now and the pending pair
            // cleared here, because no permission callback will follow.
            switch(requestCode) {
                case SET_AS_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_AS_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_AS_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog in which one listener serves both buttons and tells them apart by
     * its which argument; the cancel listener covers the back key and a touch outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the row is valid, the track is
     * not a live stream and, for ringtones, that the device has telephony; each failure shows a
     * long toast. Only when all checks pass does it start SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int selectedIndex, int soundType) {
        if(isStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio622061.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // set on such devices.
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio622061.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(Audio622061.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio622061.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio622061.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio622061.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getSoundTypeLabel(final int soundType) {
        int resId = 0;
        switch(soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * Builds the shareable text for a track and wraps it in the listening_to string. With a title
     * it appends the non-empty artist, album and year in parentheses, separated by commas, then
     * the URL; without a title it uses the URL alone, or an empty description.
     */
    private String describeTrack(AudioItem selectedItem) {
        final String description;
        if(null != selectedItem) {
            String fullName = selectedItem.title;
            if((null != fullName) && (fullName.length() > 0)) {
                String fullInfo = fullName;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                if((null != artist) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if((null != album) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if((null != year) && (year.length() > 0)) {
                    hasYear = true;
                }
                // Example: title Song, artist empty, album Live, year 1999 and URL u give "Song
                // (Live, 1999) u". When artist, album and year are all empty no parentheses are
                // added.
                if(hasArtist || hasAlbum || hasYear) {
                    if(hasArtist) {
                        fullInfo += " (" + artist;
                        if (hasAlbum) {
                            fullInfo += ", " + album;
                        }
                        if (hasYear) {
                            fullInfo += ", " + year;
                        }
                    } else {
                        if(hasAlbum) {
                            fullInfo += " (" + album;
                            if (hasYear) {
                                fullInfo += ", " + year;
                            }
                        } else if(hasYear) {
                            fullInfo += " (" + year;
                        }
                    }

                    fullInfo += ")";
                }

                if(selectedItem.hasUrl()) {
                    if(fullInfo.length() > 0) {
                        fullInfo += " ";
                    }
                    fullInfo += selectedItem.url;
                }
                description = fullInfo;
            } else {
                String url = selectedItem.url;
                if((null != url) && (url.length() > 0)) {
                    description = selectedItem.url;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        return getString(R.string.listening_to, description);
    }

    boolean showingTrackInfo;
    volatile String lastHtml;
    TrackInfoTask metadataTask;

    /**
     * True only when url is non-null and differs from lastHtml, so a null url gives false. For a
     * live stream a false result opens the dialog with empty metadata instead of fetching again.
     */
    private boolean hasChangedHtml(final String url) {
        final boolean hasChanged;

        if((null != url) && (!url.equals(lastHtml))) {
            hasChanged = true;
        } else {
            hasChanged = false;
        }

        return hasChanged;
    }

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the description's position.
     */
    private View trackInfoView;

    /**
     * Turns a track and its fetched metadata into the dialog strings. Metadata that is present and
     * is not the TrackMetadata.empty() instance, compared by reference, adds the stream's song
     * title and a status block; otherwise only the track title is used. Artist, album and year are
     * always cleared, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem selectedItem, final TrackMetadata trackInfo) {
        if((null != trackInfo) && (trackInfo != TrackMetadata.empty())) {
            final String separator = System.getProperty("line.separator");
            // The song title follows the track title after a blank line: title, separator,
            // separator, song.
            if (trackInfo.getSongTitle().length() > 0) {
                trackTitle = selectedItem.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackTitle = selectedItem.title;
            }
            String statusStr = "";
            // Any non-zero status reads as online; current and unique listeners, peak, maximum and
            // bitrate then follow, one per line.
            if(trackInfo.status != 0) {
                statusStr = getString(R.string.metadata_status_online);
            } else {
                statusStr = getString(R.string.metadata_status_offline);
            }
            statusStr += separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackShoutcast = statusStr;
        } else {
            trackTitle = selectedItem.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = selectedItem.description;
    }

    /**
     * Completes a lookup: it clears the task and pending track at once, then posts the UI work to
     * handler, so the progress dialog is removed and the info dialog shown on the main thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem selectedItem, final TrackMetadata trackInfo) {
        metadataTask = null;
        pendingTrack = null;
        if(null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than only hiding it, so the
                    // next request builds a new one through onCreateDialog with a new cancel
                    // listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(selectedItem, trackInfo);
                    // A fresh lookup always starts the description at the top; only a restored
                    // dialog reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(selectedItem.url);
                }
            });
        }
    }

    /**
     * Collapses the refresh item's action view. refreshSpinning is cleared either way, so
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if(null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is built,
     * refreshSpinning records the request and onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshSpinner() {
        boolean needsSpin = false;
        if(null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            needsSpin = true;
        }

        refreshSpinning = needsSpin;
    }

    /**
     * PLAYLIST_KEY names the built playlist; PLAYLIST_FILE is the file name the manager service
     * loads and saves.
     */
    private static final String PLAYLIST_KEY = "Audio622061/playlist_81";
    private static final String PLAYLIST_FILE = "Audio622061_playlist.json";

    /**
     * Shared by all instances and used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * refreshSpinning is saved as StartProgressWhenActionReady; needRefresh decides whether the
     * refresh menu item is kept.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;

    /**
     * Asks the manager service to load the saved playlist. The age limit is in milliseconds, and
     * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxPlaylistAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.action.LOAD", null, Audio622061.this,
                Audio622061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through Audio622061_PlaylistManager.setCurrentPlaylist, not
     * through the intent, so it must be set before startService; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.action.SAVE", null, Audio622061.this,
                Audio622061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio622061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An
     * expander-built list carrying the name, effective modes and id is published first; the intent
     * names the four arrays and asks for a save afterwards, which is why the PLAYLIST_EXPANDED
     * handler does not save.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.action.EXPAND", null,
                Audio622061.this.getApplicationContext(), Audio622061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio622061.this);
        expander.name = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.playlistId = Audio622061.this.getClass().getName();
        Audio622061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622061_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622061_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622061_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622061_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Yields audio_event: the lower-cased category followed by _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Default accent and indicator colors: white with alpha 0xDF, 223 of 255 or about 87% opaque,
     * until applyToolbarTheme replaces them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Receives a profile's colors, where -1 means the color is absent. A dominant color repaints
     * the control tray, and the accent is applied in every case, so -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int profileDominantColor, final int profileAccentColor) {
        if(-1 != profileDominantColor) {
            toolbarColor = profileDominantColor;
            final LinearLayout topBar = (LinearLayout)findViewById(R.id.music_controls);
            if(null != topBar) {
                topBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(profileAccentColor);
    }

    /**
     * Takes the accent from the profile, or for -1 from the toolbar theme's primary color, then
     * derives the indicator from the theme's secondary color, with the accent as fallback.
     * Transport buttons and the time and title text get the accent; the shuffle and repeat
     * indicators get the indicator color.
     */
    private void applyToolbarTheme(final int profileAccentColor) {
        if(-1 == profileAccentColor) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(0 != toolbarTheme) {
                // When the theme attribute is missing (0), the previous accent, at first the white
                // default, is kept.
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = profileAccentColor;
        }

        indicatorColor = accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(0 != toolbarTheme) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if(null != play) {
            // SRC_IN paints the color only where the icon is opaque, keeping each pixel's alpha,
            // so the glyph's shape stays and only its color changes.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if(null != pause) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView)findViewById(R.id.track_title);
        if(null != title) {
            title.setTextColor(accentColor);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(null != timeCurrent) {
            timeCurrent.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(null != shuffle) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(null != repeat) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(null != timeTotal) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Keys in the shared app preferences (getAppPrefs); their values are enum constant names.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Applies a shuffle mode to the activity's list, the player's list, the icon and the stored
     * preference, then shows toastText if it is non-empty. SHUFFLE reorders the lists at once;
     * SEQUENTIAL only changes their mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, final String toastText) {
        if(null != playlist) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if(null != audioService) {
            serviceList = audioService.getPlaylist();
        }
        if(null != serviceList) {
            serviceList.shuffleMode = newValue;
            // The player's list is shuffled only when its order differs from the activity's; when
            // it is the same list object it was shuffled just above, and would otherwise be
            // shuffled a second time.
            if((newValue == Playlist.ShuffleMode.SHUFFLE) && ((null == playlist) || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(newValue);

        SharedPreferences appPrefs = getAppPrefs();
        if(null != appPrefs) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (null != editor) {
                editor.putString(SHUFFLE_MODE_PREF, newValue.name());
                editor.commit();
            }
        }

        if((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * A single Toast is reused, so rapid taps on a mode button replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(final String toastText) {
        if((null != toastText) && (toastText.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the player is updated through setRepeatMode and the
     * activity's list through its field, then the icon and preference.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, final String toastText) {
        if(null != audioService) {
            audioService.setRepeatMode(newValue);
        }
        if(null != playlist) {
            playlist.repeatMode = newValue;
        }

        updateRepeatIcon(newValue);

        SharedPreferences appPrefs = getAppPrefs();
        if(null != appPrefs) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (null != editor) {
                editor.putString(REPEAT_MODE_PREF, newValue.name());
                editor.commit();
            }
        }

        if((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Binds the current playlist to the list, then handles the one-time auto-play and starts a
     * cache sync. It runs whenever a playlist arrives, so it must cope with a player that is not
     * bound yet; onServiceConnected repeats the auto-play step for that case.
     */
    private void refreshAdapter() {
        if(null == recyclerView) return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap in the new playlist and keep the existing view holders.
        if (null == recyclerView.getAdapter()) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio622061.this, Audio622061.this,
                    Audio622061.this, playlist, R.layout.audio_list_row_audio622061);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((null != playlist) && (null != audioService)) {
            // A track named by the launching intent wins over plain auto-play. Playback starts
            // only while the player is idle for this screen, meaning stopped or paused on another
            // list; for example, a player paused on this same list stays paused.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    Audio622061.this.playTrack(autoPlayTrack);
                }
                // Both flags are cleared even when nothing played, so auto-play is tried at most
                // once.
                autoPlayTrack = -1;
                startAutoPlay = false;
            } else if (startAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    Audio622061.this.playTrack(0);
                }
                startAutoPlay = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio622061.this;
            cacheTask.execute();
        }

    }

    /**
     * Named preferences shared by the shuffle and repeat settings, kept apart from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored, and null only when
     * preferences are unavailable. valueOf throws IllegalArgumentException when a stored name is
     * not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences appPrefs = getAppPrefs();
        if(null != appPrefs) {
            final String storedValue = appPrefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(storedValue);
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences appPrefs = getAppPrefs();
        if(null != appPrefs) {
            final String storedValue = appPrefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(storedValue);
        }

        return result;
    }

    /**
     * The stored preference comes first, then the activity's list, the player and finally
     * SEQUENTIAL. Because loadSavedShuffleMode defaults to SEQUENTIAL, the fallbacks apply only
     * when preferences are null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if(null == result) {
            if(null != playlist) {
                result = playlist.shuffleMode;
            } else if(null != audioService) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as for shuffle, ending in OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if(null == result) {
            if(null != playlist) {
                result = playlist.repeatMode;
            } else if(null != audioService) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    private SeekBar seekBar;

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it may
     * touch views.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;

    /**
     * Stopping always leaves the time visible; without this the label could stay hidden in the
     * blinker's off phase.
     */
    private void stopTimeBlink() {
        if((null != timeBlinker) && (null != currentTimeView)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if(null != timeBlinker) {
            timeBlinker.start();
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, producing the blinking
     * time shown while paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(null != currentTimeView) {
                if(timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean timeVisible = false;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * True only when the player exists, a playlist is loaded and the player holds that same
     * playlist. Most updates from the player are ignored unless this holds.
     */
    private boolean isServicePlaylistCurrent() {
        return ((null != audioService) && (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Uses the cached seek bar or looks it up, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the tray from the player. When the player is on this list, it enables seeking, sets
     * the maximum to the track duration in the units getPosition uses, shows both times, starts
     * progressUpdater while playing and returns early. Otherwise everything drops to the no-track
     * state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(null != seekBar) {
            if((null != audioService) && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the player only when none is shown yet or it still
                    // reads no_track, so an error message set earlier stays visible.
                    if((null == titleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String timeText;
                    // -1 means the player has no position, so 0 and 0:00 are shown.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
                    if(audioService.isPlaying()) {
                        // Starts the once-a-second refresh; progressUpdater posts itself again
                        // only while playing, so the loop ends on its own after a pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, because setProgress calls from code report fromUser as
                // false. A drag seeks only while the player is still on this list, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if(fromUser && (null != audioService)) {
                            if(isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {

                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // Rows are rebound so they reflect that this list is no longer playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * setCurrentTimeText, setTotalTimeText and setTrackTitle each look up their view on first use
     * and keep it; onStop and playTrack drop titleView so it is looked up again.
     */
    private void setCurrentTimeText(final String timeText) {
        if(null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if(null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(null != totalTimeView) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText keeps the last title so it can be compared with no_track and saved across
     * recreation.
     */
    private void setTrackTitle(String newValue) {
        statusText = newValue;
        if(null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(null != titleView) {
            titleView.setText(newValue);
        }
    }

    /**
     * Reads the player's position every 1000 ms while playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(null != audioService) {
                if(null != seekBar) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Receives the player's local broadcasts. Every action is dropped unless the player is on this
     * activity's list, so playback started from another screen never changes this tray.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isServicePlaylistCurrent()) return;

            if("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; valueOf throws if the name is not a
                // PlayerState constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch(playerState) {
                    // Preparing already shows the pause button and a zero position, so the tray
                    // looks active before audio starts.
                    case Preparing:
                        if(null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player blanks a real title but leaves no_track in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // A paused player shows the play button and blinks the frozen time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the player is stopped and a real title is
                // shown, the title is blanked instead, matching the Stopped case.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                if ((null == nowPlayingText) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if((null != errorMessage)) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ring-tone service's RINGTONE_SET and ERROR broadcasts; registered in onStart
     * and unregistered in onStop, and both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Hands the freshly loaded playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist newList) {
        if ((null != audioService) && (null != newList)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (null != currentPlaylist) {
                Playlist.prepare();
                // The receiver assigns playlist = newList before calling, so this usually asks
                // whether the player already holds a list equal to the new one; if so, no index is
                // carried over and only the state copy and hand-over below run.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A different playlist in the player, such as another screen's, is left
                    // playing: the method returns without handing the new list over.
                    if (!currentPlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The old list's index is trusted only while it points at the item the player
                    // is actually on. Otherwise that item is looked up in the new list, first as
                    // an object, then by URL; a reloaded track with the same URL but a new object
                    // is found by indexOfUrl.
                    if ((currentTrackIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (null != currentTrackItem) {
                            currentTrackIndex = newList.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newList.indexOfUrl(currentTrackItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it is.
                    if (newList.isValidIndex(currentTrackIndex)) {
                        newList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the player's live state before the player receives it.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager service's results. LOADED and EXPANDED both install the new list,
     * reapply the stored modes and resync the player; only LOADED saves again, since expansion was
     * requested with SAVE_AFTER_EXPANDING. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the player counts as
                // this screen's when it has no list or holds the same playlist.
                boolean isThisPlaying = false;
                if((null != audioService) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isThisPlaying = true;
                }
                // Modes are read before the swap so the new list gets the stored preference rather
                // than whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newList = Audio622061_PlaylistManager.getCurrentPlaylist();
                if(null != newList) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    // When this screen owned playback, the player gets the new list even if
                    // syncServicePlaylist returned early.
                    if(isThisPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload a paused player shows the blinking time again, as in
                    // onServiceConnected.
                    if ((null != audioService) && isServicePlaylistCurrent() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaying = false;
                if((null != audioService) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isThisPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newList = Audio622061_PlaylistManager.getCurrentPlaylist();
                if(null != newList) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isThisPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if(null != errorStatus) {
                    // Only ERROR_EXPANDING needs handling: it stops the spinner that
                    // expandPlaylist started. valueOf throws on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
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
     * True when a cache service is bound, the key is non-empty and the path the service maps it to
     * exists as a file. CacheSyncTask calls this from its background thread, and the check itself
     * touches only the file system.
     */
    private boolean isCachedFileAvailable(String fromUri) {
        return (null != cacheService) && (null != fromUri) && (fromUri.length() > 0)
                && new File(cacheService.getFilePath(fromUri)).exists();
    }

    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622061_activity_title);
    }

    /**
     * serviceBound is set in onServiceConnected; bindRequested stops onStart and playTrack from
     * binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private Playlist playlist;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // With the player known, the tray is redrawn at once from its current state.
            updateSeekBar();

            if ((audioService != null) && isServicePlaylistCurrent() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }

            // Reconciles the two lists. A non-empty player list that is the same playlist replaces
            // the activity's, so the screen shows the player's order and current track; an empty
            // or missing player list receives the activity's list. A different non-empty list is
            // left playing.
            if((null != playlist) && (null != audioService)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((null != currentPlaylist) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Same auto-play rule as refreshAdapter, because the playlist may arrive before or
                // after the bind: whichever of the two runs with both present starts playback, and
                // the cleared flags prevent a second start.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                } else if (startAutoPlay) {
                    if (idle) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, selects its cache files and starts a cache sync; refreshAdapter
     * starts another sync when a playlist arrives later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                           IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio622061_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio622061.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistHelper = null;
        }
    };

    /**
     * Shows pause instead of play only when isPlaying is true and the player is on this list; a
     * player busy with another list still shows play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isThisPlaying = false;
        if(isPlaying) {
            isThisPlaying = isServicePlaylistCurrent();
        }

        if(null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(null != playButton) {
            if (isThisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(null != pauseButton) {
            if (isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * startAutoPlay is true on a fresh launch that did not come from a notification;
     * retainingInstance is true from onRetainCustomNonConfigurationInstance until the next
     * onPause.
     */
    private AudioCacheService cacheService;
    private PlaylistLoader playlistHelper;
    private boolean cacheBound = false;
    private boolean startAutoPlay;
    private boolean retainingInstance;

    /**
     * Makes the row current, hands the whole playlist to the player and sends a play action with
     * the row index. The row must also resolve through the adapter, so an index outside the list
     * plays nothing. When the player reference is still held but unbound, as after onStop, it
     * binds again and leaves the tray update to onServiceConnected.
     */
    private void playTrack(int selectedIndex) {
        if(null != playlist) {
            playlist.setCurrentIndex(selectedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if(null != adapter) {
            selectedItem = (AudioItem) adapter.getItem(selectedIndex);
        }
        if((null != selectedItem) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio622061.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", selectedIndex);
            startService(playIntent);
            // Dropped so the next title update looks the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * SEQUENTIAL and any other mode use the shuffle icon in the indicator color; SHUFFLE keeps the
     * current drawable and switches to the accent color to look active.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode modeValue) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(null != shuffleImage) {
            switch(modeValue) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active repeat modes use the accent color, and ONE_TRACK also switches to the repeat-one
     * icon. In ALL_TRACKS the later SRC_IN accent filter is the one left in effect.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode modeValue) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if(null != repeatImage) {
            switch(modeValue) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player, off the main
     * thread. For each track with a record, a cached flag is cleared when caching is off or the
     * file is gone, and a DOWNLOADED record gains the flag if its file exists, else falls back to
     * NONE. With the player bound it also starts queued downloads when auto-download is on and
     * marks the current track as streaming, playing or paused.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622061 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updates = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if((null != playlist) && (null != activity.cacheService)) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if(null != audioService) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this list is not the one playing, each item is compared against
                    // AudioItem.empty(), so no row counts as the current track.
                    AudioItem currentTrackItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // Checks isCancelled on each pass so that onStop's cancel ends the walk early.
                    for(int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            String fromUri = item.url;
                            boolean currentTrack = item.matches(currentTrackItem);
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        updates = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updates = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!isPlaying) || (!currentTrack))) {
                                    // A record still marked PLAYING or STREAMING for a row that is
                                    // no longer current, or while another list plays, is moved to
                                    // STOPPED.
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    updates = true;
                                }
                            }

                            // This runs for the current track whether or not it had a cache
                            // record; a player that is neither playing nor paused leaves the state
                            // as it is.
                            if(isPlaying && currentTrack) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updates = true;
                                } else if(audioService.isPaused()) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    updates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag reconciliation runs; playback states
                    // are left as they are.
                    int playlistSize = playlist.size();
                    for(int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            String fromUri = item.url;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        updates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updates = true;
                                }
                            }
                        }
                    }
                }
            }
            // true when any record changed; onPostExecute then redraws the list.
            return updates;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; nothing is redrawn when the
            // task was cancelled or nothing changed.
            if((!isCancelled()) && ((Boolean)result) && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Builds a row's menu. The group id encodes the action, Menu.FIRST (1) up to Menu.FIRST + 3
     * for ringtone, notification, alarm and share, and Menu.FIRST + 5 for track info; the item id
     * carries the row position for onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its switch.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if(trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row. Set-as
     * actions go through the write-settings step unless it is already allowed. Groups 11 to 19
     * cover download-and-play, download, cancel, play, pause, stop, rewind and delete of cached
     * audio.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; that dialog's
        // onPrepareDialog starts the lookup.
        if(groupId == Menu.FIRST + 5) {
            if(null != playlist) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if(null != selectedItem) {
                    pendingTrack = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch(groupId) {
            case Menu.FIRST:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestStorageThenSetAs(SET_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSetAs(SET_AS_RINGTONE, itemId);
                    }
                }
                break;

            case Menu.FIRST + 1:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestStorageThenSetAs(SET_AS_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSetAs(SET_AS_NOTIFICATION, itemId);
                    }
                }
                break;

            case Menu.FIRST + 2:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestStorageThenSetAs(SET_AS_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSetAs(SET_AS_ALARM, itemId);
                    }
                }
                break;

            case Menu.FIRST + 3:
                if(shareEnabled) {
                    Intent shareIntent = null;
                    if(null != playlist) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if(null != selectedItem) {
                            String shareableInfo = describeTrack(selectedItem);
                            if(shareableInfo.length() == 0) {
                                shareableInfo = getString(R.string.listening_to, ActivityIndex.getTitle(this, fallbackTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareableInfo);
                        } else {
                            Toast.makeText(Audio622061.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio622061.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the track and plays it when done. The play intent carries the row, the
            // playlist id, the manager's action prefix, the title and a PendingIntent that reloads
            // the playlist, and is wrapped in its own PendingIntent for the cache service to fire.
            case 11:
                if(null != playlist) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if((null != selectedItem) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh codes from IdGenerator keep these PendingIntents apart: Android
                        // returns an existing PendingIntent when the request code and intent
                        // match, extras aside, so a fixed code could fire an earlier track's
                        // intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if(null != currentPlaylist) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio622061_PlaylistManager.getActionPrefix());
                        if((null != title) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio622061_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(null != autoplayIntent) {
                            // With the cache service bound the call is direct; otherwise an intent
                            // starts the service with the same URL and autoplay intent.
                            if(null != cacheService) {
                                cacheService.downloadAudio(selectedItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download without playback, for downloadable tracks that are not live
            // streams.
            case 12:
                if(null != playlist) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if((null != selectedItem) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if(null == cacheService) {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(selectedItem.url);
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service; while it is unbound nothing
            // happens.
            case 13:
                if((null != playlist) && (null != cacheService)) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(null != selectedItem) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the player
            // holds.
            case 16:
                if((null != audioService) && (null != playlist)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if((null != audioService) && (null != playlist)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind: the current row of the playing list is also sought to 0, while any other row
            // only has its stored progress reset. The list redraws only when something changed.
            case 18:
                if((null != audioService) && (null != playlist)) {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(null != cacheService) {
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if(null != cacheService) {
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly or by starting the cache service with a DELETE
            // intent.
            case 19:
                if(null != playlist) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(null != selectedItem) {
                        if(null == cacheService) {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(selectedItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds the player and cache services and registers the four local receivers; onStop undoes
     * each step, and the null and flag checks make a repeated onStart harmless.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The player is bound with a START action and player type 0; onServiceConnected completes
        // the setup.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to Service
            Intent startIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, Audio622061.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, Audio622061.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(null != audioServiceReceiver) {
                // LocalBroadcastManager delivers only within this app's process; every player,
                // cache and manager event reaches this screen this way.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == cacheReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622061.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the tray with whatever player reference is held; the connection callback redraws
        // it again once bound.
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired and cancels cache syncing. Receivers are set to null so
     * onStart registers fresh ones, and an expandable list is saved unless the manager is busy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only if it is expandable and the manager is not already
        // saving or expanding it.
        if (playlistExpandable && (!Audio622061_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background walk, which also checks isCancelled on its
        // own.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop receiving calls from AudioService
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != cacheReceiver) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTimeBlink();

        // Cached views are dropped and looked up again on next use.
        titleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks teardown for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saving here stores the scroll row before any teardown, rotation included.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private MenuItem refreshItem;

    /**
     * Keeps the share item always visible with its icon, or removes it. The refresh item stays
     * only when needRefresh is set, which is for expandable lists, and a spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int actionIconId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(actionIconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio622061.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio622061.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Prefers what the player is on: its now-playing text plus the item's URL. Without a
            // player track it describes the list's current row, and when the text is still empty
            // the activity's title is shared.
            case R.id.share: {
                String shareableInfo = "";
                if((null != audioService) && (audioService.hasTrack())) {
                    String nowPlayingTextLabel = audioService.getNowPlayingText();
                    if ((null != nowPlayingTextLabel) && (nowPlayingTextLabel.length() > 0) && (!nowPlayingTextLabel.equals(getString(R.string.no_track)))) {
                        shareableInfo = getString(R.string.listening_to, nowPlayingTextLabel);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((null != currentItem) && currentItem.hasUrl()) {
                        if (shareableInfo.length() > 0) {
                            shareableInfo += " ";
                        }
                        shareableInfo += currentItem.url;
                    }
                } else if((null != playlist)) {
                    if(playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareableInfo = describeTrack(currentItem);
                    }
                }
                if (shareableInfo.length() == 0) {
                    shareableInfo = getString(R.string.listening_to, ActivityIndex.getTitle(this, fallbackTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareableInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Saves the scroll row first, because expanding replaces the playlist and
            // refreshAdapter restores that row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the radio items matching the effective modes each time the menu opens; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem allTypes = menu.findItem(R.id.shuffle_mode);
        if(null != allTypes) {
            SubMenu displayTypes = allTypes.getSubMenu();
            if (null != displayTypes) {
                Playlist.ShuffleMode currentValue = getEffectiveShuffleMode();
                int menuId = (currentValue == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = displayTypes.findItem(menuId);
                if (null != selectedItem) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Repeat
        MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
        if(null != repeatModes) {
            SubMenu repeatTypes = repeatModes.getSubMenu();
            if (null != repeatTypes) {
                Playlist.RepeatMode currentValue = getEffectiveRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (currentValue) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem selectedItem = repeatTypes.findItem(menuId);
                if (null != selectedItem) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the write-settings screen: with the grant, a stored request goes on to the storage
     * step; without it the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        if(requestCode == MANAGE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The request code is the SET_AS_* value, which picks the sound type, and pendingTrackIndex
     * supplies the row. The pending pair is cleared after every result, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates a new trackInfoView each time it
     * is created, and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so a later request
                // builds it anew; with no task running, the cancel only dismisses it.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills five sections: the title always, and
     * artist, album, year, stream status and description only when non-empty, hiding heading, rule
     * and text together otherwise. For the progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (null != trackInfoView)) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != trackTitleView) {
                        String displayTitle = trackTitle;
                        // An empty or missing title shows track_has_no_title.
                        if ((null == displayTitle) || (displayTitle.length() == 0)) {
                            displayTitle = getString(R.string.track_has_no_title);
                        }

                        trackTitleView.setText(displayTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((null != trackArtist) && (trackArtist.length() > 0)) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistRule) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (null != artistTextView) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistRule) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (null != artistTextView) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((null != trackAlbum) && (trackAlbum.length() > 0)) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumRule) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (null != albumTextView) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumRule) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (null != albumTextView) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((null != trackYear) && (trackYear.length() > 0)) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearRule) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (null != yearTextView) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearRule) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (null != yearTextView) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null != trackShoutcast) && (trackShoutcast.length() > 0)) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastRule) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastTextView) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastRule) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (null != shoutcastTextView) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView decriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((null != trackDescription) && (trackDescription.length() > 0)) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionRule) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (null != decriptionTextView) {
                            decriptionTextView.setText(trackDescription);
                            decriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scroll) {
                                // Posted so the saved offset is applied after the new description
                                // has been laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionRule) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (null != decriptionTextView) {
                            decriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem selectedItem = pendingTrack;
                if(null != selectedItem) {
                    // A live stream is fetched with MetadataFetchTask only when its URL differs
                    // from lastHtml; otherwise the dialog opens at once with empty metadata.
                    if(selectedItem.type.isLiveStream()) {
                        if(hasChangedHtml(selectedItem.url)) {
                            this.pendingTrack = selectedItem;
                            Audio622061Closure16 listener = new Audio622061Closure16(this, selectedItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{selectedItem.url});
                        } else {
                            showTrackInfo(selectedItem, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingTrack = selectedItem;
                        Audio622061Closure17 listener = new Audio622061Closure17(this, selectedItem);
                        // Assets are opened as file descriptors under the playlist folder: folder
                        // audio and URL a.mp3 give audio/a.mp3, while a null or empty folder
                        // leaves the URL as it is.
                        if(selectedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.metadataTask = task;
                            try {
                                String filePath = selectedItem.url;
                                String prefix = null != playlist ? playlist.folder : null;
                                if ((null != prefix) && (!"".equals(prefix))) {
                                    filePath = prefix + "/" + filePath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (null != handler) {
                                    handler.post(new Audio622061Closure18(this, selectedItem));
                                }
                            }
                        } else {
                            // Other tracks are read from their URL by StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.metadataTask = task;
                            task.execute(new String[]{selectedItem.url});
                        }
                    }
                } else {
                    if(null != handler) {
                        handler.post(new Audio622061Closure19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles the control tray. Play hands the playlist to the player and plays its current row,
     * or row 0 without a playlist; previous and next go to the player only when it is on this
     * list, otherwise they just move the list's current row and redraw it.
     */
    @Override
    public void onClick(final View sourceView) {
        if(null == sourceView) {
            return;
        }
        int id = sourceView.getId();

        if(id == R.id.play) {
            if(null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio622061.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if (null != audioService) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio622061.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if (null != audioService) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio622061.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            if(isServicePlaylistCurrent()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio622061.this, audioService.getClass());
                startService(prevIntent);
            } else {
                if(null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio622061.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isServicePlaylistCurrent()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio622061.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if(null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio622061.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newValue;
            Playlist.ShuffleMode currentValue = getEffectiveShuffleMode();
            String toastText;
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, with a matching
            // toast.
            if (currentValue == Playlist.ShuffleMode.SEQUENTIAL) {
                newValue = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                newValue = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newValue, toastText);
        } else if (id == R.id.indicator_repeat) {
            String toastText;
            Playlist.RepeatMode currentValue = getEffectiveRepeatMode();
            Playlist.RepeatMode newValue;
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            switch (currentValue) {
                case OFF:
                    newValue = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(newValue, toastText);
                    break;

                case ONE_TRACK:
                    newValue = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(newValue, toastText);
                    break;

                case ALL_TRACKS:
                    newValue = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(newValue, toastText);
                    break;

                default:
                    break;
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Wires the tray and the list, restores dialog and refresh state, and reads auto-play from the
     * intent. It then gets the playlist: built at once from resources when it cannot be expanded,
     * loaded through the manager when it can, or left to the manager's coming broadcast when the
     * manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622061_activity_title);

        // The tray's ViewStub is inflated in place; NO_ID keeps the id from the inflated layout's
        // own root, and the stub is hidden if inflation gives no view.
        ViewStub tray = (ViewStub) findViewById(R.id.music_controls);
        if(null != tray) {
            tray.setLayoutResource(R.layout.music_controls);
            tray.setInflatedId(View.NO_ID);
            View trayView = tray.inflate();
            if(null == trayView) {
                tray.setVisibility(View.GONE);
            }
        }
        if(null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(null != playButton) {
            playButton.setOnClickListener(this);
        }
        if(null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio622061.this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfoDlg = false;
        // Restores the track-info and tray state written by onSaveInstanceState; a restored
        // pendingTrack means a lookup was in progress.
        if(null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(null != pendingTrack) {
                showTrackInfoDlg = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(null != statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean pendingFromNotification = false;
        if(null != startIntent) {
            if (null == savedInstanceState) {
                // AutoPlayTrack is read only on a fresh start, so a rotation does not start
                // playback again.
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            pendingFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play applies only to a fresh launch that did not come from a notification.
        startAutoPlay = ((savedInstanceState == null) && (!pendingFromNotification));
        // Unless the manager is already loading or expanding, a list that cannot be expanded is
        // built straight from resources. An expandable list is loaded through the manager service.
        if(!Audio622061_PlaylistManager.isLoadingOrExpanding(Audio622061.this)) {
            playlistExpandable = Playlist.isExpandable(Audio622061.this, R.array.Audio622061_track_types,
                    R.array.Audio622061_track_files);
            if(!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio622061.this);
                expander.name = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio622061.this, R.array.Audio622061_track_files, R.array
                        .Audio622061_track_titles, R.array.Audio622061_track_descriptions, R.array.Audio622061_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.playlistId = Audio622061.this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            } else {
                needRefresh = true;
                // One day, 24 × 60 × 60 × 1000 = 86400000 ms; 0 is passed instead when a
                // track-info dialog is being restored.
                long maxPlaylistAgeMillisecs = 86400000L;
                if(showingTrackInfo || showTrackInfoDlg) {
                    maxPlaylistAgeMillisecs = 0;
                }
                loadPlaylistWithMaxAge(maxPlaylistAgeMillisecs);
            }
        } else {
            // While the manager is busy its result arrives by broadcast. A fresh start only
            // decides whether the list is expandable and whether the refresh item is kept, and an
            // expansion in progress starts the spinner.
            if(null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(Audio622061.this, R.array.Audio622061_track_types,
                        R.array.Audio622061_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio622061_PlaylistManager.isExpanding(Audio622061.this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(null != display) {
            lastRotation = display.getRotation();
        }
        // -1 applies the theme's accent until a profile color arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending track and player reference before the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if(null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable lists, returning to the screen calls AdManager.refresh and reloads according
     * to the manager's last status: EXPANDED expands again, SAVED loads a copy up to one day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio622061_PlaylistManager.readStatus(Audio622061.this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A track whose info lookup is still running is saved. onCreate then sees it and, through
        // DIALOG_GETTING_TRACK_INFO, starts the lookup again.
        if(null != pendingTrack) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog; when the dialog is not showing the key
        // is not written, and onCreate falls back to 0.
        if(showingTrackInfo && (null != trackInfoView)) {
            final View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if(null != trackInfoScroller) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private LocalBroadcastManager localBroadcastManager;

}
