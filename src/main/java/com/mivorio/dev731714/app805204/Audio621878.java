/*
 * Drives an audio playlist screen: it builds or loads a playlist, binds to a playback service and
 * a cache service, and mirrors their state in a seek bar, time labels, play/pause buttons and a
 * track list. Loading, expansion and saving run through a playlist manager service whose results
 * come back as local broadcasts; PlaylistManagerReceiver swaps the new playlist in, hands it to
 * the player through syncServicePlaylist and refreshes the list. onStart binds both services and
 * registers four receivers, and onStop undoes them. Shuffle and repeat modes persist in shared
 * preferences. A per-track context menu covers track info, sound assignment, sharing and cache
 * actions.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev731714.app805204.AudioService.PlayerState;
import com.mivorio.dev731714.app805204.CacheItem.CacheState;
import com.mivorio.dev731714.app805204.Playlist.RepeatMode;
import com.mivorio.dev731714.app805204.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and takes the adapter's row click
 * and row context menu callbacks.
 */
public class Audio621878 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that is still pending.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each code both names the sound slot to set and is passed to requestPermissions, so
	 * onRequestPermissionsResult can map a storage grant back to the right RingtoneManager type.
	 */
	private static final int SET_AUDIO_AS_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_AUDIO_AS_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SET_AUDIO_AS_ALARM_REQUEST_CODE = 3;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen is reachable
	 * under the "material" check.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * The service fields are set by the two ServiceConnections and the receivers are created in
	 * onStart and nulled in onStop; audioService can be null before binding completes, so each
	 * user of it checks first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver playerReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SyncTask syncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads the scroll offset of its scroll view.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog; fillTrackInfo sets these and they are saved and
	 * restored with the instance state, so a rotation keeps the dialog contents.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched and the task fetching it. showTrackInfo, cancelling the
	 * progress dialog, an asset open failure and onDestroy clear them; pendingItem is also saved
	 * in the instance state.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Saved and restored across recreation; isDifferentFromLastBad compares live stream URLs with
	 * it, and a stream URL equal to it skips the metadata fetch and opens the dialog with empty
	 * metadata.
	 */
	volatile String lastBadUrl;
	/**
	 * Passed to ActivityIndex.getTitle to build fallback share text when no track text is
	 * available.
	 */
	int lastSelectedId = -1;

	/**
	 * playlistExpandable means the track list is produced by the manager service rather than built
	 * directly; autoPlayPending asks for track 0 to start once both playlist and player are ready;
	 * retainingInstance is true only between onRetainCustomNonConfigurationInstance and the next
	 * onPause.
	 */
	private boolean playlistExpandable, autoPlayPending, retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshNeeded decides whether the options menu keeps the refresh item; progressPending
	 * remembers a request to show its progress view made before the menu existed, and both survive
	 * recreation through the saved state.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * A value of -1 means no sound request is waiting; these carry the slot and row across the
	 * confirmation dialog, the settings screen and the permission request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle; several branches compare it with the no-track string to
	 * decide whether a new title may overwrite it.
	 */
	private String statusText;
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding stops onStart from issuing a second bind while one is in flight; onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
			alarmMenuEnabled = true, shareMenuEnabled = true,
			shareActionEnabled = true;
	private boolean timeVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
	 * run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
	 * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
	 * player.
	 */
	private int autoPlayTrack = -1;
	boolean trackInfoShowing;

	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private ImageButton playButton, pauseButton;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Maps a RingtoneManager type to the label used in toasts; any value other than the three
	 * sound types throws, so callers pass only those constants.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the player currently holds the same playlist as this
	 * screen, so playback started elsewhere never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isServicePlaylistCurrent())
				return;

			if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

				// The state extra must carry the exact name of a PlayerState constant; valueOf
				// throws for any other value.
				final PlayerState state = PlayerState.valueOf(stateName);

				switch (state) {
					// Preparing counts as playing for the buttons, shows the new title and zeroes
					// the time before the first POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked on stop unless it already shows the no-track text,
						// which then stays visible.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updatePlayerState re-reads duration and position and schedules
					// progressUpdater, since a resumed track needs the per-second updates again.
					case Playing:
						refreshNeededOnPlay();
						updatePlayerState();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// The paused time keeps blinking until a later Preparing, Playing or Stopped
					// state calls stopTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so rows show the new player state.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if ( adapter != null )
				    adapter.notifyDataSetChanged();
				return;
			}

			// Positions arrive in the units the seek bar's max uses, which updatePlayerState takes
			// from getDuration, so progress and time label match.
			if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				seekBarUnavailable();
				return;
			}

			if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingTextEnabled();
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track label; otherwise, with the player stopped and a
				// real title showing, the title is cleared. Example: stopped, title "Song A", new
				// text "Song B" gives an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// A null error message leaves the current title unchanged.
			if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}

	/**
	 * Handles results of the manager service started by loadPlaylistFile, expandPlaylist and
	 * savePlaylistFile; the playlist itself is not in the intent but is read from
	 * Audio621878_PlaylistManager.getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// found is false when no player is bound or the player holds a different non-null
				// playlist; a player with a null playlist leaves it true, so that player then
				// receives the loaded list.
				boolean found = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					found = false;
				}

				// Modes are read before playlist is replaced and then forced onto the loaded list,
				// so the stored preferences win over any modes the file carried.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio621878_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before refreshPlaylistView so the new list already
					// has the player's current index and state when its rows are bound.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Saving straight after a load writes the file back with the preference modes
					// just applied.
					savePlaylistFile();

					if (found) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshNeededOnPlay();
					updatePlayerState();
					seekBarUnavailable();
					if (audioService != null && isServicePlaylistCurrent()
							&& audioService.getState() == PlayerState.Paused) {
						startTimeBlink();
					}
					isAutoPlayEnabled();
				}
				return;
			}

			// A load that failed falls back to a full expansion from the resource arrays, which
			// shows the refresh progress.
			if ("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same hand-over as PLAYLIST_LOADED but without a save here, because expandPlaylist
			// already asks the manager to save after expanding; the refresh progress is hidden
			// whether or not a playlist came back.
			if ("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean found = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					found = false;
				}

				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio621878_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (found) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoPlayEnabled();
				}

				hideRefreshItem();
				return;
			}

			if ("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			// Only ERROR_EXPANDING hides the refresh progress; the status extra must name a
			// PlaylistStatus constant or valueOf throws.
			if ("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int swatchTitleColor) {
		// -1 means no swatch color was found; the controls keep their background and
		// applyToolbarColors falls back to the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(swatchTitleColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Tints the music bar. Primary comes from the argument, or from the toolbar theme when it is
	 * -1; accent is derived from primary through the same theme, or equals primary if the theme
	 * attribute is missing. Play, pause, prev, next, title and both times use primary; the shuffle
	 * and repeat indicators use accent, which the icon updaters also use to mark an off mode.
	 */
	private void applyToolbarColors(int color) {
		if (color != -1) {
			primaryColor = color;
		} else {
			final int styleResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			// When the toolbar theme attribute resolves to 0, primaryColor keeps its previous
			// value.
			if (styleResId != 0) {
				final Context themeWrapper = ThemeUtils.createThemedContext(this,
						styleResId);
				primaryColor = ThemeUtils
						.getPrimaryColor( themeWrapper);
			}
		}

		accentColor = primaryColor;
		final int styleResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (styleResId != 0) {
			final Context themeWrapper = ThemeUtils.createThemedContext(this,
					styleResId);
			accentColor = ThemeUtils.getSecondaryColor(
					themeWrapper, primaryColor );
		}

		final ImageView playSymbol = (ImageView) findViewById(R.id.play);
		if (playSymbol != null) {
			playSymbol.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseSymbol = (ImageView) findViewById(R.id.pause);
		if (pauseSymbol != null) {
			pauseSymbol.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView songTitle = (TextView) findViewById(R.id.track_title);
		if (songTitle != null) {
			songTitle.setTextColor(primaryColor);
		}

		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621878_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving audio_event.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The intent carries only the action and file name, so the playlist itself is placed in the
	 * manager's static slot through setLoadedPlaylist before the service starts.
	 */
	private void savePlaylistFile() {
		Intent i = new Intent(
				"com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.action.SAVE",
				null, Audio621878.this,
				Audio621878_PlaylistManager.class);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
				"Audio621878_playlist.json");
		Audio621878_PlaylistManager
				.setLoadedPlaylist(playlist);
		startService(i);
	}

	/**
	 * Runs when binding completes, which can be before or after the playlist arrives. If the
	 * player already holds this same playlist, its instance is adopted so both share one index and
	 * state; if the player's list is null or empty, it is given this playlist; a player holding
	 * another non-empty playlist keeps it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder svc) {
			// The service object is taken straight from the binder, which requires the service to
			// run in this process.
			audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
			serviceBound = true;

			updatePlayerState();
			seekBarUnavailable();

			if (audioService != null && isServicePlaylistCurrent()
					&& audioService.getState() == PlayerState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist( oldPlaylist)) {
						playlist = oldPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();

				// Autoplay may start only when the player is stopped or paused on another
				// playlist. Example: autoPlayTrack 3 with the player paused on this same list
				// plays nothing, and the request is still cleared below.
				final boolean mayPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track takes priority over the generic pending flag; both are cleared
				// even when mayPlay is false, so this attempt is not repeated on a later
				// connection.
				if (autoPlayTrack >= 0) {
					if (mayPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder svc) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
			cacheBound = true;

			// switchFile and then mergeFile run before the first SyncTask, so the task sees the
			// cache entries as they stand after both calls.
			audioCacheService.switchFile("audio_cache.dat");

			audioCacheService.mergeFile("Audio621878_cache.dat");
			syncTask = new SyncTask();
			syncTask.activity = Audio621878.this;
			syncTask.execute();

			isAutoPlayEnabled();
		}

		// The loader reference is dropped together with the bound flag.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Applies the mode to the player, the local playlist and the icon, then stores it under
	 * REPEAT_MODE so getRepeatMode returns it from now on; commit writes synchronously, and a null
	 * or empty msg shows no toast.
	 */
	private void setRepeatMode(RepeatMode newMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);

		final SharedPreferences prefs = getPrefs();
		final SharedPreferences.Editor editor = prefs != null ? prefs.edit()
				: null;
		if (editor != null) {
			editor.putString("REPEAT_MODE", newMode.name());
			editor.commit();
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * OFF shows the plain repeat icon in accent; ALL_TRACKS shows the same icon in primary;
	 * ONE_TRACK shows the repeat-one icon in primary; unknown modes look like OFF.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Turning shuffle on reshuffles the local list, and the player's list is shuffled only when
	 * there is no local list or hasSameOrder reports a different order. Turning it off only
	 * changes the mode and does not restore the old order here.
	 */
	private void setShuffleMode(ShuffleMode newMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		final Playlist p = audioService != null ? audioService.getPlaylist()
				: null;
		if (p != null) {
			p.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist))
					p.shuffle();
			}
		}
		updateShuffleIcon(newMode);

		final SharedPreferences prefs = getPrefs();
		final SharedPreferences.Editor editor = prefs != null ? prefs.edit()
				: null;
		if (editor != null) {
			// Stored under PLAYLIST_MODE, the key loadShuffleMode reads back.
			editor.putString("PLAYLIST_MODE", newMode.name());
			editor.commit();
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE only recolors to primary and keeps whichever drawable is currently set.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Icons follow getShuffleMode and getRepeatMode, where the stored preferences take precedence
	 * over playlist or player modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621878_activity_title);

		// The controls layout is inflated in place of the stub; if inflation yields nothing the
		// stub is hidden.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			final View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility on each state change.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view must exist in the layout, since many later methods use playlistView
		// without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Restores track info dialog state, the title and the refresh menu flags, so a rotation
		// keeps the dialog contents and the refresh progress.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent i = getIntent();
		boolean fromNotification = false;
		if (i != null) {
			fromNotification = i.getBooleanExtra("fromNotification", false);
			// AutoPlayTrack is honored only on a fresh launch not opened from the notification; a
			// recreation or a notification tap never autoplays.
			if (savedInstanceState == null && !fromNotification)
				autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file and any
		// other list is built at once from the resource arrays. When the manager is already
		// loading, this screen waits for its broadcast and only sets the flags and progress.
		if ( ! Audio621878_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio621878_track_types,
					R.array.Audio621878_track_files);
			if ( playlistExpandable ) {
				refreshNeeded = true;
				// Cached playlists may be up to a day old unless track info is being restored.
				loadPlaylistFile(!trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// The resource-built list takes its modes from stored preferences and uses the
				// class name as id, the same id expandPlaylist gives its lists, so isSamePlaylist
				// can match them.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio621878/playlist_14";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
						this,
						R.array.Audio621878_track_files,
						R.array.Audio621878_track_titles,
						R.array.Audio621878_track_descriptions,
						R.array.Audio621878_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
		    if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio621878_track_types,
						R.array.Audio621878_track_files);
		        refreshNeeded = playlistExpandable;
		    }
			if ( Audio621878_PlaylistManager.isExpanding(this )) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors take its colors from the toolbar theme until a
		// swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge milliseconds;
	 * PlaylistManagerReceiver handles the loaded and not-loaded replies.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent i = new Intent(
				"com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.action.LOAD",
				null, Audio621878.this,
				Audio621878_PlaylistManager.class);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
				"Audio621878_playlist.json");
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * A playlist with this screen's name, modes and id is placed in the manager's slot first; the
	 * intent then names the four resource arrays to fill it from and asks for a save afterward.
	 * The intent uses the application context, and the refresh progress shows until an EXPANDED or
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio621878_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio621878/playlist_14";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		Audio621878_PlaylistManager
				.setLoadedPlaylist(playlistExpander.build());
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio621878_track_files);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio621878_track_titles);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio621878_track_descriptions);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio621878_track_types);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
				"Audio621878_playlist.json");
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the new playlist, then scrolls
	 * to the row saved by saveScrollPosition.
	 */
	private void refreshPlaylistView() {
		if ( playlistView == null )
			return;
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio621878);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// A playlist that arrives after the cache service connected is synced here.
		if (audioCacheService != null) {
			syncTask = new SyncTask();
			syncTask.activity = Audio621878.this;
			syncTask.execute();
		}
		// Autoplay from a view refresh happens only when the service is stopped, or paused on a
		// different playlist. A paused session of this same playlist is not restarted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is reset even when playback was not allowed, and autoPlayPending
				// is cleared below after either autoplay branch.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Modes live in a named preference file, apart from the activity-private preferences that hold
	 * the scroll row.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored value wins; the playlist's mode, then the player's, then OFF are used only when
	 * loadRepeatMode returns null, which happens only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row saved last time, or row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null )
			    layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * When no row is fully visible the returned -1 is stored as 0; the playlist's player state and
	 * current index are stored alongside the row.
	 */
	private void saveScrollPosition() {
		if ( layoutManager == null )
			return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt("listIndex", index);
		if ( playlist != null ) {
			editor.putString( "playerState", playlist.playerState.name());
			editor.putInt( "currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Saves the scroll row on every pause so refreshPlaylistView can restore it after the list is
	 * rebuilt.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * The refresh item stays only when refreshNeeded is set; if showRefreshItem ran before the
	 * menu existed, progressPending makes the progress show now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Expanding the action view shows the refresh progress; without a menu item yet, the request
	 * is remembered in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is always cleared, so a hide also cancels a show still waiting for the menu.
	 */
	private void hideRefreshItem() {
		if ( refreshItem != null ) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens; an
		// unknown shuffle value maps to on and an unknown repeat value to off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem;
				switch (getShuffleMode()) {
				case SEQUENTIAL:
					selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
					break;

				case SHUFFLE:
				default:
					selectedItem = subMenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem;
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					selectedItem = subMenu.findItem(R.id.repeat_mode_all);
					break;

				case ONE_TRACK:
					selectedItem = subMenu.findItem(R.id.repeat_mode_single);
					break;

				case OFF:
				default:
					selectedItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// Saving the scroll row before expansion lets the rebuilt list reopen at the same place.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(Audio621878.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat choices from the menu apply only when a playlist exists; otherwise the item falls
		// through to the superclass.
		case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
			} else
				handled = false;
			break;

		case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
			} else
				handled = false;
			break;

		case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
			} else
				handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(),
						null, Audio621878.this,
						audioService.getClass());
				startService(i);
			}
			handled = true;
			break;

		// Share text prefers the player's now-playing title plus the current item's URL, then this
		// list's current item, then the title of lastSelectedId. Example: title "Song" and URL "u"
		// give listening_to formatted with "Song", followed by a space and "u".
		case R.id.share:
			String listeningTo = "";
			if ( audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}
				AudioItem nowItem = audioService.getCurrentItem();
				if ( nowItem != null && nowItem.hasUrl()) {
					if ( listeningTo.length() > 0 )
						listeningTo += " ";
					listeningTo += nowItem.url;
				}
			} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				listeningTo = buildNowPlayingText( playlist.getCurrentItem());
			}
			if ( listeningTo.length() == 0 ) {
                listeningTo = getString(R.string.listening_to,
                        ActivityIndex
                                .getTitle(Audio621878.this,
                                        lastSelectedId));
            }
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			handled = true;
			break;

		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View src) {
		if (src == null)
			return;
		int id = src.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent i = new Intent(audioService.getPlayAction(),
						null, Audio621878.this,
						audioService.getClass());
				i.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				startService(i);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(),
						null, Audio621878.this,
						audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, Audio621878.this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the player when it holds this playlist; otherwise they only
			// move the local index and redraw, without starting playback.
			if (isServicePlaylistCurrent()) {
				Intent i = new Intent(audioService.getPreviousAction(),
						null, Audio621878.this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(Audio621878.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
		} else if (id == R.id.next) {
			if (isServicePlaylistCurrent()) {
				Intent i = new Intent(audioService.getNextAction(),
						null, Audio621878.this,
						audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(Audio621878.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles; the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each step with a toast.
			final ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode( ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position goes to playTrackAt.
		if (position < 0)
			return;

		playTrackAt(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if (pendingItem != null)
			outstate.putParcelable("GettingTrackInfo", pendingItem);
		outstate.putString("LastBad7Html", lastBadUrl);
		outstate.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The info dialog's scroll offset is read only while it shows; otherwise no offset is
		// written and a restore falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", progressPending);
		outstate.putBoolean("NeedRefreshAction", refreshNeeded);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * False while unbound or without a playlist; gates player broadcasts, seeking, the pause
	 * button and prev/next routing.
	 */
	private boolean isServicePlaylistCurrent() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist( audioService.getPlaylist());
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind when onStart runs again before the first
		// connection arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null,
					Audio621878.this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null,
					Audio621878.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop nulls all four, so each
		// start registers one of each.
		if (playerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				localBroadcastManager.registerReceiver(playerReceiver,
						filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}

        // Refreshes the controls at once; onServiceConnected refreshes them again after binding.
        updatePlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on every stop of an expandable list unless the manager reports a
		// save already running.
		if (playlistExpandable && !Audio621878_PlaylistManager.isSaving( this ))
			savePlaylistFile();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopTimeBlink();

		// Dropping these cached views makes updatePlayerState and setTrackTitle look them up again
		// after a restart.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Cancels a running track info fetch so no task stays referenced through pendingTask after
		// the activity ends.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Without a player on this playlist, resets to the no-track state. Otherwise sets the seek
	 * range to the duration, shows position and total time, replaces a missing or no-track title,
	 * schedules progressUpdater while playing, and attaches a listener that seeks on user drags.
	 */
	private void updatePlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isServicePlaylistCurrent()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A -1 position or duration from the player is shown as 0:00.
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter
						.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is attached on each call; it seeks only for user changes while the
			// player holds this playlist, but updates the time label for any user drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (!fromUser || audioService == null)
						return;
					if (isServicePlaylistCurrent()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(formatTime(progress));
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

	/**
	 * Reschedules itself every 1000 ms while the player reports playing; it stops when playback
	 * stops or the seek bar reference is gone, and updatePlayerState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				seekBarUnavailable();
			}
		}
	};

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static boolean seekBarUnavailable() {
		return false;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static boolean refreshNeededOnPlay() {
		return true;
	}

	private static boolean nowPlayingTextEnabled() {
		return true;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later comparisons see the
	 * intended text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	// Toggles the current time display on each tick.
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE
						: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Does nothing until setCurrentTimeText has looked up currentTimeView.
	 */
	private void stopTimeBlink() {
		// Stops the blinking and leaves the time view visible.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null)
			timeBlinker.start();
	}

	/**
	 * Play and pause never show together; pause shows only while playing with this playlist in the
	 * player. Example: the player playing another screen's list leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean hidePlay = isPlaying && isServicePlaylistCurrent();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(hidePlay ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(hidePlay ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Below Android 6.0 (API 23) writing system settings needs no runtime grant; from then on
	 * Settings.System.canWrite must report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * One listener receives both buttons and must switch on which; closing by back or an outside
	 * touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package;
	 * onActivityResult resumes with setRingtoneWithPermission if the grant now holds, and
	 * declining or cancelling resets the pending values to -1.
	 */
	private void requestWriteSettingsThenSetRingtone(final int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri
									.parse("package:com.mivorio.dev731714.app805204"));
							startActivityForResult(i, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second step after write-settings: storage write permission. Without it, either a rationale
	 * dialog or a direct request follows, both using the sound code so onRequestPermissionsResult
	 * knows the type; with it, the sound is set now and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio621878.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case SET_AUDIO_AS_RINGTONE_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_AUDIO_AS_NOTIFICATION_REQUEST_CODE:
				setRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_AUDIO_AS_ALARM_REQUEST_CODE:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Requires mounted storage, a valid row, a non-live item and, for ringtones, telephony; each
	 * failure shows a toast. Only then is SetRingtoneService started with the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					Audio621878.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(itemIndex) ? playlist
					.getItem(itemIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Can't set stream as ringtone.
					Toast.makeText(
							Audio621878.this,
							getString(
									R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							Audio621878.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent(Audio621878.this,
							SetRingtoneService.class);
					i.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					i.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(i);
				}
			} else {
				Toast.makeText(
						Audio621878.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio621878.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sets the local index first; without an adapter item at that row or a bound player nothing
	 * else happens. Otherwise the player gets this playlist with autoplay off and a play action
	 * for the row; if unbound, the same intent is used to bind and onServiceConnected refreshes
	 * the controls.
	 */
	private void playTrackAt(int trackPosition) {
		if ( playlist != null )
			playlist.setCurrentIndex( trackPosition);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackPosition) : null;
		if (item == null || audioService == null )
			return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent i = new Intent(audioService.getPlayAction(), null,
				Audio621878.this, audioService.getClass());
		i.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackPosition);
		startService(i);
        // Dropping the cached title view makes updatePlayerState treat the title as unset and show
        // the new now-playing text.
        titleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(i, playerConnection, BIND_AUTO_CREATE);
			return;
		}
		updatePlayerState();
	}

	/**
	 * True only for a non-null value different from lastBadUrl; null never counts as new.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadUrl);
	}

	/**
	 * The cache service turns the cached file name into a path; an empty name or an unbound
	 * service counts as unavailable.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only PHONE_TYPE_NONE removes
	 * ringtone options.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen retries the storage step only if the write grant now
		// holds and both pending values are set; otherwise they are reset.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For an expandable list, the manager's last recorded status picks the reload on return:
	 * EXPANDED expands again from resources, SAVED reloads the file within the one-day window,
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio621878_PlaylistManager
					.readStatus(this );
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 a progress spinner while it is fetched. Closing
	 * dialog 2 by OK or cancel clears trackInfoShowing, which is saved; cancelling dialog 3
	 * cancels the fetch and removes the dialog so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(
							R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					}).create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == 2) {
			if (!trackInfoShowing || trackInfoView == null)
				return;
			TextView tv = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View header = trackInfoView
					.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView
					.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView
					.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView
					.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// Scrolling is posted so it runs after layout, restoring the offset kept
					// across rotation.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo( 0,
										trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		} else if ( id == 3 ) {
			// Live streams fetch metadata unless the URL equals lastBadUrl, in which case the
			// dialog opens with empty metadata. Assets are opened through the asset manager,
			// prefixed with the playlist folder when one is set; other items fetch stream info
			// from their URL.
			final AudioItem requestedItem = pendingItem;
			if ( requestedItem != null ) {
				if (requestedItem.type.isLiveStream()) {
					if ( isDifferentFromLastBad(requestedItem.url) ) {
						pendingItem = requestedItem;
						Audio621878Closure16 receiver = new Audio621878Closure16(this, requestedItem);
						MetadataFetchTask fetchTask = new MetadataFetchTask(receiver);
						pendingTask = fetchTask;
						fetchTask.execute(new String[] { requestedItem.url });
						return;
					}
					showTrackInfo(requestedItem, TrackMetadata.empty());
					return;
				}
				pendingItem = requestedItem;
				Audio621878Closure17 receiver = new Audio621878Closure17(this, requestedItem);
				if (requestedItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(receiver);
					pendingTask = assetTask;
					try {
						String assetFile = requestedItem.url;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetFile = folder + "/" + assetFile;
						}
						// openFd throws IOException for a missing or compressed asset; the fetch
						// state is then cleared and a follow-up object built from this activity
						// and item is posted to the main handler.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio621878Closure18(this, requestedItem));
						}
					}
					return;
				}
				StreamInfoTask streamTask = new StreamInfoTask(receiver);
				pendingTask = streamTask;
				streamTask.execute(new String[] { requestedItem.url });
				return;
			}
			// Without a pending item, a follow-up object built from this activity is posted
			// instead of fetching.
			if (mainHandler != null)
				mainHandler.post(new Audio621878Closure19(this));
		}
	}

	/**
	 * With real metadata, the title gains a blank line and the song title, and the status text
	 * lists online state, listeners, peak, maximum and bitrate on separate lines. Otherwise only
	 * the item title is kept. Artist, album and year are always emptied, so those sections stay
	 * hidden.
	 */
	private void fillTrackInfo(AudioItem requestedItem, TrackMetadata md) {
		String msg;
		// Compared by identity with the shared empty instance, not by content.
		if (md != null && md != TrackMetadata.empty()) {
			final String eol = System
					.getProperty("line.separator");
			trackInfoTitle = md.getSongTitle().length() > 0 ? requestedItem.title
					+ eol + eol + md.getSongTitle()
					: requestedItem.title;
			msg = getString(md.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			msg += eol
					+ getString(R.string.metadata_current_listeners,
							md.currentListeners,
							md.uniqueListeners);
			msg += eol
					+ getString(R.string.metadata_peak_listeners,
							md.peakListeners);
			msg += eol
					+ getString(R.string.metadata_max_listeners,
							md.maxListeners);
			msg += eol
					+ getString(R.string.metadata_bitrate,
							md.bitrate);
		} else {
			trackInfoTitle = requestedItem.title;
			msg = "";
		}
		trackInfoShoutcast = msg;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = requestedItem.description;
	}

	/**
	 * Clears the fetch fields at once, then on the main thread removes the progress dialog, fills
	 * the fields, resets the scroll and shows dialog 2, so it can be called from a worker thread.
	 */
	void showTrackInfo(final AudioItem requestedItem,
			final TrackMetadata md) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(requestedItem, md);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isDifferentFromLastBad(requestedItem.url);
				}
			});
		}
	}

	/**
	 * Hands a freshly loaded list to the player while keeping playback position. When the player's
	 * list differs in content from the current local one, it must share the new list's identity or
	 * nothing changes; the index is then carried over, found by item and then by URL when stale.
	 * Example: index 4 no longer holds the current item, which sits at 2 in the new list, so 2 is
	 * used.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;
		final Playlist playerPlaylist = audioService.getPlaylist();
		if (playerPlaylist != null) {
			Playlist.prepare();
			if (!playerPlaylist.isEqualTo(playlist)) {
				if (!playerPlaylist.isSamePlaylist(newPlaylist))
					return;
				int index = playerPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUrl(currentItem.url);
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Reconciles cache entries with the playlist off the UI thread: clears cached flags whose file
	 * is gone or when caching is off, flags downloaded files, queues downloads when auto download
	 * is on, marks stale playing entries stopped and the current one playing, streaming or paused.
	 * The Boolean result tells onPostExecute whether to redraw.
	 */
	final class SyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute and read on the background thread.
		 */
		Audio621878 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					final boolean playing = playlist.isSamePlaylist(
							audioService.getPlaylist());
					// When the player is on another list, rows are matched against the empty item
					// so none counts as now playing.
					AudioItem curItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if ( item == null )
							continue;
						final String url = item.url;
						final boolean isNowPlaying = item.matches(curItem);
						if (activity.audioCacheService.containsItem(url)) {
	                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A cached flag is cleared when caching is off or the file is missing;
							// a DOWNLOADED entry without the flag gets it when the file exists and
							// is reset to NONE otherwise.
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
	                                activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
	                                activity.audioCacheService.setItemState(url, CacheState.NONE);
								}
								changed = true;
							}

							// PLAYING or STREAMING entries that are not the player's current item
							// become STOPPED.
							final CacheState cacheState = cacheItem.state;
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
	                                activity.audioCacheService.download(item.url);
								}
							} else if ((cacheState == CacheState.PLAYING
									|| cacheState == CacheState.STREAMING)
									&& (!playing || !isNowPlaying)) {
                                activity.audioCacheService.setItemState(url, CacheState.STOPPED);
								changed = true;
							}
						}
						if (playing && isNowPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
	                                activity.audioCacheService.setItemState(url, CacheState.STREAMING);
								} else {
	                                activity.audioCacheService.setItemState(url, CacheState.PLAYING);
								}
								changed = true;
							} else if ( audioService.isPaused()) {
	                            activity.audioCacheService.setItemState(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only cached flags and downloaded states are reconciled; no
					// play state changes.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if ( item == null )
							continue;
						final String url = item.url;
						if (activity.audioCacheService.containsItem(url)) {
	                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
                                activity.audioCacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
	                                activity.audioCacheService.setItemFlag(url, true);
								} else {
	                                activity.audioCacheService.setItemState(url, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Item ids carry the row position and group ids the action, which onContextItemSelected
	 * switches on: 6 info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ( playlist == null )
			return;
		if ( ! playlist.isValidIndex(position) )
			return;
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * A storage grant for one of the three sound codes sets that sound for pendingTrackIndex;
	 * pending values are cleared afterwards for every code, grant or denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case SET_AUDIO_AS_RINGTONE_REQUEST_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
			break;

		case SET_AUDIO_AS_NOTIFICATION_REQUEST_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			break;

		case SET_AUDIO_AS_ALARM_REQUEST_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Joins title, a parenthesized artist, album and year separated by commas, and the URL, inside
	 * listening_to. Example: title "A", artist "B", year "Y", URL "u" give "A (B, Y) u". Without a
	 * title only the URL, or an empty string, is used.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if ( item != null && item.title != null && item.title.length() > 0 ) {
		    final String artist = item.artist;
		    final String album = item.album;
		    final String year = item.year;
		    final boolean hasArtist = artist != null && artist.length() > 0;
		    final boolean hasAlbum = album != null && album.length() > 0;
		    final boolean hasYear = year != null && year.length() > 0;
		    text = item.title;
		    if ( hasArtist || hasAlbum || hasYear ) {
		    	text += " (";
		    	if ( hasArtist ) {
		    		text += artist;
		    		if ( hasAlbum ) {
		    			text += ", " + album;
		    		}
		    		if ( hasYear ) {
		    			text += ", " + year;
		    		}
		    	} else if ( hasAlbum ) {
		    		text += album;
		    		if ( hasYear ) {
		    			text += ", " + year;
		    		}
		    	} else if ( hasYear ) {
		    		text += year;
		    	}
		    	text += ")";
		    }
	    	if ( item.hasUrl()) {
	    		if ( text.length() > 0 )
	    		    text += " ";
	    		text += item.url;
	    	}
		} else {
			if ( item != null && item.url != null && item.url.length() > 0 ) {
		    	text = item.url;
			} else {
				text = "";
			}
		}
	    return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 goes to the superclass; the groups below carry the row position as item id.
		final int position = item.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected(item);
		}
		switch ( item.getGroupId()) {
		case 6:
			if ( playlist == null )
				break;
			final AudioItem audioItem = playlist.getItem(position);
			if ( audioItem == null )
				break;
			// pendingItem must be set before showDialog(3), since onPrepareDialog starts the fetch
			// from it.
			pendingItem = audioItem;
			showDialog(3);
			break;

		case 1:
			if ( ! ringtoneMenuEnabled )
				break;
			// Each sound slot needs write-settings first and storage permission second; both paths
			// end in setRingtone.
			if (canWriteSettings()) {
				setRingtoneWithPermission(SET_AUDIO_AS_RINGTONE_REQUEST_CODE,
						position);
			} else {
				requestWriteSettingsThenSetRingtone(
						SET_AUDIO_AS_RINGTONE_REQUEST_CODE, position);
			}
			break;

		case 2:
			if ( ! notificationMenuEnabled )
				break;
			if (canWriteSettings()) {
				setRingtoneWithPermission(
						SET_AUDIO_AS_NOTIFICATION_REQUEST_CODE, position);
			} else {
				requestWriteSettingsThenSetRingtone(
						SET_AUDIO_AS_NOTIFICATION_REQUEST_CODE, position);
			}
			break;

		case 3:
			if ( ! alarmMenuEnabled )
				break;
			if ( canWriteSettings()) {
				setRingtoneWithPermission(SET_AUDIO_AS_ALARM_REQUEST_CODE,
						position);
			} else {
				requestWriteSettingsThenSetRingtone(
						SET_AUDIO_AS_ALARM_REQUEST_CODE, position);
			}
			break;

		case 4:
			if ( ! shareMenuEnabled )
				break;
			Intent intent = null;
			if ( playlist != null ) {
				final AudioItem shareItem = playlist.getItem(position);
	            if (shareItem != null) {
	                String listeningTo = buildNowPlayingText( shareItem);
	                if ( listeningTo.length() == 0 ) {
	                    listeningTo = getString(R.string.listening_to,
	                            ActivityIndex
	                                    .getTitle(Audio621878.this,
	                                            lastSelectedId));
	                }
	    			intent = new Intent(Intent.ACTION_SEND);
	    			intent.setType("text/plain");
	       			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
	            } else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if ( intent != null )
				startActivity(intent);
			break;

		case 11:
			if ( playlist == null )
				break;
			final AudioItem selectedItem = playlist.getItem( position );
			if ( selectedItem == null )
				break;
			if ( ! selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
				break;
			// Download then play: a play intent for this row and playlist, carrying a pending
			// intent to reload the playlist file, is wrapped in a PendingIntent and passed with
			// the download. Without a bound cache service the DOWNLOAD action is started with
			// autoplay set.
			final int requestCode = IdGenerator.next();
			final Playlist currentPlaylist = playlist;
			final String currentTrackTitle = selectedItem.title;
			final Intent postExtractIntent = new Intent( "com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class );
			postExtractIntent.putExtra( "com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position );
			postExtractIntent.putExtra( "com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0 );
			if ( currentPlaylist != null )
				postExtractIntent.putExtra( "com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id );
			postExtractIntent.putExtra( "com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621878_PlaylistManager.getPrefix());
			if ( currentTrackTitle != null && ! currentTrackTitle.isEmpty()) {
				postExtractIntent.putExtra( "com.mivorio.dev731714.app805204.extra.TITLE", currentTrackTitle );
			}
			final Intent loadIntent = Audio621878_PlaylistManager.createLoadIntent(this, "Audio621878_playlist.json");
			postExtractIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0 ));
			final PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, postExtractIntent, 0 );
			if ( pendingIntent != null ) {
				if ( audioCacheService != null ) {
					audioCacheService.downloadAudio( selectedItem.url, false, true, pendingIntent );
				} else {
					Intent downloadIntent = new Intent( "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url );
					downloadIntent.putExtra( "com.mivorio.dev731714.app805204.extra.AUTOPLAY", true );
					downloadIntent.putExtra( "com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingIntent );
					startService( downloadIntent );
				}
				analyticsEventName();
				getActivityTitleForAnalytics();
			} else {
				Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			break;

		case 12:
			if ( playlist == null )
				break;
			final AudioItem downloadItem = playlist.getItem( position );
			if ( downloadItem == null )
				break;
			// Only downloadable items that are not live streams can be queued for download.
			if ( ! downloadItem.isDownloadable() || downloadItem.type.isLiveStream())
				break;
			if ( audioCacheService != null ) {
				audioCacheService.download(downloadItem.url);
			} else {
				Intent downloadIntent = new Intent( "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				downloadIntent.putExtra( "com.mivorio.dev731714.app805204.extra.FROM_URI", downloadItem.url );
				downloadIntent.putExtra( "com.mivorio.dev731714.app805204.extra.AUTOPLAY", false );
				startService( downloadIntent );
			}
			break;

		case 13:
			if ( playlist == null || audioCacheService == null )
				break;
			final AudioItem cancelItem = playlist.getItem( position );
			if ( cancelItem == null )
				break;
			audioCacheService.cancelDownload(cancelItem.url);
			break;

		case 14:
		case 15:
			playTrackAt(position);

			analyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			if ( audioService == null || playlist == null )
				break;
			final boolean pausePlaylistMatches = playlist.isSamePlaylist( audioService.getPlaylist());
			// Pause and stop apply only to the row that is current in the player's copy of this
			// playlist.
			if ( ! pausePlaylistMatches || ! playlist.isCurrentIndex( position ))
				break;
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent pauseIntent = new Intent( audioService.getPauseAction(),
					null, this, audioService.getClass());
			startService(pauseIntent);
			break;

		case 17:
			if ( audioService == null || playlist == null )
				break;
			final boolean stopPlaylistMatches = playlist.isSamePlaylist( audioService.getPlaylist());
			if ( ! stopPlaylistMatches || ! playlist.isCurrentIndex( position ))
				break;
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent stopIntent = new Intent( audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(stopIntent);
			break;

		// Rewinds: for the playing row the player seeks to 0 and the saved progress is set to 0;
		// for other rows only the saved progress is reset, which needs the cache service.
		case 18:
			if ( audioService == null || playlist == null )
				break;
			boolean found = false;
			final boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
			if ( isSamePlaylist && playlist.isCurrentIndex( position )) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if ( audioCacheService != null ) {
					audioCacheService.setProgress2( playlist.getUrl(position), 0 );
				}
				found = true;
			} else if ( audioCacheService != null ) {
				audioCacheService.setProgress2( playlist.getUrl(position), 0 );
				found = true;
			}
			if ( ! found )
				break;
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;

		case 19:
			if ( playlist == null )
				break;
			final AudioItem deleteItem = playlist.getItem(position);
			if (deleteItem == null)
				break;
			// Deletes the cached file through the bound cache service or, when unbound, by
			// starting its DELETE action.
			if (audioCacheService == null) {
				Intent deleteIntent = new Intent( "com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
				deleteIntent.putExtra( "com.mivorio.dev731714.app805204.extra.FROM_URI", deleteItem.url );
				startService( deleteIntent );
			} else {
				audioCacheService.deleteCached( deleteItem.url);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
}
