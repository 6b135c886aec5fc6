/*
 * Shows one playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, sends commands to a bound playback service as start-service intents, and
 * mirrors the service's broadcasts back into those controls. onStart binds the playback and cache
 * services and registers four local receivers, and onStop saves the playlist and undoes all of
 * that, so the service fields can be null at any other moment. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by a playlist manager service.
 * refreshPlaylistView then installs it and may auto-play. Shuffle and repeat choices persist in
 * shared preferences.
 */
package com.mivorio.dev731714.app805204;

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
 * Activity that shows one playlist, drives the bound AudioService through start-service intents
 * and mirrors its state in the controls. A playlist counts as "playing here" only while
 * isServicePlaylistCurrent() is true, and most UI updates are gated on that.
 */
public class Audio621938 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabledByDefault;
	/**
	 * Shared by every instance. isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static ActivityHelper activityHelper;
	/**
	 * Last swatch color from onToolbarSwatchReady, painted as the background of the inflated music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle and compared with the no_track string to decide whether a new title may overwrite
	 * it.
	 */
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and set to null in onDestroy. Every use checks
	 * it for null because clicks and broadcasts can arrive before the connection does.
	 */
	private AudioService audioService;
	/**
	 * The four receivers are created and registered in onStart only while their field is null.
	 * onStop unregisters each one and sets it back to null, so each start registers each receiver
	 * exactly once.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private boolean cacheBound;
	/**
	 * Null until the cache connection arrives. Until then, several context-menu actions send
	 * start-service intents to the cache service instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only the most recently started sync task is kept. onStop cancels it, and both the cache
	 * connection and refreshPlaylistView start a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog reads it to
	 * fill the sections, and onSaveInstanceState reads it to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog content. showTrackInfo fills these fields, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog shows a section only when its
	 * text is non-empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched behind progress dialog 3. Non-null means a fetch is
	 * pending. It is saved as a parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch for dialog 3. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Url compared by hasNewBadHtml: a live stream whose url equals it skips the network fetch and
	 * shows empty metadata. It is saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays make the playlist expandable through the playlist manager
	 * service. It gates saving in onStop, reloading in onRestart and the manager load path in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. It is cleared once
	 * both the playlist and the playback service are available, so the first track is started at
	 * most once per launch.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when onCreateOptionsMenu removed it or the menu is not
	 * built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem was still null. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled.
	 * onSaveInstanceState reads the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The local playlist shown in the list. The playlist manager broadcasts can replace it, and
	 * the service connection can replace it with the service's own playlist object.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheConnectionState;
	/**
	 * The seek bar and the text and button views are looked up lazily and cached. onStop sets
	 * seekBar and trackTitleView back to null so the next refresh finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ActivityIndex.getTitle to build the fallback share text. It starts at -1.
	 */
	int defaultIconRes;
	/**
	 * A ringtone request waiting for a dialog, a settings screen or a permission result. -1 in
	 * both fields means none is pending. The type field holds the menu group (1 to 3), not the
	 * RingtoneManager type.
	 */
	private int pendingRingtoneType;
	private int pendingTrackIndex;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	/**
	 * One toast is reused, so a new message replaces the text of the toast on screen instead of
	 * stacking another one.
	 */
	private Toast toast;
	/**
	 * Tint for the controls: themeColor for play, pause, previous, next and the time and title
	 * text, accentColor for the shuffle and repeat indicators. applyThemeColors always replaces
	 * accentColor, but replaces themeColor only when a color or a toolbar theme is available.
	 */
	private int themeColor;
	private int accentColor;
	/**
	 * serviceBinding is set before bindService, so a second onStart before the connection arrives
	 * does not bind twice. The connection sets serviceBound, and onStop clears both flags after
	 * unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * These flags gate which context-menu entries and handlers are active. The ringtone entry also
	 * needs telephony, and shareActionEnabled decides whether the share item appears in the
	 * options menu.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * The visibility that the next blink tick applies to the current time text.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that constructed the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate, or -1 until then.
	 */
	private int lastDisplayRotation;
	/**
	 * Track to auto-play, read from the AutoPlayTrack intent extra only on a fresh creation. -1
	 * means none, and it is reset after one attempt.
	 */
	private int autoPlayTrackIndex;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer blinkTimer;
	private Runnable progressUpdater;
	
	static {
		Audio621938.enabledByDefault = true;
		Audio621938.activityHelper = new ActivityHelper();
	}
	
	/**
	 * Sets the -1 sentinels for the pending ringtone, the auto-play track, the icon and the
	 * rotation, and enables every menu option. It also builds the two service connections, the
	 * blink timer and the progress runnable that the lifecycle methods use.
	 */
	public Audio621938() {
		this.defaultIconRes = -1;
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.themeColor = -536870913;
		this.accentColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.shareActionEnabled = true;
		this.blinkVisible = false;
		this.lastDisplayRotation = -1;
		this.autoPlayTrackIndex = -1;
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The service instance is taken from the binder's serviceRef, and later steps
				// still test it for null before use.
				Audio621938.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio621938.this.serviceBound = true;
				Audio621938.this.refreshPlaybackUi();
				// A service that is already paused on this playlist makes the current time text
				// blink at once, as the Paused broadcast does.
				if (Audio621938.this.audioService != null && Audio621938.this.isServicePlaylistCurrent() && Audio621938.this.audioService.getState() == AudioService.PlayerState.Paused) {
					if (Audio621938.this.blinkTimer != null) {
						Audio621938.this.blinkTimer.start();
					}
				}
				if (Audio621938.this.playlist != null && Audio621938.this.audioService != null) {
					final Playlist playlist = Audio621938.this.audioService.getPlaylist();
					// A non-empty service playlist that is the same playlist replaces the local
					// object, so the list and the service share one playlist. An empty or missing
					// one is replaced by the local playlist instead. A different non-empty service
					// playlist is left alone.
					if (playlist != null && playlist.size() != 0) {
						if (Audio621938.this.playlist.isSamePlaylist(playlist)) {
							Audio621938.this.playlist = playlist;
							// Adopting or handing over a playlist here also resets startIndex to 0
							// and turns auto-play off.
							Audio621938.this.audioService.startIndex = 0;
							Audio621938.this.audioService.setAutoPlay(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio621938.this.recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(playlist);
							}
						}
					}
					else {
						Audio621938.this.audioService.setPlaylist(Audio621938.this.playlist);
						Audio621938.this.audioService.startIndex = 0;
						Audio621938.this.audioService.setAutoPlay(false);
					}
					final boolean samePlaylist = Audio621938.this.playlist.isSamePlaylist(Audio621938.this.audioService.getPlaylist());
					// Auto-play may start only when the service is preparing, or is paused on a
					// different playlist. In every other state nothing is started.
					final boolean mayAutoPlay = Audio621938.this.audioService.isPreparing() || (Audio621938.this.audioService.isPaused() && !samePlaylist);
					// An explicit track takes priority over the generic pending auto-play, and
					// both are consumed here even when mayAutoPlay is false. Example:
					// autoPlayTrackIndex 3 with the service preparing calls playTrack(3) and
					// resets the index to -1.
					if (Audio621938.this.autoPlayTrackIndex >= 0) {
						if (mayAutoPlay) {
							Audio621938.this.playTrack(Audio621938.this.autoPlayTrackIndex);
						}
						Audio621938.this.autoPlayTrackIndex = -1;
						Audio621938.this.autoPlayPending = false;
					}
					else if (Audio621938.this.autoPlayPending) {
						if (mayAutoPlay) {
							Audio621938.this.playTrack(0);
						}
						Audio621938.this.autoPlayPending = false;
					}
				}
				// The indicators are redrawn now that the playlist and service modes may have
				// changed.
				Audio621938.this.updateShuffleIndicator(Audio621938.this.getShuffleMode());
				Audio621938.this.updateRepeatIndicator(Audio621938.this.getRepeatMode());
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio621938.this.serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// Marks the cache connection. Before the sync task starts, the cache switches to
				// the store file named in the call and merges this activity's own cache file into
				// it, so the task reconciles the merged records.
				Audio621938.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio621938.this.cacheBound = true;
				Audio621938.this.audioCacheService.switchFile("audio_cache.dat");
				Audio621938.this.audioCacheService.mergeFile("Audio621938_cache.dat");
				Audio621938.this.cacheSyncTask = new CacheSyncTask();
				Audio621938.this.cacheSyncTask.activity = Audio621938.this;
				Audio621938.this.cacheSyncTask.execute();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Clearing cacheBound lets the next onStart bind again.
				Audio621938.this.cacheBound = false;
				Audio621938.this.cacheConnectionState = null;
			}
		};
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Each tick flips the current time text between visible and invisible. stopBlink
				// stops the timer and leaves the text visible.
				if (Audio621938.this.currentTimeView != null) {
					Audio621938.this.currentTimeView.setVisibility(Audio621938.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
					Audio621938.this.blinkVisible = !Audio621938.this.blinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Runs on the seek bar's message queue. It re-posts itself every 1000 ms only
				// while the service is playing, and it ends once onStop has cleared seekBar.
				if (Audio621938.this.audioService != null) {
					if (Audio621938.this.seekBar == null) {
						return;
					}
					final int position = Audio621938.this.audioService.getPosition();
					// A position of -1 from the service shows 0:00 as text.
					if (position == -1) {
						Audio621938.this.seekBar.setProgress(position);
						Audio621938.this.setCurrentTimeText("0:00");
					}
					else {
						Audio621938.this.seekBar.setProgress(position);
						Audio621938.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					if (Audio621938.this.audioService.isPlaying()) {
						Audio621938.this.seekBar.postDelayed(Audio621938.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Builds the share text. Example: title Song, artist A, no album and year 1999 give Song (A,
	 * 1999). Only album and year give Song (Album, 1999), and only year gives Song (1999). An
	 * empty title falls back to the url, and the result is passed through the listening_to format
	 * string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// When hasUrl() is true the url is appended after the formatted title. Otherwise
				// the formatted title is used on its own.
				if (audioItem.hasUrl()) {
					text = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				else {
					text = title;
				}
			}
			else {
				final String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}
	
	/**
	 * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex is the
	 * track index. They are stored as pending because the permission result arrives later. The
	 * group number is also the permission request code, which onRequestPermissionsResult switches
	 * on.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		// Stored first so that the rationale dialog and onRequestPermissionsResult, which run
		// later, know the group and the track.
		this.pendingRingtoneType = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial the reason is shown first. Only the positive button goes on
			// to request the permission, using the stored group as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Any answer other than positive clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio621938.this.pendingRingtoneType = -1;
								Audio621938.this.pendingTrackIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio621938.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio621938.this.pendingRingtoneType);
								return;
							}
							default: {
								Audio621938.this.pendingRingtoneType = -1;
								Audio621938.this.pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio621938.this.pendingRingtoneType = -1;
						Audio621938.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale is needed, so the permission is requested straight away and
			// onRequestPermissionsResult finishes the job.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Maps the menu group to the ringtone type passed to setRingtone: 1→1, 2→2, 3→4.
		switch (requestCode) {
			case 1: {
				this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}
		// The request was handled synchronously, so the pending pair is cleared.
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is the
	 * maximum accepted age in milliseconds, for example 86400000 for one day. The result arrives as
	 * a PlaylistManagerReceiver broadcast.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.action.LOAD", null, this, Audio621938_PlaylistManager.class);
		// savePlaylist and expandPlaylist use the same file name, so load, save and expand all act
		// on one stored playlist.
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621938_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED
		// triggers expandPlaylist.
		startService(intent);
	}
	
	/**
	 * Finishes a track info fetch. The task and the pending item are cleared at once, so a later
	 * save does not record a fetch that has ended. The dialog work is then posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		this.metadataTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Progress dialog 3 is removed before info dialog 2 is shown, so reopening
					// dialog 3 creates it anew.
					Audio621938.this.removeDialog(3);
					String shoutcast;
					// Identity check against the shared empty value. That value, or null, means
					// there is no stream data, which leaves only the item title and description.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						final String separator = System.getProperty("line.separator");
						// Example: item title Radio One and song title Tune give Radio One, a
						// blank line, then Tune.
						if (trackMetadata.getSongTitle().length() > 0) {
							final StringBuilder sb = new StringBuilder();
							sb.append(item.title);
							sb.append(separator);
							sb.append(separator);
							sb.append(trackMetadata.getSongTitle());
							Audio621938.this.trackInfoTitle = sb.toString();
						}
						else {
							Audio621938.this.trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and any other value as online. The five
						// lines are joined with the platform line separator.
						final String statusLine = Audio621938.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						final String listenersLine = Audio621938.this.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners });
						final String peakListenersLine = Audio621938.this.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners });
						final String maxListenersLine = Audio621938.this.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners });
						final String bitrateLine = Audio621938.this.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate });
						final StringBuilder shoutcastBuilder = new StringBuilder();
						shoutcastBuilder.append(statusLine);
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(listenersLine);
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(peakListenersLine);
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(maxListenersLine);
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(bitrateLine);
						shoutcast = shoutcastBuilder.toString();
					}
					else {
						Audio621938.this.trackInfoTitle = item.title;
						shoutcast = "";
					}
					Audio621938.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this item.
					Audio621938.this.trackInfoArtist = "";
					Audio621938.this.trackInfoAlbum = "";
					Audio621938.this.trackInfoYear = "";
					Audio621938.this.trackInfoDescription = item.description;
					// The scroll is reset so the new content starts at the top. onPrepareDialog
					// applies trackInfoScrollY.
					Audio621938.this.trackInfoScrollY = 0;
					Audio621938.this.showingTrackInfo = true;
					Audio621938.this.showDialog(2);
					Audio621938.this.hasNewBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * Static entry point that lets code outside this class pass a fetched result to the private
	 * showTrackInfo.
	 */
	static void showStreamMetadata(final Audio621938 audio, final AudioItem item, final TrackMetadata trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}
	
	/**
	 * Applies the mode to both the local playlist and the service's playlist, then saves it under
	 * PLAYLIST_MODE. message is an optional toast, and null or empty shows nothing.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		// The local playlist is reshuffled each time SHUFFLE is applied.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled separately unless hasSameOrder reports that it
			// already matches the local one. With no local playlist and SHUFFLE, it is shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		// The saved name is what loadShuffleModePref reads first, so it outranks the playlist's
		// own field. commit writes synchronously.
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * SEQUENTIAL shows the shuffle icon tinted with accentColor. SHUFFLE keeps the current
	 * drawable and tints it with themeColor, so the theme color marks the mode as on.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.accentColor;
					break;
				}
				case SHUFFLE: {
					color = this.themeColor;
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF shows the repeat icon in accentColor. ONE_TRACK shows the repeat-one icon in themeColor.
	 * ALL_TRACKS shows the repeat icon and ends with themeColor. The theme color marks repeat as
	 * on.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.accentColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.themeColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.themeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Updates the service, the local playlist, the indicator and the preference in that order. The
	 * preference is what getRepeatMode returns afterwards.
	 */
	private void setRepeatMode(final Playlist.RepeatMode playlistRepeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(playlistRepeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = playlistRepeatMode;
		}
		this.updateRepeatIndicator(playlistRepeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", playlistRepeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or a touch
	 * outside the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * The pause button is shown only when playing and the service is on this activity's playlist.
	 * Otherwise the play button is shown.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// The buttons are looked up once and cached, and missing views are skipped.
		final boolean showPause = playing && this.isServicePlaylistCurrent();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False when the cache service is not bound or the name is empty. Otherwise the name is
	 * resolved through getFilePath and checked on disk.
	 */
	private boolean cachedFileExists(final String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * True only for a non-null url that differs from lastBadHtml. A null url counts as not new.
	 */
	private boolean hasNewBadHtml(final String anObject) {
		return anObject != null && !anObject.equals(this.lastBadHtml);
	}
	
	/**
	 * Used when the app may not write system settings. The positive button opens the system screen
	 * for this package with request code 50, and onActivityResult resumes the stored request. Any
	 * other answer clears it.
	 */
	private void showWriteSettingsDialog(final int pendingRingtoneType, final int pendingTrackIndex) {
		this.pendingRingtoneType = pendingRingtoneType;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio621938.this.pendingRingtoneType = -1;
						Audio621938.this.pendingTrackIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
						Audio621938.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio621938.this.pendingRingtoneType = -1;
						Audio621938.this.pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio621938.this.pendingRingtoneType = -1;
				Audio621938.this.pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the service's current track. Nothing happens
	 * when the service holds a different logical playlist, and when the service has no playlist
	 * the new one is installed directly.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The index is carried over only when the service's playlist differs from the
				// local one. The service index is kept if its item matches the service's current
				// item. Otherwise the current item is searched in newPlaylist, first as an item
				// and then by url. Example: a current index of -1, with the current item's url at
				// row 2 of newPlaylist, gives index 2.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the new playlist reports the same state.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * color == -1 means there is no swatch color, so the accent color of the toolbar theme is used.
	 * accentColor is a tint derived from themeColor and is used only for the shuffle and repeat
	 * indicators.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		}
		else {
			this.themeColor = color;
		}
		// accentColor starts as the theme color. When the toolbar theme resolves, it becomes that
		// theme's secondary color derived from the theme color.
		this.accentColor = this.themeColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.themeColor);
		}
		final ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}
		final TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.themeColor);
		}
		final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.themeColor);
		}
	}
	
	/**
	 * trackIndex is the track index and ringtoneType the ringtone type (1, 2 or 4). Live streams
	 * cannot be set. Type 1 (ringtone) also needs telephony.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		// The checks run in order: external storage mounted, playlist present, valid index and
		// item, not a live stream, then telephony for type 1 only. Example: type 2 on a device
		// with no phone goes ahead, while type 1 shows the wifi message. The item, the playlist
		// folder and the type go to SetRingtoneService, whose result comes back as a broadcast.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Finds and caches the total time view on first use, and does nothing if the view is absent.
	 */
	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * Selects trackIndex locally and reads the item through the adapter, so the recycler view must
	 * exist. Only with both an item and a service does it hand the playlist over and send the play
	 * action with TRACK_INDEX. If the service is not bound, the same intent is used to bind and
	 * the connection callback refreshes the controls. Otherwise they refresh at once.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Forgets the cached title view so the next setTrackTitle looks it up again.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.refreshPlaybackUi();
			}
		}
	}
	
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	/**
	 * Gives audio_event, which is Audio lowercased plus _event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio621938_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Maps RingtoneManager types to label strings: 4 alarm, 1 ringtone, 2 notification. Any other
	 * value throws; for example, 3 gives Invalid type: 3. This is why callers pass types rather
	 * than menu groups.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int nameResId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE: {
					nameResId = R.string.ringtone;
					break;
				}
				case RingtoneManager.TYPE_NOTIFICATION: {
					nameResId = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
				}
			}
		}
		else {
			nameResId = R.string.alarm_sound;
		}
		return this.getString(nameResId);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared helper with the material key.
		return Audio621938.activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private void setTrackTitle(final String statusText) {
		// statusText is stored even when there is no view, so it survives into the bundle and into
		// later checks against no_track.
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}
	
	@Override
	public final void onItemClick(final int playlistIndex) {
		// Negative positions are ignored.
		if (playlistIndex < 0) {
			return;
		}
		this.playTrack(playlistIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		// The menu item id is the row position and the group id selects the action, so
		// onContextItemSelected recovers both. The track info entry needs a non-null item, and the
		// ringtone entry also needs telephony.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the write-settings request code from showWriteSettingsDialog. If permission is now
		// granted and a request is stored, it continues through setSoundWithPermission, which may
		// still ask for storage permission. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					this.setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			// Play hands the local playlist to the service and starts its current track, or track
			// 0 when there is no playlist.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service is on this playlist, previous and next are sent to it. Otherwise
			// only the local selection moves and the list redraws, without playback. With no
			// playlist at all an error is shown.
			if (this.isServicePlaylistCurrent()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (this.isServicePlaylistCurrent()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			final Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id carries the row index. An id of -1 goes to the superclass.
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Track info stores the item and shows progress dialog 3. onPrepareDialog then starts the
		// fetch from the stored item.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.pendingTrackInfoItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission through setSoundWithPermission. The group number is passed on unchanged.
			case 1: {
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(1, itemId);
					}
					else {
						this.showWriteSettingsDialog(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(2, itemId);
					}
					else {
						this.showWriteSettingsDialog(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(3, itemId);
					}
					else {
						this.showWriteSettingsDialog(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if (this.shareMenuEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							final String nowPlayingText = this.buildNowPlayingText(item);
							// An empty share text falls back to a listening_to message built from
							// ActivityIndex.getTitle.
							final String text = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.defaultIconRes)) : nowPlayingText;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			// Download, then play. The play intent carries the track, the playlist id, the manager
			// prefix, an optional title and a pending intent that reloads the playlist file. It is
			// wrapped in a pending intent and handed to the cache service, either directly or
			// inside a download intent. Intent equality ignores extras, so the distinct request
			// codes from IdGenerator keep pending intents for different tracks apart.
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621938_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
						}
						final Intent loadIntent = Audio621938_PlaylistManager.createLoadIntent(this, "Audio621938_playlist.json");
						playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadAudio(item.url, false, true, service);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", service);
								this.startService(downloadIntent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// A plain download without auto-play, only for downloadable items that are not live
			// streams.
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							final Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
							intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
							this.startService(intent);
						}
						else {
							this.audioCacheService.download(item.url);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			}
			// Both groups play the chosen row.
			case 14:
			case 15: {
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop apply only when the row is the service's current track on this
			// playlist, so another row's menu cannot interrupt what is playing.
			case 16: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			// Restarts from the beginning. On the current track the service seeks to 0 and the
			// stored cache progress is reset. For any other row only the cache progress is reset,
			// which needs the cache service. The list redraws when something was reset.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean positionReset = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
						}
						positionReset = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
						positionReset = true;
					}
					if (positionReset) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy of the item, directly or through a delete intent when the
			// cache service is not bound.
			case 19: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.audioCacheService == null) {
							final Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
							this.startService(intent);
						}
						else {
							this.audioCacheService.deleteCached(item.url);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		// Every group handled above reports the event as consumed.
		return true;
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio621938_activity_title);
		// Inflates the music controls into the stub, and hides the stub if inflation returns
		// nothing.
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own id. onToolbarSwatchReady depends on this when it
			// looks up R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The list uses a fixed-size linear layout. refreshPlaylistView sets its adapter later.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// True while track info is shown or still being fetched.
		boolean trackInfoActive;
		// Restores what onSaveInstanceState wrote, under the same keys. A pending track info item
		// also counts as track info being active.
		if (bundle != null) {
			trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoActive;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				trackInfoActive = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The auto-play track is read only on a fresh creation, so recreating the activity
			// after a rotation does not start it again.
			if (bundle == null) {
				this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Fresh launches auto-play unless they were opened from a notification.
		this.autoPlayPending = bundle == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from its saved file. The
		// maximum age is one day (86400000 ms), or 0 when track info is showing or pending. A
		// non-expandable playlist is built at once from the resource arrays with the saved modes
		// and shown.
		if (!Audio621938_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621938_track_types, R.array.Audio621938_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio621938/playlist_54";
				final Playlist.PlaylistExpander id = expander.fromResources(this, R.array.Audio621938_track_files, R.array.Audio621938_track_titles, R.array.Audio621938_track_descriptions, R.array.Audio621938_track_types);
				id.expandMode = Playlist.ExpandMode.AUTOMATIC;
				id.shuffleMode = this.getShuffleMode();
				id.repeatMode = this.getRepeatMode();
				id.playlistId = this.getClass().getName();
				this.playlist = id.build();
				this.refreshPlaylistView();
			}
		}
		else {
			// The manager is already working. The flags are recomputed only on a fresh creation,
			// and the spinner runs while the manager expands. Its broadcast will deliver the
			// playlist.
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621938_track_types, R.array.Audio621938_track_files);
			}
			if (Audio621938_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// The volume keys control media volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastDisplayRotation = defaultDisplay.getRotation();
		}
		// -1 means there is no swatch yet, so the colors come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		this.applyThemeColors(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item is kept as an always-visible action; otherwise it is
		// removed.
		if (this.shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshSpinner();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// These are managed dialogs. Dialog 2 is the track info dialog, whose view is kept for
		// onPrepareDialog. Dialog 3 is the indeterminate progress shown while the info is fetched.
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio621938.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio621938.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next showDialog(3) builds it again.
						if (Audio621938.this.metadataTask != null) {
							Audio621938.this.metadataTask.cancel(true);
							Audio621938.this.metadataTask = null;
							Audio621938.this.pendingTrackInfoItem = null;
							Audio621938.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped before the superclass tears
		// down.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// Only reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the manager rebuilds the playlist, and
				// refreshPlaylistView restores it.
				this.saveListState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String shareText = "";
				// When the service has a track, the share text is the listening_to sentence with
				// the now-playing text (unless that text is no_track), followed by a space and the
				// item url. Example: text Song and url u give the listening_to sentence for Song,
				// then u.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.defaultIconRes)) : shareText;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items return false, so the superclass also receives them.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onPause() {
		// Saves the list scroll position and the player state each time the activity leaves the
		// foreground.
		super.onPause();
		this.saveListState();
		this.retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled on every show. The title falls back to track_has_no_title. Artist,
		// album, year, shoutcast and description each show their heading, divider and text only
		// when the text is non-empty.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					}
					else {
						title = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the restored scroll offset is applied after the new text
							// is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio621938.this.trackInfoScrollY);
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
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch for the stored item. A live stream with a new url fetches
			// stream metadata, while one whose url equals lastBadHtml shows empty metadata at
			// once. An asset reads its file descriptor, and anything else fetches stream info by
			// url. Without an item, a closure is posted instead.
			final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
			if (pendingTrackInfoItem != null) {
				if (pendingTrackInfoItem.type.isLiveStream()) {
					if (this.hasNewBadHtml(pendingTrackInfoItem.url)) {
						this.pendingTrackInfoItem = pendingTrackInfoItem;
						final Audio621938Closure16 metadataCallback = new Audio621938Closure16(this, pendingTrackInfoItem);
						final MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[] { pendingTrackInfoItem.url });
						return;
					}
					this.showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
					return;
				}
				this.pendingTrackInfoItem = pendingTrackInfoItem;
				final Audio621938Closure17 streamInfoTaskCallback = new Audio621938Closure17(this, pendingTrackInfoItem);
				if (pendingTrackInfoItem.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoTaskCallback);
					this.metadataTask = assetInfoTask;
					try {
						final String uri = pendingTrackInfoItem.url;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// The asset path is the folder and the url joined with a slash, or the url
						// alone when there is no folder. Example: folder music and url a.mp3 give
						// music/a.mp3.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio621938Closure18(this, pendingTrackInfoItem));
						}
						return;
					}
				}
				final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoTaskCallback);
				this.metadataTask = streamInfoTask;
				streamInfoTask.execute(new String[] { pendingTrackInfoItem.url });
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Audio621938Closure19(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Each time the menu opens, checks the submenu items that match the current shuffle and
		// repeat modes.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 are the menu groups from setSoundWithPermission. If the first
		// result is a grant, that sound is set for the stored track. Other codes go to the
		// superclass.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared for every request code, whether granted, denied or
		// unrelated.
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is refreshed from the manager's status. EXPANDED expands it
		// again, and SAVED reloads the file, accepting up to one day of age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio621938_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The keys must match those read in onCreate. The scroll offset is taken from the live
		// dialog and written only while track info is showing.
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0 unless a binding is active or in progress.
		// BIND_AUTO_CREATE creates the service if needed.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start that has no cache connection.
		if (!this.cacheBound) {
			this.bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The state, text, position, track and error broadcasts all reach AudioServiceReceiver.
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.audioCacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		// Draws the controls from whatever service state is already known. The connection callback
		// refreshes them again once the service is bound.
		this.refreshPlaybackUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is still saving or expanding it.
		if (this.playlistExpandable && !Audio621938_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding clears both flags so that onStart binds again next time.
		if (this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.stopBlink();
		// Dropping seekBar ends the progress runnable on its next run. Both views are looked up
		// again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int themeColor) {
		// -1 means there is no swatch, so the background stays unchanged. applyThemeColors
		// receives themeColor as given and resolves -1 itself.
		if (swatch != -1) {
			this.toolbarColor = swatch;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(themeColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then restores the
	 * scroll position and starts a cache sync. With both playlist and service present it applies
	 * the same one-time auto-play rule as the service connection: an explicit track first,
	 * otherwise track 0 when auto-play is pending, and only while the service is preparing or
	 * paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621938));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListScroll();
		// A playlist that arrives after the cache service connected is synced here.
		if (Audio621938.this.audioCacheService != null) {
			Audio621938.this.cacheSyncTask = new CacheSyncTask();
			Audio621938.this.cacheSyncTask.activity = Audio621938.this;
			Audio621938.this.cacheSyncTask.execute();
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrackIndex >= 0) {
				final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			}
			else {
				// Nothing is pending, so it returns before clearing anything.
				if (!this.autoPlayPending) {
					return;
				}
				final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * Shuffle and repeat use this named file, while the list position and player state use the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// The stored mode comes first, with OFF when none was saved. The playlist, then the
		// service, then OFF are used only when no preferences object is returned. An unknown
		// stored name makes valueOf throw.
		Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	
	private void restoreListScroll() {
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListState() {
		if (this.layoutManager == null) {
			return;
		}
		// The first fully visible row, or 0 when no row is fully visible and the layout manager
		// reports -1.
		final int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		int listIndex;
		if (index != -1) {
			listIndex = index;
		}
		else {
			listIndex = 0;
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				// When a playlist exists, the player state name and the current index are saved
				// with the row.
				if (this.playlist != null) {
					edit.putString("playerState", this.playlist.playerState.name());
					edit.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
	
	private boolean isServicePlaylistCurrent() {
		// The single gate for playing here: a service exists, a local playlist exists, and the
		// service's playlist is the same logical playlist.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for writing settings, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		// Compares against the mounted state string returned by Environment.
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	private void startRefreshSpinner() {
		boolean startRefreshSpinning;
		// With a menu item, the action view is expanded now. Without one, the request is
		// remembered in startProgressWhenReady for onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startRefreshSpinning = false;
		}
		else {
			startRefreshSpinning = true;
		}
		this.startProgressWhenReady = startRefreshSpinning;
	}
	
	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// Collapsing also drops any remembered request.
		this.startProgressWhenReady = false;
	}
	
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call; without it nothing is drawn.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		// When the service is not on this playlist, the controls show the idle state with no_track
		// as the title, the blink stops, and the rows redraw.
		if (this.audioService == null || !this.isServicePlaylistCurrent()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlink();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else {
			this.seekBar.setEnabled(true);
			// The bar maximum is the duration and the progress is the position; -1 for either
			// shows 0:00. The title is replaced only when no title view is cached, no status is
			// stored, or the status is no_track.
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				String currentTimeText;
				if (position != -1) {
					this.seekBar.setProgress(position);
					currentTimeText = TimeFormatter.format(position);
				}
				else {
					this.seekBar.setProgress(0);
					currentTimeText = "0:00";
				}
				this.setCurrentTimeText(currentTimeText);
				final int duration = this.audioService.getDuration();
				String totalTimeText;
				if (duration != -1) {
					totalTimeText = TimeFormatter.format(duration);
				}
				else {
					totalTimeText = "0:00";
				}
				this.setTotalTimeText(totalTimeText);
				// Starts the once-per-second progress loop while the service is playing.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.seekBar.setProgress(0);
			}
			// A new listener is installed on each refresh and replaces the previous one.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only changes made by the user (fromUser == true) seek, and only on this
					// activity's playlist.
					if (fromUser && Audio621938.this.audioService != null) {
						if (Audio621938.this.isServicePlaylistCurrent()) {
							Audio621938.this.audioService.seekTo(progress);
						}
						Audio621938.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}
				
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}
	
	private void expandPlaylist() {
		// Starts a rebuild. An expander with the same name, id and modes as in onCreate is stored
		// as the manager's current playlist. The resource array ids and the file name go in the
		// intent, and the manager is asked to save after expanding. The answer arrives as
		// PLAYLIST_EXPANDED or ERROR.
		final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio621938_PlaylistManager.class);
		final Playlist.PlaylistExpander setId = new Playlist.PlaylistExpander(this);
		setId.name = "Audio621938/playlist_54";
		setId.expandMode = Playlist.ExpandMode.AUTOMATIC;
		setId.shuffleMode = this.getShuffleMode();
		setId.repeatMode = this.getRepeatMode();
		setId.playlistId = this.getClass().getName();
		Audio621938_PlaylistManager.setCurrentPlaylist(setId.build());
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621938_track_files);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621938_track_titles);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621938_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621938_track_types);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621938_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}
	
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.action.SAVE", null, this, Audio621938_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621938_playlist.json");
		// The playlist travels through the manager's static current playlist because the intent
		// carries only the file name. It is set before the service starts.
		Audio621938_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	private void stopBlink() {
		// Acts only when both the timer and the view exist, and leaves the text visible.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Receives the ringtone service's success and error broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// attachToService is decided against the old local playlist before it is replaced.
			// Examples: a null service gives false, a null service playlist gives true, and a
			// service on another playlist gives false. The new playlist takes the saved modes, is
			// synced, shown and saved again, and is handed to the service when attaching.
			if ("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean attachToService = true;
				if (Audio621938.this.audioService == null
						|| Audio621938.this.audioService.getPlaylist() != null && !Audio621938.this.audioService.getPlaylist().isSamePlaylist(Audio621938.this.playlist)) {
					attachToService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio621938.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio621938.this.getShuffleMode();
				final Playlist currentPlaylist = Audio621938_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio621938.this.playlist = currentPlaylist;
					Audio621938.this.playlist.repeatMode = repeatMode;
					Audio621938.this.playlist.shuffleMode = shuffleMode;
					Audio621938.this.syncServicePlaylist(Audio621938.this.playlist);
					Audio621938.this.refreshPlaylistView();
					Audio621938.this.updateShuffleIndicator(Audio621938.this.getShuffleMode());
					Audio621938.this.updateRepeatIndicator(Audio621938.this.getRepeatMode());
					Audio621938.this.savePlaylist();
					if (attachToService) {
						Audio621938.this.audioService.setPlaylist(Audio621938.this.playlist);
						Audio621938.this.audioService.startIndex = 0;
					}
					Audio621938.this.refreshPlaybackUi();
					// Restarts the blink when the service is paused on this playlist.
					if (Audio621938.this.audioService != null && Audio621938.this.isServicePlaylistCurrent() && Audio621938.this.audioService.getState() == AudioService.PlayerState.Paused && Audio621938.this.blinkTimer != null) {
						Audio621938.this.blinkTimer.start();
					}
				}
				return;
			}
			if ("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no stored playlist, so it is rebuilt from the resources.
				Audio621938.this.expandPlaylist();
				return;
			}
			// Handles the expanded playlist with the same steps as a loaded one, except that it is
			// not saved again, because the expand request asks the manager to save. The spinner
			// stops even when no playlist came back.
			if ("com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = true;
				if (Audio621938.this.audioService == null
						|| Audio621938.this.audioService.getPlaylist() != null && !Audio621938.this.audioService.getPlaylist().isSamePlaylist(Audio621938.this.playlist)) {
					attachToService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio621938.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio621938.this.getShuffleMode();
				final Playlist currentPlaylist = Audio621938_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio621938.this.playlist = currentPlaylist;
					Audio621938.this.playlist.repeatMode = repeatMode;
					Audio621938.this.playlist.shuffleMode = shuffleMode;
					Audio621938.this.syncServicePlaylist(Audio621938.this.playlist);
					Audio621938.this.refreshPlaylistView();
					Audio621938.this.updateShuffleIndicator(Audio621938.this.getShuffleMode());
					Audio621938.this.updateRepeatIndicator(Audio621938.this.getRepeatMode());
					if (attachToService) {
						Audio621938.this.audioService.setPlaylist(Audio621938.this.playlist);
						Audio621938.this.audioService.startIndex = 0;
					}
				}
				Audio621938.this.stopRefreshSpinner();
				return;
			}
			// Errors carry a status name. ERROR_EXPANDING stops the spinner, and other statuses
			// are ignored.
			if (!"com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							Audio621938.this.stopRefreshSpinner();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}
	
	/**
	 * Mirrors playback broadcasts into the controls, and ignores all of them while the service is
	 * on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio621938.this.isServicePlaylistCurrent()) {
				return;
			}
			if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				// Preparing shows the title and the pause button and resets the time. Stopped
				// resets the time, shows play and clears the title unless it is no_track. Playing
				// redraws everything, which restarts the progress loop. Paused shows play and
				// starts the blink.
				switch (AudioService.PlayerState.valueOf(stringExtra)) {
					case Preparing: {
						if (Audio621938.this.audioService != null) {
							Audio621938.this.setTrackTitle(Audio621938.this.audioService.getNowPlayingText());
						}
						Audio621938.this.updatePlayPauseButtons(true);
						Audio621938.this.stopBlink();
						if (Audio621938.this.seekBar != null) {
							Audio621938.this.seekBar.setProgress(0);
						}
						Audio621938.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (Audio621938.this.seekBar == null) {
							Audio621938.this.seekBar = (SeekBar) Audio621938.this.findViewById(R.id.seekbar);
						}
						if (Audio621938.this.seekBar != null) {
							Audio621938.this.seekBar.setProgress(0);
						}
						Audio621938.this.setCurrentTimeText("0:00");
						Audio621938.this.updatePlayPauseButtons(false);
						Audio621938.this.stopBlink();
						if (Audio621938.this.statusText != null && !Audio621938.this.statusText.equals(Audio621938.this.getString(R.string.no_track))) {
							Audio621938.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio621938.this.refreshPlaybackUi();
						Audio621938.this.updatePlayPauseButtons(true);
						Audio621938.this.stopBlink();
						break;
					}
					case Paused: {
						Audio621938.this.updatePlayPauseButtons(false);
						if (Audio621938.this.blinkTimer != null) {
							Audio621938.this.blinkTimer.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// The rows redraw after any state change so that per-row state follows the
				// service.
				final RecyclerView.Adapter adapter = Audio621938.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio621938.this.seekBar != null) {
					// A missing position extra reads as 0.
					final int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
					Audio621938.this.seekBar.setProgress(position);
					Audio621938.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the title is something other than no_track, matching the Stopped
				// handling.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio621938.this.audioService != null && Audio621938.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio621938.this.statusText != null && !Audio621938.this.statusText.equals(Audio621938.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = Audio621938.this.getString(R.string.no_track);
				}
				Audio621938.this.setTrackTitle(nowPlayingText);
				return;
			}
			// Errors replace the title with the message when one is given.
			if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio621938.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Reconciles, on a worker thread, the cache service's per-url records with the files on disk
	 * and with what the service is playing. It reads the activity's fields directly, returns
	 * whether any record changed, and stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Set by the creator before execute is called.
		 */
		Audio621938 activity;
		
		@Override
		protected final Boolean doInBackground(final Object... params) {
			final Playlist playlist = this.activity.playlist;
			final AudioService audioService = this.activity.audioService;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist) {
						currentItem = audioService.getCurrentItem();
					}
					else {
						// For another playlist an empty item is used, so no row matches as
						// current.
						currentItem = AudioItem.empty();
					}
					final int size = playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							final boolean sameItem = item.matches(currentItem);
							if (this.activity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached flag is cleared when caching is off or the file is
									// gone. A downloaded record without the flag gets the flag
									// when the file exists, and goes back to NONE otherwise.
									if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items download when auto-download is on and the item is
								// downloadable and not live. PLAYING or STREAMING rows that are
								// not the current item on this playlist become STOPPED.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
									this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused.
							if (samePlaylist && sameItem) {
								if (audioService.isPlaying()) {
									AudioCacheService audioCacheService;
									CacheItem.CacheState state;
									if (audioService.isStreaming()) {
										audioCacheService = this.activity.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										audioCacheService = this.activity.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
									audioCacheService.setItemState(uri, state);
									changed = true;
								}
								else if (audioService.isPaused()) {
									this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file reconciliation runs, and records that need
					// no change are skipped with continue.
					final int size = playlist.size();
					for (int j = 0; j < size && !this.isCancelled(); ++j) {
						final AudioItem item = playlist.getItem(j);
						if (item != null) {
							final String uri = item.url;
							if (this.activity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				final AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Boolean changed) {
			// The list redraws only when the task was not cancelled and changed something.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
