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
 * Acts as its own click, row-click and row-context-menu listener. The controls wired in onCreate
 * and the PlaylistAdapter created in refreshList therefore all route back into onClick,
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio621955 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Request codes 1 to 3 say which sound slot is being set. They travel through
	 * pendingRequestCode and come back in onRequestPermissionsResult, where each maps to a
	 * RingtoneManager type. They must stay distinct from each other and from 50, which
	 * onActivityResult uses for the write-settings screen.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SET_ALARM_REQUEST_CODE = 3;
	/**
	 * Playlist file name passed to Audio621955_PlaylistManager for load, expand-and-save and save
	 * requests, and for the load intent attached to download-then-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio621955_playlist.json";
	/**
	 * File the cache service switches to once bound; a second file is merged into it straight
	 * after.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Name given to each PlaylistExpander built here, both for the resource-backed playlist in
	 * onCreate and for expansion requests.
	 */
	private static final String CACHE_KEY = "Audio621955/playlist_60";
	/**
	 * IDs of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context-menu group IDs: onContextItemSelected switches on the group, while the item ID
	 * carries the playlist position. onCreateItemContextMenu adds only the info, ringtone,
	 * notification, alarm and share groups, but onContextItemSelected handles every group listed
	 * here.
	 */
	private static final int MENU_GROUP_GET_TRACK_INFO = 6;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_PLAY_TRACK = 11;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESTART_TRACK = 18;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
	private static final int MENU_GROUP_PLAY_FROM_SERVER = 14;
	private static final int MENU_GROUP_PLAY_FROM_WEB = 15;

	private static boolean sEnabled = true;

	/**
	 * Shared by all instances; used only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Feature switches checked both when the context menu is built and again when a choice is
	 * handled, so turning one off hides the entry and also ignores a stale selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Passed to ActivityIndex.getTitle when a generic share text must be built.
	 */
	int lastContextId = -1;
	/**
	 * Hold the sound slot and playlist position across the permission dialogs and the
	 * write-settings screen; -1 in either means nothing is pending. The grant, deny and cancel
	 * paths reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The list shown in the RecyclerView. Once the player binds, it can be replaced by the
	 * service's own Playlist object when the two describe the same playlist, and from then on both
	 * sides share one object.
	 */
	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so quick mode changes replace the message on screen instead of queueing
	 * more toasts.
	 */
	private Toast toast = null;
	private PlaylistLoader cacheRequest;
	/**
	 * Set by cacheConnection's callbacks and cleared in onStop; onStart binds again only while it
	 * is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * bindingInProgress stops onStart from binding twice while a bind is pending. It is set before
	 * each bindService call and cleared in onStop together with serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioService audioService;
	/**
	 * Toggled by blinkTimer's runnable to flash the elapsed-time label while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread; dialog work after background metadata lookups goes through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * autoPlayTrack holds the track index from the launching intent, or -1 for none.
	 * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification.
	 * Whichever of onServiceConnected or refreshList first has both a playlist and the service
	 * consumes these, so auto-play is attempted at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private TextView titleView;
	/**
	 * Last text put in the title view. It is compared with the no_track string to decide whether
	 * the service's now-playing text may overwrite it, and it is saved across recreation.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them and onPrepareDialog reads them;
	 * they are also kept in the saved state, so the dialog can be rebuilt after recreation at the
	 * same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * refreshAnimating remembers a spinner request made before the options menu existed,
	 * needRefresh decides whether the refresh item is kept at all, and playlistExpandable selects
	 * the manager-driven playlist path.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefresh;
	private boolean retainingConfig;
	private boolean playlistExpandable;

	/**
	 * True while the info dialog is on screen; its OK and cancel handlers clear it. On recreation
	 * it makes onCreate pass a maximum playlist age of 0 instead of a day.
	 */
	boolean showingTrackInfo;
	/**
	 * hasNewHtml refuses a metadata fetch for a URL equal to this value; it is saved and restored
	 * with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being looked up. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
	 * read in onPrepareDialog, and cleared when showTrackInfo runs or the progress dialog is
	 * cancelled. A non-null value in the saved state marks a restore in the middle of a lookup.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask metadataTask;
	private View trackInfoView;

	/**
	 * accentColor tints the transport buttons and time labels; tintColor tints the shuffle and
	 * repeat indicators in their off state. Both start at fixed values and are recomputed by
	 * applyThemeColors.
	 */
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Runs when the AudioService bind completes: it stores the service, refreshes the controls,
	 * settles which Playlist object both sides use, then consumes any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The service comes through the binder's serviceRef; later steps still test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist is settled, so the seek bar and title show the service's
			// state right away.
			refreshPlayerState();

			// A paused service on this playlist makes the elapsed time flash, as
			// AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isServicePlaylistCurrent()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours, with auto-play turned
				// off so nothing starts yet.
				if (serviceList == null || serviceList.size() == 0) {
					// Service has no playlist yet, hand it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// Check to see if this is the same playlist
					if (playlist.isSamePlaylist(serviceList)) {
						// Use service list
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the adopted list too, so the rows show the
						// same object the service moves through.
						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null)
							pa.setPlaylist(serviceList);
					}
				}

				// Auto-play runs only when the service is preparing, or is paused on a different
				// playlist. A service paused on this same playlist is left alone, so the user's
				// paused track is not restarted. The request is consumed either way; for example,
				// autoPlayTrack 3 with the service paused on another list plays track 3, then
				// resets to -1.
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isPreparing() || (audioService.isPaused() && !isSameList);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// Icons are refreshed last, after the playlist is settled, because getShuffleMode and
			// getRepeatMode can fall back to the playlist or the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared here; audioService keeps its last reference until onDestroy
		// sets it to null.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Once the cache service is bound, it selects the cache file, merges a second file into it,
	 * and then starts a CacheSyncTask that checks cache entries against the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// switchFile and mergeFile run before the sync task starts, so the sync reads the
			// selected cache.
			cacheService.switchFile(CACHE_FILENAME);
			cacheService.mergeFile("Audio621955_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio621955.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; stopBlinking stops the
	 * timer and forces the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position, updates the seek bar and elapsed time, and posts itself again
	 * after 1000 ms while playing. It stops by not posting again once playback stops, or at once
	 * if the service or seek bar is gone. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}
			else {
				// A progress of -1 is clamped to the bar's minimum of 0, so the bar resets.
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			// if playing, repeat in a second
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Static entry for callbacks that hold only the activity; it forwards to showTrackInfo, which
	 * does its UI work on the handler.
	 */
	static void showStreamMetadata(Audio621955 audio, AudioItem item, TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playing.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Each entry uses the row's position as its item ID,
	 * so onContextItemSelected can find the track again. An invalid position gets no entries, and
	 * the info entry appears only when the row has an AudioItem.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist == null)
			return;
		if (!this.playlist.isValidIndex(position)) {
			return;
		}
		AudioItem track = this.playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(MENU_GROUP_GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when hasTelephony is true, which includes the case where no
		// TelephonyManager is available.
		if (this.ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled) {
			menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled) {
			menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled) {
			menu.add(MENU_GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio621955_activity_title);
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
	 * The helper answers with a fixed key whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
	 * chain goes on to the storage permission for the saved slot and position; otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons go to the service through intents. When the service does not hold this
	 * playlist, prev and next fall back to moving the local playlist's cursor and redrawing the
	 * rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play button
			if (audioService != null) {
				// Play first hands the service our playlist, then plays the playlist's current
				// index, or 0 when there is no playlist. PLAYER_TYPE 0 matches the value sent when
				// binding.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio621955.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			// Pause button
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio621955.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			// Stop button
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio621955.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// Previous track button
			if (isServicePlaylistCurrent()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio621955.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (viewId == R.id.next) {
			// Next track button
			if (isServicePlaylistCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio621955.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// counts as on and switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode each time.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item ID is the playlist position set when the menu was built, and the group picks the
	 * action. An ID of -1 or an unknown group goes to the superclass. Every handled group returns
	 * true, even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		AudioItem track;
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// The ringtone, notification and alarm groups have their own request codes
				// to tell the three ringtone types apart through the permission flow;
				// onRequestPermissionsResult maps them back the same way.
				case MENU_GROUP_SET_RINGTONE:
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							// The chain is: write-settings first, then storage permission, then
							// setAsRingtone; the menu index travels in pendingTrackIndex.
							requestStoragePermission(SET_RINGTONE_REQUEST_CODE, index);
						}
						else {
							// Without the WRITE_SETTINGS grant, the settings screen comes first
							// and onActivityResult continues with the storage step.
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, index);
						}
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_NOTIFICATION_REQUEST_CODE, index);
						}
						else {
							requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, index);
						}
					}
					break;
				case MENU_GROUP_SET_ALARM:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_ALARM_REQUEST_CODE, index);
						}
						else {
							requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, index);
						}
					}
					break;
				case MENU_GROUP_SHARE_TRACK:
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							track = this.playlist.getItem(index);
							if (track != null) {
								String body = buildNowPlayingText(track);
								// If we don't have any track info, use the default title
								if (body.length() == 0) {
									String title = ActivityIndex.getTitle(this, this.lastContextId);
									body = getString(R.string.listening_to, title);
								}
								// A plain-text ACTION_SEND lets the user pick any app that accepts
								// shared text.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, body);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
				// Play-after-download, offered only for downloadable tracks that are not live
				// streams. A PLAY intent for AudioService is wrapped in a PendingIntent and handed
				// to the cache service together with the download. The play intent itself also
				// carries a PendingIntent for a playlist LOAD request.
				case MENU_GROUP_PLAY_TRACK:
					if (this.playlist != null) {
						track = this.playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// A separate request code from IdGenerator.next keeps each
							// PendingIntent distinct; an equal code with an equal intent would
							// return an existing PendingIntent, since extras do not count in that
							// match.
							int requestCode = IdGenerator.next();

							Playlist playlist = this.playlist;
							String trackTitle = track.title;

							Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621955_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Audio621955_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							int playlistLoadRequestCode = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, playlistLoadRequestCode, loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// A bound cache service gets the download request directly. Otherwise
							// an explicit DOWNLOAD intent with AUTOPLAY true starts the service
							// and carries the same PendingIntent.
							if (pendingIntent != null) {
								if (this.cacheService != null) {
									this.cacheService.downloadAudio(track.url, false, true, pendingIntent);
								}
								else {
									// Cache service not bound, start a download that plays when done
									Intent cacheIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", track.url);
									cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_GROUP_PAUSE_TRACK:
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track; other rows are ignored.
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
							if (this.playlist.isCurrentIndex(index)) {
								this.audioService.startIndex = 0;
								this.audioService.setAutoPlay(false);
								Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio621955.this, this.audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_STOP_TRACK:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
							if (this.playlist.isCurrentIndex(index)) {
								this.audioService.startIndex = 0;
								this.audioService.setAutoPlay(false);
								Intent intent = new Intent(this.audioService.getStopAction(), null, Audio621955.this, this.audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_RESTART_TRACK:
					// Restarting the current track seeks the service to 0 and resets its stored
					// progress. For any other row only the stored progress for its URL is reset,
					// and that needs the bound cache service. The rows are redrawn only if
					// something changed.
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress2(this.playlist.getUrl(index), 0);
							}
							changed = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.setProgress2(this.playlist.getUrl(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_TRACK:
					// Downloads skip live streams and tracks that are not downloadable. AUTOPLAY
					// false stops the unbound path from starting playback.
					if (this.playlist != null) {
						track = this.playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(track.url);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", track.url);
								intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; while it is unbound this choice
					// does nothing.
					if (this.playlist != null && this.cacheService != null) {
						track = this.playlist.getItem(index);
						if (track != null) {
							this.cacheService.cancelDownload(track.url);
						}
					}
					break;
				case MENU_GROUP_DELETE_DOWNLOAD:
					// Deleting works bound or unbound; the unbound path sends a DELETE intent
					// carrying the track URL.
					if (this.playlist != null) {
						track = this.playlist.getItem(index);
						if (track != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCached(track.url);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", track.url);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_PLAY_FROM_SERVER:
				case MENU_GROUP_PLAY_FROM_WEB:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_GET_TRACK_INFO:
					// Stores the row's item and shows the progress dialog; onPrepareDialog then
					// starts the lookup for pendingTrackItem.
					if (this.playlist != null) {
						track = this.playlist.getItem(index);
						if (track != null) {
							this.pendingTrackItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the player controls from the stub, wires each control to onClick, sets up the list,
	 * and restores dialog and refresh state. It then picks the playlist source: the manager for
	 * expandable playlists, or a PlaylistExpander over the resource arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio621955_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the ID from its own layout instead of being given
			// a new one.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton v = (ImageButton) findViewById(R.id.prev);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = (ImageButton) findViewById(R.id.next);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = (ImageButton) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Set when a track info lookup was running at save time. Together with showingTrackInfo,
		// it makes loadPlaylist get a maximum age of 0 instead of 86400000 ms (24 hours).
		boolean fromConfigChange = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				fromConfigChange = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// Only a fresh launch reads AutoPlayTrack, so recreation does not repeat the request.
			if (savedInstanceState == null) {
				this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is asked for only on a fresh launch that did not come from a
		// notification.
		this.autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is already loading, this instance sends no new request and waits for its
		// broadcast; it only restarts the refresh spinner if an expansion is running.
		if (!Audio621955_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621955_track_types, R.array.Audio621955_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A saved playlist younger than a day is used unless track info is being restored
				loadPlaylist(this.showingTrackInfo || fromConfigChange ? 0 : 86400000);
			}
			else {
				// A playlist that is not expandable is built at once from the four resource
				// arrays, with the stored shuffle and repeat modes and this class name as the
				// playlist ID, then shown straight away.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = CACHE_KEY;
				pe = pe.fromResources(this,
						R.array.Audio621955_track_files,
						R.array.Audio621955_track_titles,
						R.array.Audio621955_track_descriptions,
						R.array.Audio621955_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = this.getShuffleMode();
				pe.repeatMode = this.getRepeatMode();
				pe.playlistId = this.getClass().getName();
				this.playlist = pe.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621955_track_types, R.array.Audio621955_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio621955_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time it
	 * is shown, and dismissing it either way clears showingTrackInfo. Cancelling the progress
	 * dialog cancels the metadata task and removes the dialog, so it is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(Audio621955.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio621955.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Audio621955.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (Audio621955.this.metadataTask != null) {
							Audio621955.this.metadataTask.cancel(true);
							Audio621955.this.metadataTask = null;
							Audio621955.this.pendingTrackItem = null;
							Audio621955.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * The refresh item is kept only when needRefresh is true. Its reference is stored so
	 * startRefreshAnimation can expand its action view, and a spinner request made before the menu
	 * existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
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
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata lookup and clears the pending item and the service reference;
	 * unbinding already happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					changed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					changed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					changed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio621955.this, audioService.getClass());
					startService(intent);
				}
				changed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				changed = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				changed = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// Prefers the service's now-playing text plus its current item's URL, then the
				// local playlist's current track, then a generic title. For example, now-playing
				// text "Song" with URL u becomes listening_to("Song") followed by a space and u.
				String msg = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem track = this.audioService.getCurrentItem();
					if (track != null && track.hasUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += track.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					msg = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				// Fall back to the default title if we don't know anything
				if (msg.length() == 0) {
					String title = ActivityIndex.getTitle(this, this.lastContextId);
					msg = getString(R.string.listening_to, title);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				changed = true;
				break;
		}
		if (changed) {
			if (shuffleMode != null) {
				setShuffleMode(shuffleMode, null);
			}
			if (repeatMode != null) {
				setRepeatMode(repeatMode, null);
			}
		}
		if (!changed) {
			if (super.onOptionsItemSelected(item)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream stats, description) has a
	 * heading, a divider and a text view that are shown or hidden together, depending on whether
	 * the value is non-empty. The title always shows, with a placeholder when it is empty. For the
	 * progress dialog, it starts the metadata task that suits the track kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && this.showingTrackInfo) {
			if (this.trackInfoView == null) {
				return;
			}
			TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String title = this.trackInfoTitle;
				if (title != null && title.length() > 0) {
					tv.setText(title);
				}
				else {
					tv.setText(getString(R.string.track_has_no_title));
				}
			}
			View tvo = this.trackInfoView.findViewById(R.id.artist_heading);
			View tow = this.trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (tvo != null) {
					tvo.setVisibility(View.VISIBLE);
				}
				if (tow != null) {
					tow.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(this.trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (tvo != null) {
					tvo.setVisibility(View.GONE);
				}
				if (tow != null) {
					tow.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			tvo = this.trackInfoView.findViewById(R.id.album_heading);
			tow = this.trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (tvo != null) {
					tvo.setVisibility(View.VISIBLE);
				}
				if (tow != null) {
					tow.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(this.trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (tvo != null) {
					tvo.setVisibility(View.GONE);
				}
				if (tow != null) {
					tow.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			tvo = this.trackInfoView.findViewById(R.id.year_heading);
			tow = this.trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (tvo != null) {
					tvo.setVisibility(View.VISIBLE);
				}
				if (tow != null) {
					tow.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(this.trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (tvo != null) {
					tvo.setVisibility(View.GONE);
				}
				if (tow != null) {
					tow.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			tvo = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			tow = this.trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (tvo != null) {
					tvo.setVisibility(View.VISIBLE);
				}
				if (tow != null) {
					tow.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(this.trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (tvo != null) {
					tvo.setVisibility(View.GONE);
				}
				if (tow != null) {
					tow.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			tvo = this.trackInfoView.findViewById(R.id.description_heading);
			tow = this.trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (tvo != null) {
					tvo.setVisibility(View.VISIBLE);
				}
				if (tow != null) {
					tow.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(this.trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the new description has been laid out;
					// scrolling earlier would be clamped to the old content height.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio621955.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (tvo != null) {
					tvo.setVisibility(View.GONE);
				}
				if (tow != null) {
					tow.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.pendingTrackItem;
			// With no pending item, a closure is posted to the handler and no task starts.
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio621955Closure19(this));
				}
				return;
			}
			// Streamed track
			if (item.type.isLiveStream()) {
				// Only fetch again if this address hasn't already failed
				if (hasNewHtml(item.url)) {
					this.pendingTrackItem = item;
					Audio621955Closure16 callback = new Audio621955Closure16(this, item);
					MetadataFetchTask task = new MetadataFetchTask(callback);
					this.metadataTask = task;
					task.execute(new String[]{item.url});
				}
				else {
					// Already failed for this address, show what we have
					showTrackInfo(item, TrackMetadata.empty());
				}
			}
			// On-Demand track
			else {
				this.pendingTrackItem = item;
				Audio621955Closure17 callback = new Audio621955Closure17(this, item);
				// Local asset
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					this.metadataTask = task;
					String fullPath = item.url;
					String path = playlist != null ? playlist.folder : null;
					if (path != null && !"".equals(path)) {
						fullPath = path + "/" + fullPath;
					}
					try {
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
					}
					catch (IOException e) {
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio621955Closure18(this, item));
						}
					}
				}
				// Stream
				else {
					// On-demand tracks that are not assets are inspected from their URL in the
					// background.
					StreamInfoTask task = new StreamInfoTask(callback);
					this.metadataTask = task;
					task.execute(new String[]{item.url});
				}
			}
		}
	}

	/**
	 * Each time the menu opens, ticks the submenu entries that match the current shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem;
		SubMenu submenu;
		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int submenuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				submenuItem = submenu.findItem(submenuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int submenuId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						submenuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						submenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						submenuId = R.id.repeat_mode_all;
						break;
				}
				submenuItem = submenu.findItem(submenuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted result continues the ringtone chain with the position saved in pendingTrackIndex;
	 * a denied or cancelled request does nothing. The pending fields are reset afterwards for
	 * every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_REQUEST_CODE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist, a manager status of EXPANDED starts a fresh
		// expansion, and SAVED reloads the file with a maximum age of 24 hours; any other status
		// leaves the current list.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio621955_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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

	/**
	 * Records that the activity is being rebuilt for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what is needed to rebuild the info dialog, a running lookup, the refresh state and the
	 * title text; the keys must match those read in onCreate. The scroll offset is read from the
	 * view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View svoff = this.trackInfoView.findViewById(R.id.scrollview);
			if (svoff != null) {
				this.trackInfoScrollY = svoff.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player and cache services and registers the four local receivers, each guarded so
	 * that a repeated onStart does not bind or register twice; onStop undoes all of it.
	 * refreshPlayerState runs last to show whatever state is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;

			Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, Audio621955.this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; playerConnection fills
			// audioService later, when the bind completes.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		refreshPlayerState();
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels cache syncing,
		// unbinds both services, unregisters each receiver, and stops blinking and the spinner.
		super.onStop();

		if (this.playlistExpandable && !Audio621955_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.bindingInProgress = false;
		}
		if (this.cacheBound) {
			unbindService(cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.stopBlinking();

		// Cleared so that setTrackTitle and refreshPlayerState look the views up again after a
		// restart.
		this.titleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * A color other than -1 also paints the music controls background. The text color becomes the
	 * new accent, with -1 meaning it is taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Ignores each broadcast unless the service holds this screen's playlist, so playback of
	 * another list does not disturb these controls. A state change updates the buttons, blinking
	 * and progress, then redraws all rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
				switch (state) {
					case Playing:
						Audio621955.this.refreshPlayerState();
						Audio621955.this.updatePlayPauseButtons(true);
						Audio621955.this.stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							Audio621955.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio621955.this.updatePlayPauseButtons(true);
						Audio621955.this.stopBlinking();
						// Reset progress bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio621955.this.setCurrentTime("0:00");
						break;
					case Paused:
						Audio621955.this.updatePlayPauseButtons(false);
						if (Audio621955.this.blinkTimer != null) {
							Audio621955.this.blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							// seekBar may be null here, so it is looked up again before being
							// reset.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio621955.this.setCurrentTime("0:00");
						Audio621955.this.updatePlayPauseButtons(false);
						Audio621955.this.stopBlinking();
						// A real title is blanked on stop, but the no_track placeholder is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio621955.this.setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. While stopped, non-empty text is
				// replaced by an empty string if a real title is already showing, matching the
				// Stopped case above.
				String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = Audio621955.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, keep the active shuffle and repeat
	 * modes, hand it to the service and redraw. NOT_LOADED falls back to expanding from resources,
	 * and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before the swap: true when the service has no playlist or holds the one
				// being replaced, in which case the service is moved to the new list.
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Audio621955.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio621955.this.getShuffleMode();
				Playlist newList = Audio621955_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio621955.this.updateServicePlaylist(playlist);
					Audio621955.this.refreshList();
					Audio621955.this.updateShuffleIcon(Audio621955.this.getShuffleMode());
					Audio621955.this.updateRepeatIcon(Audio621955.this.getRepeatMode());
					// Writes the adopted list back through the manager to PLAYLIST_FILENAME.
					Audio621955.this.savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					Audio621955.this.refreshPlayerState();

					if (audioService != null && Audio621955.this.isServicePlaylistCurrent()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (Audio621955.this.blinkTimer != null) {
								Audio621955.this.blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Audio621955.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio621955.this.getShuffleMode();
				Playlist newList = Audio621955_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio621955.this.updateServicePlaylist(playlist);
					Audio621955.this.refreshList();
					Audio621955.this.updateShuffleIcon(Audio621955.this.getShuffleMode());
					Audio621955.this.updateRepeatIcon(Audio621955.this.getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				Audio621955.this.stopRefreshAnimation();
			}
			else if ("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf requires the status extra to be a PlaylistStatus name.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING:
							Audio621955.this.stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping its current track where possible
	private void updateServicePlaylist(Playlist newList) {
		// When the service's playlist differs from this screen's current one but has the same
		// identity as newList, newList's cursor is placed on the track the service is on. It uses
		// the service list's index if that still names the service's current item, else looks the
		// item up in newList, else looks up its URL. For example, if index 4 no longer holds that
		// item and newList has it at 2, newList moves to 2.
		if (audioService != null && newList != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isEqualTo(this.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newList)) {
						return;
					}
					int playlistIndex = audioServicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							playlistIndex = newList.indexOf(track);
							if (playlistIndex == -1) {
								playlistIndex = newList.indexOfUrl(track.url);
							}
						}
						else {
							playlistIndex = -1;
						}
					}
					if (newList.isValidIndex(playlistIndex)) {
						newList.setCurrentIndex(playlistIndex);
					}
				}
				// Whenever the service had a playlist, newList takes over the service's player
				// state.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Yields "audio_event": the fixed word, lower-cased, plus the suffix.
	 */
	private static String getEventName() {
		String title = "Audio";
		title = title.toLowerCase();
		return title + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
	 * IllegalArgumentException, so callers pass only the three types handled here.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before API 23 the runtime WRITE_SETTINGS grant does not exist, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise the phone type must be other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Formats "title (artist, album, year) url", dropping empty parts and leaving out the
	 * parentheses when all three are empty, then wraps the result in listening_to. For example,
	 * title "Song", artist "Band", year "1999" and URL u give "Song (Band, 1999) u". With no title
	 * only the URL is used, and a null track gives listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if (showArtist || showAlbum || showYear) {
					text += " (";
					if (showArtist) {
						text += artist;
						if (showAlbum) {
							text += ", " + album;
						}
						if (showYear) {
							text += ", " + year;
						}
					}
					else if (showAlbum) {
						text += album;
						if (showYear) {
							text += ", " + year;
						}
					}
					else if (showYear) {
						text += year;
					}
					text += ")";
				}
				if (track.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.url;
				}
			}
			else {
				text = "";
				String url = track.url;
				if (url != null && url.length() > 0) {
					text = track.url;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Publishes a playlist built with only name, modes and ID as the manager's current one, then
	 * asks the manager service to expand it from the four resource arrays and save it to
	 * PLAYLIST_FILENAME. The result comes back as PLAYLIST_EXPANDED; the spinner runs until then
	 * or until an expansion error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621955_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = CACHE_KEY;
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = this.getShuffleMode();
		pe.repeatMode = this.getRepeatMode();
		pe.playlistId = this.getClass().getName();

		Playlist p = pe.build();
		Audio621955_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621955_track_files);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621955_track_titles);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621955_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621955_track_types);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * True for any non-null URL other than lastBadHtml; null is treated like a URL that already
	 * failed.
	 */
	private boolean hasNewHtml(String html) {
		if (html != null && !html.equals(this.lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given maximum age in milliseconds; the
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxCacheTimeInMillis) {
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.action.LOAD", null, Audio621955.this, Audio621955_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTimeInMillis);
		startService(intent);
	}

	/**
	 * Moves the local cursor, then reads the track through the adapter, so nothing plays until
	 * refreshList has set an adapter. The service gets this playlist and a PLAY intent for the
	 * index, and if the binding was lost, the same intent is used to bind again.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioItem track = null;
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		if (pa != null) {
			track = (AudioItem) pa.getItem(index);
		}
		if (track == null)
			return;

		if (this.audioService != null) {
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio621955.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing titleView makes setTrackTitle look the view up again.
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.refreshPlayerState();
			}
		}
	}

	/**
	 * Saves the slot and position, then either asks for WRITE_EXTERNAL_STORAGE and continues in
	 * onRequestPermissionsResult, or, if it is already granted, sets the sound at once and clears
	 * the pending fields. When Android asks for a rationale, an explanation dialog comes first and
	 * only OK sends the request.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain first, the permission is requested when the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int btn) {
								switch (btn) {
									case DialogInterface.BUTTON_POSITIVE:
										// Yes button clicked
										ActivityCompat.requestPermissions(Audio621955.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// No button clicked
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dlg) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission has already been granted
			switch (requestCode) {
				case Audio621955.SET_RINGTONE_REQUEST_CODE:
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case Audio621955.SET_NOTIFICATION_REQUEST_CODE:
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case Audio621955.SET_ALARM_REQUEST_CODE:
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows an explanation, then opens the system screen where this app can be given
	 * WRITE_SETTINGS. The result comes back to onActivityResult with code 50; declining or
	 * cancelling clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// Explain first, the settings screen is opened when the user agrees.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked
								Intent intentPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intentPermission.setData(Uri.parse("package:" + "com.mivorio.dev731714.app805204"));
								startActivityForResult(intentPermission, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// No button clicked
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks before delegating to SetRingtoneService: external storage must be mounted, the
	 * position must name a track, live streams are refused, and the ringtone type needs telephony.
	 * Each failed check shows a toast. Otherwise the track, the playlist folder and the type are
	 * sent as extras.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		Intent intent;
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem track = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(Audio621955.this, msg, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio621955.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio621955.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio621955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(Audio621955.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in refreshAnimating and
	 * replayed by onCreateOptionsMenu; otherwise the item's action view is expanded to act as the
	 * spinner.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem == null) {
			// Started once the menu item exists
			this.refreshAnimating = true;
		}
		else {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Shared check for the controls and receivers: the service is bound, and isSamePlaylist
	 * matches its playlist to this screen's.
	 */
	private boolean isServicePlaylistCurrent() {
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Clears the lookup state at once, then, on the handler, swaps the progress dialog for the
	 * info dialog. With real metadata the title gains the stream's song title after a blank line,
	 * and lines for status, listeners, peak, maximum and bitrate are built. The empty marker,
	 * compared by identity, leaves only title and description. Artist, album and year are always
	 * blanked, so those sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Audio621955.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						String trackName = item.title;
						if (metadata.getSongTitle().length() > 0) {
							trackName += eol + eol + metadata.getSongTitle();
						}
						Audio621955.this.trackInfoTitle = trackName;

						int liveStatus = metadata.status;
						shoutcastInfo = getString((liveStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;

						shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;

						shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
						shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
						shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						Audio621955.this.trackInfoTitle = item.title;
					}

					Audio621955.this.trackInfoShoutcast = shoutcastInfo;
					Audio621955.this.trackInfoArtist = "";
					Audio621955.this.trackInfoAlbum = "";
					Audio621955.this.trackInfoYear = "";

					Audio621955.this.trackInfoDescription = item.description;

					Audio621955.this.trackInfoScrollY = 0;

					Audio621955.this.showingTrackInfo = true;
					Audio621955.this.showDialog(DIALOG_TRACK_INFO);

					Audio621955.this.hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the plain tint; SHUFFLE keeps the current drawable and
	 * uses the accent color, so the indicator reads as on.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}
				case SHUFFLE: {
					color = accentColor;
					break;
				}
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list. The service's list is shuffled
	 * only when there is no local list or hasSameOrder reports a different order. The method then
	 * updates the icon, stores PLAYLIST_MODE and shows the toast if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the method goes on.
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the tint color. ALL_TRACKS and ONE_TRACK end in the
	 * accent color, ONE_TRACK with the repeat-one icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores REPEAT_MODE
	 * and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reuses one Toast and replaces its text, so repeated messages do not pile up.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(Audio621955.this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button constant; back or
	 * an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows only while this screen's playlist is playing, and otherwise play shows, so
	 * exactly one of the two is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean show = playing && isServicePlaylistCurrent();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (show) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the stored REPEAT_MODE, or OFF if none is stored; valueOf throws if the stored
	 * string is not a RepeatMode name. The result is null only when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Stored preferences take priority; the playlist, then the service, then OFF are used only
	 * when loadRepeatMode returns null. getShuffleMode below follows the same order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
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

	/**
	 * Shuffle and repeat modes live in this named preference file. The list position uses
	 * getPreferences, a separate file for this activity.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) Audio621955.this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) Audio621955.this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) Audio621955.this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to 0 if none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. The playlist's player
	 * state name and current index are saved alongside it.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The accent is the argument, or, for -1, the primary color of the toolbar theme (unchanged if
	 * no theme is set). The tint is the theme's secondary color derived from the accent, or the
	 * accent itself. Transport controls and time labels take the accent; the shuffle and repeat
	 * indicators take the tint.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context themedContext = ThemeUtils.createThemedContext(this, resId);
				this.accentColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else {
			this.accentColor = color;
		}
		this.tintColor = this.accentColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themedContext = ThemeUtils.createThemedContext(this, resId);
			this.tintColor = ThemeUtils.getSecondaryColor(themedContext, this.accentColor);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
	}

	/**
	 * Creates the adapter the first time and later swaps in the current playlist, then restores
	 * the scroll position. Once both playlist and service are present it consumes any pending
	 * auto-play, by the same rule as onServiceConnected, and it starts a cache sync when the cache
	 * service is bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter pa;

		if (recyclerView.getAdapter() == null) {
			pa = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio621955);
			recyclerView.setAdapter(pa);
		}
		else {
			pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (this.autoPlayTrack >= 0) {
			boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing()
					|| (audioService.isPaused() && !isSameList)
					) {
				playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
			this.autoPlayPending = false;
		}
		else if (autoPlayPending) {
			boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing()
					|| (audioService.isPaused() && !isSameList)
					) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
		// A playlist that arrives after the cache service connected is synced here.
		if (cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio621955.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Stops only once the label view has been found, and forces the label visible so it is not
	 * left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * When the service holds this playlist, it enables the seek bar scaled to the track duration,
	 * shows position and total, starts 1000 ms progress polling if playing, and installs a seek
	 * listener. Otherwise it resets everything to 0:00, shows the no_track title and redraws the
	 * rows.
	 */
	private void refreshPlayerState() {
		this.seekBar = (SeekBar) Audio621955.this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isServicePlaylistCurrent()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no real title is showing
					// yet, so an error message or other title already shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");

					// if playing, show updates
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek; setProgress calls from the code pass fromUser as
						// false and are ignored.
						if (fromUser && audioService != null) {
							if (isServicePlaylistCurrent()) {
								audioService.seekTo(progress);
							}
							Audio621955.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, not through the
	 * intent, so the slot is set before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.action.SAVE", null, this, Audio621955_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio621955_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Background pass that checks each track's cache entry against the files on disk and against
	 * what the service is playing. It reports whether anything changed, so onPostExecute can
	 * redraw the rows. It reads the activity's fields directly and stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio621955 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null) {
				if (activity.cacheService != null) {
					boolean prefsCache = CacheSettings.isCacheEnabled();
					boolean prefsCacheFile = CacheSettings.isAutoDownloadEnabled();

					if (audioService != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// When the service plays another list, current-item matching uses
						// AudioItem.empty().
						AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

						int trackCount = playlist.size();
						for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem == null) {
								continue;
							}

							String url = trackItem.url;
							boolean isCurrentItem = trackItem.matches(currentTrack);

							if (activity.cacheService.containsItem(url)) {
								CacheItem ci = activity.cacheService.getCacheItem(url);
								// A cached entry whose file is missing, or whose file is not
								// checked because caching is off, loses its cached flag. A
								// DOWNLOADED entry goes back to NONE when its file is missing and
								// is flagged as cached when the file exists.
								if (ci.cached) {
									boolean fileExists = false;
									if (prefsCache && activity.cacheService != null) {
										if (ci.fileName != null && ci.fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(ci.fileName);
											File file = new File(filePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (prefsCache && activity.cacheService != null) {
										if (ci.fileName != null && ci.fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(ci.fileName);
											File file = new File(filePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									else {
										activity.cacheService.setItemFlag(url, true);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;
								// With auto-download on, QUEUED tracks that are downloadable and
								// not live are downloaded. PLAYING or STREAMING marks on anything
								// but the service's current item become STOPPED.
								if (prefsCacheFile && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item is then marked STREAMING or PLAYING while
							// it plays, or PAUSED while it is paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									activity.cacheService.setItemState(url,
											audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					else {
						// Without the service, only the file checks run; playback states are not
						// touched.
						int trackCount = playlist.size();
						for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem == null) {
								continue;
							}

							String url = trackItem.url;
							if (activity.cacheService.containsItem(url)) {
								CacheItem ci = activity.cacheService.getCacheItem(url);
								if (ci.cached) {
									boolean fileExists = false;
									if (prefsCache && activity.cacheService != null) {
										if (ci.fileName != null && ci.fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(ci.fileName);
											File file = new File(filePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
									else {
										continue;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (prefsCache && activity.cacheService != null) {
										if (ci.fileName != null && ci.fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(ci.fileName);
											File file = new File(filePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									else {
										activity.cacheService.setItemFlag(url, true);
									}
									changed = true;
								}
								else {
									continue;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Redraws only when the pass changed something and was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
