/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of player controls, and drives
 * playback by sending intents to a bound AudioService while mirroring its state from local
 * broadcasts. The playlist is either built synchronously from the Audio622081 resource arrays or
 * supplied by Audio622081_PlaylistManager. The manager's broadcasts replace the playlist field and
 * hand it to the service through syncServicePlaylist. onStart binds the audio and cache services
 * and registers four receivers, and onStop undoes all of that, so receivers and cached views live
 * only between the two. A CacheSyncTask reconciles cache entries with files on disk, and a
 * per-track context menu sets system sounds through a write-settings and storage-permission chain
 * whose request is parked in pendingRequestCode and pendingTrackIndex.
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
 * The activity listens for clicks on its own control buttons, and for item clicks and context
 * menus on PlaylistAdapter rows. The playlist field is this screen's copy, and
 * isServicePlaylistCurrent decides whether service events and controls apply to it.
 */
public class Audio622081 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent data)
        {
        }
    }
    
    /**
     * Copies AudioService state broadcasts into the seek bar, time labels, title and play/pause
     * buttons. It is registered on the local broadcast manager in onStart and removed in onStop,
     * so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent data)
        {
            final String action = data.getAction();
            
            // This is also false when no service is connected or no playlist exists. Events about
            // another screen's playlist therefore cannot move this screen's seek bar or title.
            if(!isServicePlaylistCurrent())
            {
                // the following events don't make sense for a different playlist
                return;
            }

            if("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = data.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                data.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlayerState constant;
                // Enum.valueOf throws on a null or unknown name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch(state)
                {
                    // A new track is starting. The title comes from the service, the pause button
                    // is shown, any blinking stops and progress restarts from zero.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updatePlayerUi reloads the duration and position and, while the service
                    // plays, starts the once-a-second progressRunnable.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The current-time label blinks to mark the pause; the Preparing, Playing and
                    // Stopped cases each call stopBlinking to end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it isn't already the no_track text, so a
                        // "no track" label set earlier stays visible after the stop.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // update all list indicators
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null after onStop until updatePlayerUi finds it again; a missing
                // position extra reads as 0.
                if(seekBar != null)
                {
                    final int position = data.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = data.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no_track string rather than leaving the
                // title blank.
                if(trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    // ignore if we are stopped
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        // While stopped, incoming text is blanked unless the title currently reads
                        // no_track, in which case the new text replaces it.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title line; a broadcast without a message leaves the title
                // unchanged.
                final String errorMessage = data.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent data)
        {
            final String action = data.getAction();
            if("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests that refreshPlaylist, expandPlaylist
     * and savePlaylist send to Audio622081_PlaylistManager. The playlist itself travels through
     * the manager's static current-playlist slot, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(final Context context, final Intent data)
        {
            final String action = data.getAction();
            
            if("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // resync is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old one. It is true when the service has no playlist
                // or holds the same playlist this screen showed.
                boolean resync = false;
                if(audioService != null)
                {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    resync = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }
                // The modes are read before the swap and written onto the loaded playlist, so the
                // user's stored shuffle and repeat choice survives a reload.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the existing playlist, list and indicators untouched.
                final Playlist loadedPlaylist = Audio622081_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track index and player
                    // state over to the new playlist before handing it to the service.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    
                    // save new playlist
                    savePlaylist();
    
                    // When the service was on this screen's playlist, it is given the new object
                    // again with startIndex reset to 0.
                    if(resync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    // updatePlayerUi checks again whether the service now plays this playlist,
                    // then enables or resets the controls to match.
                    updatePlayerUi();
                    // updatePlayerUi never starts blinking, so a paused service needs blinking
                    // restarted here after the reload.
                    if(audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was usable, so the playlist is rebuilt from resources through
                // an expand request, which also shows the refresh progress.
                expandPlaylist();
            }
            else if("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This is the same merge as PLAYLIST_LOADED, with two differences: the playlist
                // isn't saved here, because expandPlaylist asks the manager to save after
                // expanding, and the player UI isn't refreshed.
                boolean resync = false;
                if(audioService != null)
                {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    resync = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio622081_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
        
                    if(resync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // This runs whether or not a playlist came back, so the refresh progress ends on
                // every EXPANDED broadcast.
                hideRefreshAction();
            }
            else if("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = data.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect: it ends the refresh progress that expandPlaylist started.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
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
    
    /**
    * Get analytics event name
    */
    private static String getAnalyticsEventName()
    {
        // Lower-casing "Audio" and appending the suffix yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    
    /**
     * Formats an item as its title, followed by whatever artist, album and year it has in
     * parentheses, then its URL when hasUrl is true, and wraps the result in the listening_to
     * string. Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)";
     * with only an album "B" the result is "Song (B)". A null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if(item != null)
        {
            final String title = item.title;
            if(title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                nowPlayingText = title;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title gets none.
                if(hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if(hasArtist)
                    {
                        nowPlayingText += artist;
                        if(hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if(hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else
                    {
                        // Without an artist, the album leads and the year follows after a comma;
                        // with neither, the year stands alone.
                        if(hasAlbum)
                        {
                            nowPlayingText += album;
                            if(hasYear)
                            {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else if(hasYear)
                        {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                // On this titled path the URL is appended after a space; the untitled path below
                // uses the URL alone.
                if(item.hasUrl())
                {
                    if(nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else
            {
                // Without a title, artist, album and year are ignored and only the URL is used; an
                // item with neither a title nor a URL leaves the text empty.
                final String fileUrl = item.url;
                if(fileUrl != null && fileUrl.length() > 0)
                {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    /**
     * Maps a RingtoneManager type to its display label for toasts. Any value other than the three
     * handled types throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * Records the request in the pending fields first, so the rationale dialog callback and
     * onRequestPermissionsResult can finish it later. Without the storage permission it either
     * explains first through a dialog or requests directly; with the permission, the sound is set
     * at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // security check
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android recommends a rationale, the permission is requested only after the user
            // confirms; declining or cancelling clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog callback reads pendingRequestCode, which still
                                    // holds requestCode unless a newer request has replaced it.
                                    ActivityCompat.requestPermissions(Audio622081.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // The negative button falls through to default, so any choice
                                    // other than OK clears the pending request.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // onRequestPermissionsResult matches this request code and reads the track from
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                // we will handle in onRequestPermissionsResult()
            }
        }
        else
        {
            // Permission is already held, so the sound is set immediately.
            switch(requestCode)
            {
                // Request codes 1 to 3 select the ringtone, notification and alarm types; any
                // other code, such as REQUEST_WRITE_SETTINGS, sets nothing.
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // No callback will consume the request on this path, so it is cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Sends the manager a LOAD request naming Audio622081_playlist.json and a maximum age in
     * milliseconds. Callers pass 86400000, which is one day, or 0. PlaylistManagerReceiver handles
     * the manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void refreshPlaylist(long maxAge)
    {
        Intent intent = new Intent(
            "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.action.LOAD",
            null,
            this,
            Audio622081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622081_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    
    /**
     * Fills the track info fields from a finished metadata lookup, or directly from
     * TrackMetadata.empty(), then shows the dialog. The task and pendingItem are cleared at once,
     * so onSaveInstanceState stops saving a lookup in flight.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;
        if(handler != null)
        {
            // The dialog work is posted to the handler, which was created on the main thread, so
            // it runs there whatever thread calls in.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String nowPlayingText;
                    // The empty() check compares references, so only that exact instance or null
                    // selects the plain branch.
                    if(metadata != null && metadata != TrackMetadata.empty())
                    {
                        String line = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                        {
                            // The item title and the stream's song title are separated by a blank
                            // line, that is, two line separators.
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The stream statistics go into the shoutcast section, one per line:
                        // online or offline depending on whether status is non-zero, then current
                        // and unique listeners, peak, maximum and bitrate.
                        nowPlayingText =
                            getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + line +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                            
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        nowPlayingText = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those rows; only
                    // the title, the statistics and the description can appear.
                    trackInfoShoutcast = nowPlayingText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens at the top; onSaveInstanceState captures the real
                    // scroll offset if the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog builds the dialog through onCreateDialog on first use and calls
                    // onPrepareDialog on every show; onPrepareDialog reads the fields set above.
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Static bridge to the private showTrackInfo for a given activity instance.
     */
    static void showStreamMetadata(Audio622081 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }
    
    /**
     * The refresh item exists only after onCreateOptionsMenu has run. Until then progressWhenReady
     * records the request, and onCreateOptionsMenu expands the item when it runs. The flag is
     * saved in the bundle, so a pending request survives recreation.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }
    
    /**
     * Clearing progressWhenReady keeps a later menu creation from reopening the progress.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * Brings the player widgets in line with the service. The enabled branch needs a service that
     * plays this screen's playlist; the other branch resets everything to zero and no_track.
     */
    private void updatePlayerUi()
    {
        // The seek bar is looked up again on each call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isServicePlaylistCurrent())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // The maximum is the track duration, so positions from getPosition,
                    // POSITION_CHANGED and progressRunnable share its units.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or the no_track label shows. playTrack sets trackTitleView to
                    // null to force this after a track change; otherwise a shown error message
                    // stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    String timeString;
                    // A position of -1 means none is known; it is shown as 0 and "0:00".
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    final int total = audioService.getDuration();
                    // A duration of -1 is also shown as "0:00".
                    timeString = (total != -1 ? TimeFormatter.format(total) : "0:00");
                    setTotalTime(timeString);
                    // The progress loop starts only while playing; progressRunnable reposts itself
                    // every 1000 ms until playback stops.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only when the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if(fromUser && audioService != null)
                            {
                                if(isServicePlaylistCurrent())
                                {
                                    audioService.seekTo(progress);
                                }
                                final String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }
                        
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service, or a service on a different playlist, the controls are disabled
                // and zeroed, and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Shows exactly one of the play and pause buttons: pause only when isPlaying is true and the
     * service plays this playlist, play otherwise. Both buttons are looked up lazily and skipped
     * while missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if(isPlaying && isServicePlaylistCurrent())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText records the text even when the view is missing, so the text still reaches the
     * saved bundle and the no_track comparisons elsewhere.
     */
    private void setTrackTitle(final String trackTitle)
    {
        statusText = trackTitle;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Finds the view on first use and caches it; onStop clears only trackTitleView and seekBar, so
     * this cache outlives stops.
     */
    private void setCurrentTime(final String timeString)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }
    
    private void setTotalTime(final String timeString)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes trackIndex the playlist's current track, then asks the service to play it with a play
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
     * no service is connected.
     */
    private void playTrack(final int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // The item is taken from the adapter, so trackIndex is treated as an adapter position.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if(audioItem != null && audioService != null)
        {
            // The service receives this screen's playlist before the play intent, with startIndex
            // 0 and auto-play off.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            
            // Dropping the cached title view makes the next updatePlayerUi take the title from the
            // service.
            trackTitleView = null;
            // connect to service
            if(!serviceBound)
            {
                // bindRequested stops onStart from binding again while this bind is pending;
                // onServiceConnected then refreshes the UI.
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // The service is already bound, so the UI is refreshed at once.
                updatePlayerUi();
            }
        }
    }
    
    /**
     * True while the track info dialog should be visible. It is saved and restored across
     * recreation, and the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Vertical scroll of the track info dialog, saved so a recreated dialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Text that onPrepareDialog puts into the track info dialog. It is kept on the activity and in
     * the bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo", and a restored
     * non-null value tells onCreate that a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; it is cancelled when its progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
	/**
	 * Live-stream URL that isDifferentFromLastHtml compares against. It is volatile so a write
	 * from another thread is seen here, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
    
	/**
	 * True for a non-null URL that differs from lastBadHtml. A live stream whose URL matches skips
	 * the metadata fetch and shows plain info.
	 */
	private boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio622081_activity_title);
    }

    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * Get the class names of the parents of this activity
     * @return an array of the class names of this activity's parents
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static helper with the "material" key.
        return appHelper.isReachable(this, "material");
    }

    /**
     * Get whether this activity is a detail view
     * @return true if is a detail view
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * An rgb of -1 means there is no swatch colour, so the controls keep their background. textRgb
     * is passed on, where -1 means use the toolbar theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb)
    {
        if(rgb != -1)
        {
            toolbarColor = rgb;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textRgb);
    }
    
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
     * a title may be overwritten.
     */
    private String statusText;

    
    /**
     * Set in onServiceConnected and cleared in onDestroy; null means no service has connected yet.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop, so onStart and playTrack don't bind twice while a
     * connection is pending.
     */
    private boolean bindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. While it is null, the download and delete actions fall back
     * to startService intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    

    /**
     * Passed to ActivityIndex.getTitle to build the default share text.
     */
    int fallbackArtId = -1;
    
    /**
     * Request codes 1 to 3 double as permission request codes and pick the sound type; 50
     * identifies the return from the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1, REQUEST_SET_NOTIFICATION_SOUND = 2, REQUEST_SET_ALARM_SOUND = 3, REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu items use the track position as item id and one of these values as group id,
     * which onContextItemSelected switches on.
     */
    private static final int RINGTONE_MENU_GROUP = 1, NOTIFICATION_MENU_GROUP = 2, ALARM_MENU_GROUP = 3, SHARE_MENU_GROUP = 4, TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_PRELOAD_MENU_GROUP = 11, DOWNLOAD_MENU_GROUP = 12, CANCEL_DOWNLOAD_MENU_GROUP = 13, PLAY_MENU_GROUP = 14, PLAY_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16, STOP_MENU_GROUP = 17, RESET_POSITION_MENU_GROUP = 18, DELETE_DOWNLOAD_MENU_GROUP = 19;
    /**
     * -1 in both fields means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * A single helper shared by all instances of this activity.
     */
    private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();
    private static boolean defaultFlag = true;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls, recomputed by applyToolbarColor. The shuffle and repeat indicators
     * use secondaryColor when off and primaryColor when on.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Flips on each blink tick, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the current-time label's visibility; stopBlinking ends the timer and makes
     * the label visible again.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Gates for the per-track context menu items and their actions; all start as true.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true;
    /**
     * Decides whether the options menu keeps the share action or removes it.
     */
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private int lastRotation = -1;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, or -1 for none. It is consumed
     * once both a playlist and a service exist, in refreshAdapter or onServiceConnected, whichever
     * happens last.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that didn't come from a notification; it plays track 0 under the same
     * conditions as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * The options menu's refresh item. It stays null until onCreateOptionsMenu runs, and also when
     * no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady defers showing the refresh progress until the menu exists;
     * needRefreshAction keeps the refresh item in the menu for expandable playlists.
     */
    private boolean progressWhenReady, needRefreshAction;
    /**
     * True when the playlist comes through the playlist manager; it decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoader cacheEntry;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Connection to AudioService. Its callbacks run on the main thread and reconcile this screen's
     * playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries the service through serviceRef. serviceBound is set before
            // updatePlayerUi so the UI sees the connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // start blinking if paused
            if(audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            // There is nothing to reconcile until both the playlist and the service exist;
            // refreshAdapter covers a playlist that arrives later.
            if(playlist != null && audioService != null)
            {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without tracks adopts this screen's playlist without starting
                // playback.
                if(audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    // use our playlist to initialize audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object, so both share one instance and one current index. The
                    // adapter is pointed at it too.
                    if(playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. Example: on a fresh launch with the service paused on another screen's
                // list, track 0 plays; if the service was paused on this same list, nothing
                // restarts.
                final boolean resync = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !resync);
                if(autoPlayTrack >= 0)
                {
                    if(mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed whether or not playback started, so it fires at most
                    // once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    if(mayAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // update player mode indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the service at its cache files and
     * starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // switchFile and mergeFile both run before the sync task starts, so the task reads the
            // service after both calls.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio622081_cache.dat");
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio622081.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheEntry = null;
        }
    };

    
    /**
     * Updates the seek bar and current time once a second while the service plays. It stops
     * rescheduling when the service or seek bar is gone, for example after onStop sets seekBar to
     * null, or when playback ends.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    final int currentPosition = audioService.getPosition();
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        final String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeString);
                    }
                    else
                    {
                        // A position of -1 goes to setProgress unchanged; ProgressBar clamps it to
                        // 0, and the label shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // we're still updating
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    
    /**
     * Derives primaryColor from argb, or from the toolbar theme's primary colour when argb is -1,
     * then derives secondaryColor from it and tints the player controls. If argb is -1 and the
     * theme attribute resolves to 0, primaryColor keeps its previous value.
     */
    private void applyToolbarColor(final int argb)
    {
        int color = argb;
        if(color == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                final int rgb = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                color = rgb;
                primaryColor = rgb;
            }
        }
        else
        {
            primaryColor = color;
        }
        // secondaryColor defaults to primaryColor and is replaced only when a toolbar theme
        // resolves.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        // update colors of music controls
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        // This local shadows the currentTimeView field, so the field's cached view is left as it
        // is.
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in secondaryColor; updateShuffleIndicator and
        // updateRepeatIndicator later switch the active one to primaryColor.
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if(totalView != null)
        {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the menu only for a valid index. Each item's id is the track position, which
     * onContextItemSelected reads back. The ringtone entry also needs hasPhoneService.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info appears only when the playlist returns an item; a null item gets a
                // generic header and no info entry.
                menu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // only add ringtone context menu items if we have a phone
            if(ringtoneAllowed && hasPhoneService())
            {
                menu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed)
            {
                menu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed)
            {
                menu.add(ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The item id carries the track position and the group id carries the action. Direct actions
     * call the services; deferred ones set intent, which is started once after the switch. Unknown
     * groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if(position != -1)
        {
            final int groupId = item.getGroupId();
            Intent intent = null;
            switch(groupId)
            {
                case RINGTONE_MENU_GROUP:
                {
                    if(ringtoneAllowed)
                    {
                        // Setting a system sound needs write-settings access first. Without it,
                        // the user is sent to the settings screen and onActivityResult resumes
                        // with the pending values; setRingtoneWithPermission then checks storage
                        // access.
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case NOTIFICATION_MENU_GROUP:
                {
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case ALARM_MENU_GROUP:
                {
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case SHARE_MENU_GROUP:
                {
                    if(shareAllowed)
                    {
                        Intent sendIntent = null;
                        Playlist currentPlaylist = playlist;
                        if(currentPlaylist != null)
                        {
                            final AudioItem audioItem = currentPlaylist.getItem(position);
                            if(audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                // The share text falls back to the activity's title when the
                                // formatted text is empty.
                                if(text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, ActivityIndex.getTitle(this, fallbackArtId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case TRACK_INFO_MENU_GROUP:
                {
                    Playlist currentPlaylist = playlist;
                    if(currentPlaylist != null)
                    {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        if(audioItem != null)
                        {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CACHE_PRELOAD_MENU_GROUP:
                {
                    Playlist currentPlaylist = playlist;
                    if(currentPlaylist != null)
                    {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        // Only downloadable, non-live items can be preloaded.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct from earlier ones. PendingIntent matching ignores extras,
                            // so a reused code would hand back an existing intent with its old
                            // extras.
                            final int autoPlayRequest = IdGenerator.next();
                            final String title = audioItem.title;
                            final Intent musicIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                            musicIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
                            musicIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                            {
                                musicIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            musicIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio622081_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                            {
                                musicIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio622081_PlaylistManager.createLoadIntent(this, "Audio622081_playlist.json");
                            // The play intent also carries a PendingIntent wrapping the manager's
                            // load intent for the same playlist file.
                            musicIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, autoPlayRequest, musicIntent, 0);
                            if(autoPlayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same auto-play
                                // PendingIntent.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.downloadAudio(
                                        audioItem.url,
                                        false,
                                        true,
                                        autoPlayIntent);
                                }
                                else
                                {
                                    // cache service not bound: start it with the request
                                    Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                    cacheServiceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_MENU_GROUP:
                {
                    Playlist currentPlaylist = playlist;
                    if(currentPlaylist != null)
                    {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // When the cache service is unbound, the DOWNLOAD intent is started
                            // after the switch, with auto-play off; when it is bound, the download
                            // is requested directly.
                            if(audioCacheService == null)
                            {
                                // cache service not bound: start it with the request
                                intent = new Intent(
                                    "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD_MENU_GROUP:
                {
                    Playlist currentPlaylist = playlist;
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if(currentPlaylist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case PLAY_MENU_GROUP:
                case PLAY_TRACK_MENU_GROUP:
                {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PAUSE_MENU_GROUP:
                {
                    // Pause and stop apply only to the service's current track in this same
                    // playlist; otherwise nothing is sent.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                }
                case STOP_MENU_GROUP:
                {
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                }
                case RESET_POSITION_MENU_GROUP:
                {
                    // Resetting the service's current track seeks it to 0 and zeroes its cached
                    // progress. For any other track only the cached progress is zeroed, which
                    // needs the cache service. The list is redrawn when either happened.
                    boolean adapterChanged = false;
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // stop audio
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            adapterChanged = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            adapterChanged = true;
                        }

                        if(adapterChanged)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_DOWNLOAD_MENU_GROUP:
                {
                    Playlist currentPlaylist = playlist;
                    if(currentPlaylist != null)
                    {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        if(audioItem != null)
                        {
                            if(audioCacheService == null)
                            {
                                // cache service not bound: start it with the request
                                intent = new Intent(
                                    "com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            }
                            else
                            {
                                audioCacheService.deleteCached(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            // Deferred intents from the DOWNLOAD, PAUSE, STOP and DELETE branches are started
            // here.
            if(intent != null)
            {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
    * Called when the activity is first created.
    *
    * @param bundle If the activity is being re-initialized after
    * previously being shut down then this Bundle contains the data it most
    * recently supplied in onSaveInstanceState(Bundle).  Note: Otherwise it is null.
    */
    @Override
    public void onCreate(final Bundle bundle)
    {
        // Sets up the screen in this order: the player controls from the ViewStub, the recycler
        // list, saved state, the auto-play request, and then the playlist, which is either
        // requested from the manager or built from resources.
        super.onCreate(bundle);

        // get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // set activity title
        setToolbarTitle(R.string.Audio622081_activity_title);
        
        // show player
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if(inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
        // create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes don't resize the RecyclerView itself, so it can skip a full relayout on
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // When restoring state, a saved pendingItem means a track info lookup was in progress,
        // which also counts as getting track info.
        if(bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml =  bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle =  bundle.getString("TrackInfoTitle");
            trackInfoAlbum =  bundle.getString("TrackInfoAlbum");
            trackInfoArtist =  bundle.getString("TrackInfoArtist");
            trackInfoYear =  bundle.getString("TrackInfoYear");
            trackInfoShoutcast =  bundle.getString("TrackInfoShoutcast");
            trackInfoDescription =  bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText =  bundle.getString("StatusText");
            // The restored title stays until the service reports otherwise.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh progress and menu flags are restored so onCreateOptionsMenu rebuilds the
            // same menu.
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation doesn't
            // restart playback.
            if(bundle == null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that wasn't opened from the notification plays track 0 once the service
        // and playlist are both ready; recreations and notification launches don't.
        autoPlayPending = (bundle == null && !fromNotification);
        // Unless the manager is already loading, an expandable playlist is requested
        // asynchronously, and any other playlist is built synchronously from the resource arrays.
        if(!Audio622081_PlaylistManager.isLoading(this))
        {
            // playlist not loaded yet - see if we can get one locally
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio622081_track_types, R.array.Audio622081_track_files);
            // An expandable playlist is requested from the manager and enables the refresh action;
            // the result arrives through PlaylistManagerReceiver.
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Normally 86400000 ms, one day, is passed as the maximum age. When a track info
                // dialog was showing or loading, 0 is passed instead.
                final long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                refreshPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays, with the stored shuffle and repeat modes and the class name as
                // playlist id.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio622081/playlist_90";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                            R.array.Audio622081_track_files,
                            R.array.Audio622081_track_titles,
                            R.array.Audio622081_track_descriptions,
                            R.array.Audio622081_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                // refreshAdapter shows the new playlist at once and may start auto-play if the
                // service is already connected.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already busy. On a fresh start the flags are computed from resources;
            // otherwise the restored values stand. Progress is shown while an expansion runs.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio622081_track_types, R.array.Audio622081_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio622081_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        
        // set volume control mode
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // load ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember initial rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }
        // apply default colors
        applyToolbarColor(-1);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity as click and context-menu listener. It then restores the saved scroll position,
     * consumes a pending auto-play request if the service is connected, and starts a cache sync
     * when the cache service is bound.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622081));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index saved by saveListPosition, so a rebuilt list opens where the user
        // left it.
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            // Same rule as onServiceConnected: auto-play happens only when the service is stopped,
            // or paused on a different playlist.
            if(autoPlayTrack >= 0)
            {
                // attempt to start playing
                final boolean resync = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !resync))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                final boolean resync = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !resync))
                {
                    playTrack(0);
                }
            }
            // Cleared only when both a playlist and a service exist, so until then the request
            // waits for onServiceConnected.
            autoPlayPending = false;
        }
        // A playlist that arrives after the cache service connected is synced here.
        if(audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio622081.this;
            cacheSyncTask.execute();
        }
    }
    
    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }
    
    /**
    * Get the repeat mode from preferences, playlist, or service (in that order)
    * @return the repeat mode from preferences, playlist, or service (in that order)
    */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Because the stored value defaults to OFF, the playlist and service are consulted only
        // when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            // The stored string must be a RepeatMode name, as setRepeatMode writes it with name();
            // valueOf throws on anything else.
            final String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
    * Get the shuffle mode from preferences, playlist, or service (in that order)
    * @return the shuffle mode from preferences, playlist, or service (in that order)
    */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode playlistMode = loadShuffleModePref();
        if(playlistMode == null)
        {
            if(playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode playlistMode = null;
        String modeString;
        final SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            // Values come from setShuffleMode's name() calls; an unknown string makes valueOf
            // throw.
            modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return playlistMode;
    }


    @Override
    public void onClick(final View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play hands the service this playlist and plays from its current index, or
                    // from index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                // Pause and stop go to the service whatever playlist it is on.
                if(audioService != null)
                {
                    final Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    final Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service plays this playlist, prev and next go to it. Otherwise only the
                // local current index moves and the list is redrawn, without starting playback.
                if(isServicePlaylistCurrent())
                {
                    final Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isServicePlaylistCurrent())
                {
                    final Intent serviceIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch(playlistRepeatMode)
                {
                    case OFF:
                        // turn on repeating single track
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

    /**
     * Creates the two managed dialogs. Android keeps each one until removeDialog and calls
     * onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // Indeterminate progress shown while the lookup started in onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling stops the lookup and removes the dialog, so the next
                            // request builds a new one.
                            if(metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            }
            case DIALOG_ID_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both ways of dismissing clear showingTrackInfo, so a recreation
                                // won't reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // Fills the dialog only while showingTrackInfo is set. Each optional section
                // (heading, divider and text together) is shown only when its field is non-empty
                // and hidden otherwise. An item with just a description therefore shows only the
                // title and the description.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View title, line;

                    // set title text
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        // A null or empty title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // find artist
                    title = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // find album
                    title = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // find year
                    title = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // find shoutcast
                    title = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section shows the stream statistics built in showTrackInfo.
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // find description label and description text view
                    title = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; before layout there is no content height to scroll
                                // within.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    }
                    else
                    {
                        if(title != null)
                        {
                            title.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the lookup for pendingItem: live streams use
            // MetadataFetchTask, assets use AssetInfoTask, and other items use StreamInfoTask.
            // Each task gets a listener closure built from the activity and the item.
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = pendingItem;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        // A live stream whose URL equals lastBadHtml skips the fetch and goes
                        // straight to plain track info.
                        if(isDifferentFromLastHtml(audioItem.url))
                        {
                            // we can retrieve metadata: do so
                            pendingItem = audioItem;
                            final Audio622081Closure16 listener = new Audio622081Closure16(this, audioItem);
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{ audioItem.url });
                        }
                        else
                        {
                            // show standard track info
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        final Audio622081Closure17 listener = new Audio622081Closure17(this, audioItem);
                        if(audioItem.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try
                            {
                                String assetPath = audioItem.url;
                                String baseFolder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder: folder
                                // "music" and URL "a.mp3" give "music/a.mp3". A null or empty
                                // folder leaves the URL as it is.
                                if(baseFolder != null && !"".equals(baseFolder))
                                {
                                    assetPath = "" + baseFolder + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset is missing or can't be
                                // opened as a file descriptor.
                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
                            }
                            catch(IOException e)
                            {
                                // On failure the lookup state is cleared and Audio622081Closure18
                                // is posted to the main thread with the item.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio622081Closure18(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{ audioItem.url });
                        }
                    }
                }
                else
                {
                    // When there is no pending item, Audio622081Closure19 is posted instead.
                    if(handler != null)
                    {
                        handler.post(new Audio622081Closure19(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Background check of the playlist against the cache service. It clears cache flags whose
     * files are gone, confirms downloaded files and requests queued downloads again; when the
     * audio service is connected, it also aligns playing states with it. doInBackground returns
     * whether any entry changed, onPostExecute then redraws the list, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean>
    {
        /**
         * Set by the creator before execute; the task reads the playlist and both services through
         * it.
         */
        Audio622081 activity;
        
        @Override
		final protected Boolean doInBackground(final String[] tags)
		{
            boolean listChanged = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Nothing is checked without a playlist and a bound cache service.
            if(playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled no file counts as present, so cached and downloaded
                // entries are reset.
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean downloadsEnabled = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null)
                {
                    // isCurrentPlaylist and the service's current item decide which entry may keep
                    // a playing state.
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for(int i = 0 ; i < playlistSize && !isCancelled() ; i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String audioUrl = audioItem.url;
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
                            if(activity.audioCacheService.containsItem(audioUrl))
                            {
                                // check for file validity
                                boolean isFileOk;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                // A cached entry whose file is missing, or any cached entry while
                                // caching is disabled, loses its cached flag.
                                if(cacheItem.cached)
                                {
                                    isFileOk = false;
                                    // we need to make sure file is still there
                                    if(cachingEnabled)
                                    {
                                        isFileOk = activity.fileIsPresent(cacheItem.fileName);
                                    }
                                    if(!isFileOk)
                                    {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        listChanged = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry becomes cached when its file exists and
                                    // falls back to NONE otherwise; either way the list has
                                    // changed.
                                    isFileOk = false;
                                    if(cachingEnabled)
                                    {
                                        // we need to make sure file is still there
                                        isFileOk = activity.fileIsPresent(cacheItem.fileName);
                                    }

                                    if(isFileOk)
                                    {
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    }
                                    else
                                    {
                                        // mark as not downloaded
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to download again only when
                                // auto-download is enabled and the item is downloadable and not
                                // live. This doesn't count as a list change.
                                if(downloadsEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // downloads are enabled: add to download queue
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that isn't the service's
                                    // current item on this playlist is marked STOPPED.
                                    if(!isCurrentPlaylist || !isCurrentAudioItem)
                                    {
                                        // mark as stopped
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // process current item again
                            if(isCurrentPlaylist && isCurrentAudioItem)
                            {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves its
                                // state as set above.
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if(audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only file validity is checked; playback states are
                    // left alone.
                    final int playlistSize = playlist.size();
                    for(int i = 0 ; i < playlistSize && !isCancelled() ; i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String audioUrl = audioItem.url;
                            if(activity.audioCacheService.containsItem(audioUrl))
                            {
                                // check for file validity
                                boolean isFileOk;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                if(cacheItem.cached)
                                {
                                    isFileOk = false;
                                    // we need to make sure file is still there
                                    if(cachingEnabled)
                                    {
                                        isFileOk = activity.fileIsPresent(cacheItem.fileName);
                                    }
                                    if(!isFileOk)
                                    {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        listChanged = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    isFileOk = false;
                                    if(cachingEnabled)
                                    {
                                        // we need to make sure file is still there
                                        isFileOk = activity.fileIsPresent(cacheItem.fileName);
                                    }

                                    if(isFileOk)
                                    {
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    }
                                    else
                                    {
                                        // mark as not downloaded
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }                        
                            }
                        }
                    }
                }
            }
            else if(playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }

            return listChanged;
        }
        
        @Override
        final protected void onPostExecute(final Boolean listChanged)
        {
            if(!isCancelled())
            {
                // The adapter is redrawn only when an entry changed.
                if(listChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Before Android M (API 23) there is no runtime write-settings check, so access counts as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * Asks the user to grant write-settings access through the system screen. The request is
     * parked in the pending fields so onActivityResult can continue it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId)
    {
        // set current pending menu item
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // toggle.
                            intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            // we will be notified in onActivityResult()
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
    * Called when an activity you launched exits, giving you the requestCode
	* you started it with, the resultCode it returned, and any additional data from it.
	*/
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Access is judged by calling canWriteSettings again rather than by resultCode. When
        // access is granted, the parked request continues through setRingtoneWithPermission, which
        // checks the storage permission next.
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // we got the requested access
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // we didn't get the requested access
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked because a single permission is requested; the
        // track comes from pendingTrackIndex.
        switch(requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when a service is connected, a playlist exists and isSamePlaylist says the service
     * holds the same playlist.
     */
    private boolean isServicePlaylistCurrent()
    {
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Called from CacheSyncTask's background thread. A null or empty name, or no cache service,
     * counts as missing.
     */
    private boolean fileIsPresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the type once external
     * storage is mounted. Live streams are refused, and the ringtone type also needs
     * hasPhoneService, while notification and alarm sounds don't.
     */
    private void setRingtone(final int position, final int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            final Playlist playlist = this.playlist;
            if(playlist != null)
            {
                // An invalid position gives a null item and the could-not-get-item toast.
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(audioItem != null)
                {
                    // we can set the ringtone
                    if(audioItem.type.isLiveStream())
                    {
                        // can't set live stream
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else if(this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // start the service to set the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // AudioItem is Parcelable, since onCreate reads it with getParcelable, so
                        // the whole item travels in the intent.
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // no phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the back key or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener alertListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, alertListener)
            .setNegativeButton(android.R.string.cancel, alertListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    /**
     * Reuses a single Toast so quick mode toggles replace the text instead of queueing toasts;
     * null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Saves the list position on every pause, so restoreListPosition has it when the list is
     * rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * getPreferences is private to this activity; without a saved value the list scrolls to index
     * 0.
     */
    private void restoreListPosition()
    {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        // remember current list position 
        if(layoutManager != null)
        {
            // -1 means no row is fully visible; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    final Playlist currentPlaylist = this.playlist;
                    if(currentPlaylist != null)
                    {
                        // The playlist's player state and current index are stored alongside the
                        // list position.
                        final AudioService.PlayerState playerState = currentPlaylist.playerState;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the progress and the current-time label, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if(blinkAnimator != null)
        {
            blinkAnimator.start();
        }
    }

    /**
     * The indicators follow getShuffleMode and getRepeatMode, so the stored preferences win over
     * playlist or service values.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and player
     * state. A service without a playlist just receives it. If the service's playlist isn't equal
     * to the playlist field and isn't the same playlist as newPlaylist, the method returns without
     * handing anything over.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null)
            {
                Playlist.prepare();
                if(!currentPlaylist.isEqualTo(playlist))
                {
                    if(!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // set index to current track since it can't be done by audio service
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the item the
                    // service reports as current. Otherwise the item is looked up in newPlaylist,
                    // first with indexOf and then by URL. Example: index -1, with the current item
                    // at position 5 of the new list, yields 5.
                    if(currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // try to find current track
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if(currentIndex == -1)
                            {
                                // try by url
                                currentIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else currentIndex = -1;
                    }
                    // make sure index is still valid
                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, even when no
                // index could be matched.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0 whenever the service receives a playlist here, as in the
            // other hand-over paths.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Cancels a running track info lookup so it doesn't report back to a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes onStart in this order: it saves an expandable playlist, cancels the cache sync,
     * unbinds both services, unregisters the four receivers, stops blinking and drops cached
     * views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is persisted before stopping, unless the manager is already
        // saving it.
        if(playlistExpandable)
        {
            if(!Audio622081_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // A sync still running is cancelled so it doesn't touch the list after the services are
        // unbound.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // disconnect from service
        if(serviceBound)
        {
            // Resetting bindRequested lets the next onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        // These views are looked up again on next use; a null seekBar also ends the
        // progressRunnable loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For expandable playlists, returning to the screen re-reads the manager's status. EXPANDED
     * triggers a new expansion and SAVED a reload with a one-day maximum age; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Audio622081_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the player type, binds both services, registers the receivers for service, cache,
     * ringtone and playlist broadcasts, and refreshes the player UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
                
        // connect with service - don't start
        if(!serviceBound && !bindRequested)
        {
            // The bind uses the START action with BIND_AUTO_CREATE, which creates the service if
            // needed without sending it a start command.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set only on connection, so the cache bind is guarded by that flag alone.
        if(!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, which onStop ensures after
        // unregistering.
        if(audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(audioCacheServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // This runs before the bind completes; onServiceConnected refreshes the UI again once the
        // service arrives.
        updatePlayerUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, dialog and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // A lookup in progress is saved so onCreate can tell that track info was being fetched.
        if(pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Inflates the options menu and keeps share as an always-visible action. The refresh item is
     * kept only when needRefreshAction is set, and its progress starts if showRefreshAction was
     * called before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if(shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // refreshMenuItem is captured only here, so showRefreshAction has an item to expand once
        // the menu exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // if progressWhenReady, then we need to start up progress meter
            if(progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The superclass overload receives both the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * The playlist travels through the manager's static slot because the intent carries only the
     * file name, so the slot must be set before startService.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
            "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.action.SAVE",
            null,
            this,
            Audio622081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622081_playlist.json");
        Audio622081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The label is made visible again because the timer may have stopped while the label was
     * hidden.
     */
    private void stopBlinking()
    {
        // make sure we're showing label
        if(blinkAnimator != null && currentTimeView != null)
        {
            blinkAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    

    /**
     * Each time the menu is shown, checks the submenu items that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem;
        // change menu based on current mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            final SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem itemToCheck = subMenu.findItem(menuId);
                if(itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            final SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch(repeatMode)
                {
                    // Repeat modes other than the three listed check the OFF item.
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem itemToCheck = subMenu.findItem(menuId);
                if(itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode preferredMode, final String notificationMessage)
    {
        final Playlist playlist = this.playlist;
        if(playlist != null)
        {
            // Turning shuffle on shuffles this playlist immediately; turning it off only changes
            // the mode.
            playlist.shuffleMode = preferredMode;
            if(preferredMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if(audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's copy is shuffled only when this screen has no playlist or hasSameOrder
        // reports a different order, so a list that already matches this playlist's order isn't
        // shuffled a second time.
        if(audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = preferredMode;
            // shuffle only if both track sets are different
            if(preferredMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
            {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(preferredMode);
        // save to preferences
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // commit persists the mode synchronously, and getShuffleMode reads this stored
                // value first.
                editor.putString("PLAYLIST_MODE", preferredMode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, so only the indicator buttons show a toast.
        if(notificationMessage != null && notificationMessage.length() > 0)
        {
            showToast(notificationMessage);
        }
    }
    
    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode preferredMode, final String notificationMessage)
    {
        // update audio service
        if(audioService != null)
        {
            audioService.setRepeatMode(preferredMode);
        }
        // set our playlist
        if(playlist != null)
        {
            playlist.repeatMode = preferredMode;
        }
        // set our indicator
        updateRepeatIndicator(preferredMode);
        // save to preferences
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", preferredMode.name());
                editor.commit();
            }
        }

        if(notificationMessage != null && notificationMessage.length() > 0)
        {
            showToast(notificationMessage);
        }
    }
    
    /**
     * SEQUENTIAL resets the icon and dims it to secondaryColor; SHUFFLE keeps the current icon and
     * tints it primaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode preferredMode)
    {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            int color;
            switch(preferredMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK shows the repeat-one icon; only
     * OFF is dimmed to secondaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode preferredMode)
    {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int color;
            switch(preferredMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * After the base class's delayed ad hook, the content ad is loaded into the same container as
     * in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the repeat, shuffle, share, refresh, stop and current-track items; anything not
     * handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share prefers what the service is playing, joining its now-playing text and the
            // current URL with a space. Failing that it uses the playlist's current item, and
            // failing both, the activity title.
            case R.id.share:
            {
                String shareText = "";
                if(audioService != null && audioService.hasTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is formatted the same
                    // way as a context-menu share.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // default text
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ActivityIndex.getTitle(this, fallbackArtId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            // The list position is saved before the playlist is rebuilt, so the rebuilt list can
            // scroll back to it.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Stop goes to the service even when it plays another playlist.
            case R.id.stop:
                if(audioService != null)
                {
                    final Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        
        // The superclass sees the item only when no case handled it.
        return result || super.onOptionsItemSelected(item);
    }


    /**
     * Rebuilds the playlist from the resource arrays through the manager. An expander with this
     * screen's name, modes and id is placed in the manager's static slot, the array ids and file
     * name go into the intent, and the manager is asked to save after expanding. The EXPANDED and
     * ERROR handlers in PlaylistManagerReceiver end the progress shown at the end.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
            "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio622081_PlaylistManager.class);
        // The expander here gets no resource arrays; the arrays travel as ids in the intent.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio622081/playlist_90";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio622081_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622081_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622081_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622081_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622081_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622081_playlist.json");
        // The EXPANDED handler doesn't call savePlaylist; saving is requested here instead.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // The progress shows at once, or when the menu is created if it doesn't exist yet.
        showRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Overrides the base class's no-argument content hook with the audio_main layout.
     */
    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
