/*
 * Shows a fixed audio playlist in a RecyclerView above a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloads. The playlist comes either straight from string-array
 * resources or, when expandable, from Audio622068_PlaylistManager, which loads, expands and saves
 * a JSON file and answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers four receivers; onStop saves, unbinds and unregisters them, so
 * service-dependent paths check audioService and audioCacheService for null. Shuffle and repeat
 * choices persist in shared preferences and are pushed to both the local Playlist and the
 * service's playlist. Context menu groups route to ringtone setting with permission round trips,
 * sharing, a track info dialog and cache download actions.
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
 * The activity is the click listener for the control bar buttons and the row click and context
 * menu listener for PlaylistAdapter, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio622068 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean controlsEnabled = true;
	/**
	 * Static, so one helper instance is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * Muted swatch color applied as the control bar background once the toolbar swatch is known.
	 */
	private int toolbarColor;
	private boolean cacheBound;

	/**
	 * Called with the swatch colors extracted for the toolbar; -1 means no color was found. The
	 * muted color only reaches the control bar when present, while the vibrant color is always
	 * handed on, because applyToolbarTheme treats -1 as a request to fall back to the theme's
	 * primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		if (mutedColor != -1) {
			this.toolbarColor = mutedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(vibrantColor);
	}

	/**
	 * Passed to ActivityIndex.getTitle to build the fallback share text when no track text is
	 * available.
	 */
	int selectedIndex = -1;
	/**
	 * Pending ringtone request (type 1, 2 or 3 and the track index) kept across the write-settings
	 * screen or the runtime permission dialog; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private AudioService audioService;
	/**
	 * Starting accent; applyToolbarTheme overwrites it when a swatch color or a theme color can be
	 * resolved.
	 */
	private int accentColor = -536870913;
	private TextView titleView;
	/**
	 * serviceBound and bindingInProgress together keep onStart and playTrackAt from issuing a
	 * second bindService while one is outstanding or established.
	 */
	private boolean serviceBound = false;
	private String statusText;
	private boolean bindingInProgress = false;
	/**
	 * Set on a fresh launch that did not come from the notification; the first place that sees
	 * both a playlist and a connected service plays track 0 and clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index requested through the AutoPlayTrack intent extra; it takes precedence over
	 * autoPlayOnStart and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	/**
	 * Track info dialog state; these fields are saved in onSaveInstanceState and restored in
	 * onCreate so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose information is being fetched while progress dialog 3 is up; non-null also marks a
	 * fetch to resume after recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against a live stream URL by isDifferentFromLastHtml; an equal URL makes
	 * onPrepareDialog skip the metadata fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded through
	 * the playlist manager rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh indicator made before the options menu existed;
	 * onCreateOptionsMenu consumes it.
	 */
	private boolean showRefreshOnActivate;
	private Playlist playlist;
	private PlaylistLoader cacheBinder;
	private SeekBar seekBar;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Dimmer color for shuffle and repeat indicators in their inactive mode; derived from the
	 * toolbar theme in applyToolbarTheme.
	 */
	private int accentFilterColor = -536870913;
	/**
	 * Feature switches that control which context menu entries are added and which context actions
	 * run.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	/**
	 * allowShare gates the context menu share entry; showShareAction decides whether the toolbar
	 * share item is kept.
	 */
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the paused-time blink; flipped by the blinker on each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	private AudioCacheService audioCacheService;
	private Audio622068.CacheSyncTask cacheSyncTask;
	/**
	 * One Toast reused by showToast so quick repeated taps replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, that is while the
	 * activity is being recreated for a configuration change.
	 */
	private boolean retainingConfig;

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio622068.this.currentTimeView != null) {
				if (Audio622068.this.blinkVisible) {
					Audio622068.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio622068.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flipping after the update makes the next tick do the opposite, so with
				// blinkVisible false the view goes invisible now and visible on the following
				// tick.
				Audio622068.this.blinkVisible = !Audio622068.this.blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time once a second; it reposts itself only while the
	 * service reports playing, so after a pause or stop updatePlaybackUi must post it again.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (Audio622068.this.audioService != null) {
				if (Audio622068.this.seekBar != null) {
					int position = Audio622068.this.audioService.getPosition();
					// The service reports -1 when it has no position, and the label then shows
					// 0:00.
					if (position != -1) {
						Audio622068.this.seekBar.setProgress(position);
						Audio622068.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio622068.this.seekBar.setProgress(position);
						Audio622068.this.setCurrentTime("0:00");
					}

					if (Audio622068.this.audioService.isPlaying()) {
						Audio622068.this.seekBar.postDelayed(Audio622068.this.progressTicker, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item, for example title Song, artist A, no album, year 1999 and
	 * URL u give "Song (A, 1999) u", which is then placed into the listening_to string. Without a
	 * title the URL alone is used; a null item still yields the formatted string with an empty
	 * argument.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parenthesised details are added only when at least one of artist, album or year
				// is non-empty, and they are joined with commas in that fixed order.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
					title = details;
				}

				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.url;
				}

				listeningText = title;
			} else {
				String trackTitle = item.url;
				if (trackTitle != null && trackTitle.length() > 0) {
					listeningText = item.url;
				}
			}
		}

		return this.getString(R.string.listening_to, listeningText);
	}

	/**
	 * Before Android M apps needed no runtime grant to change system settings, so the check only
	 * applies from M on.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing staleAge as the maximum
	 * age in milliseconds; onCreate passes 0 when a track info dialog is being restored and
	 * 86400000 (one day) otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistIfStale(long staleAge) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.action.LOAD",
				null, this, Audio622068_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
						"Audio622068_playlist.json");
		loadIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
						staleAge);
		this.startService(loadIntent);
	}

	/**
	 * Named preference file holding shuffle and repeat modes; list position lives separately in
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return this
				.getSharedPreferences(
						"com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The playlist is published through the static setCurrentPlaylist before the service starts,
	 * because the save request carries only the file name and the manager reads the list from
	 * there.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.action.SAVE",
				null, this, Audio622068_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
						"Audio622068_playlist.json");
		Audio622068_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Installs an empty playlist carrying the current shuffle and repeat modes and this class name
	 * as its id, then asks the manager to fill it from the four resource arrays and save the
	 * result. The refresh indicator shown at the end is cleared by PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio622068_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio622068/playlist_85";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getCurrentShuffleMode();
		expander.repeatMode = this.getCurrentRepeatMode();
		expander.playlistId = this.getClass().getName();
		Playlist shadowPlaylist = expander.build();
		Audio622068_PlaylistManager.setCurrentPlaylist(shadowPlaylist);
		expandIntent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio622068_track_files);
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio622068_track_titles);
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio622068_track_descriptions);
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio622068_track_types);
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
						"Audio622068_playlist.json");
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		this.startService(expandIntent);
		this.showRefreshAction();
	}

	/**
	 * Attaches the playlist to the list: the first call creates the adapter with the row layout,
	 * later calls only swap the playlist in. It then restores the scroll position and runs the
	 * auto-play decision that onServiceConnected also makes, so whichever of the two runs with
	 * both playlist and service present starts playback and the other finds the flags cleared.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, this.playlist,
						R.layout.audio_list_row_audio622068));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreListPosition();
			// A playlist that arrives after the cache service connected is synced here.
			if (this.audioCacheService != null) {
				Audio622068.this.cacheSyncTask = new CacheSyncTask();
				Audio622068.this.cacheSyncTask.activity = Audio622068.this;
				Audio622068.this.cacheSyncTask.execute();
			}
			// Auto-play only happens when the service is stopped, or paused on a different list;
			// && binds tighter than ||, so a paused service on this same list is left alone.
			// Example: AutoPlayTrack 3 with a stopped service plays index 3.
			if (this.playlist != null && this.audioService != null) {
				boolean sameList;
				if (this.autoPlayTrack >= 0) {
					sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| this.audioService.isPaused() && !sameList) {
						this.playTrackAt(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else {
					if (!this.autoPlayOnStart) {
						return;
					}

					sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| this.audioService.isPaused() && !sameList) {
						this.playTrackAt(0);
					}
				}

				// Cleared so later refreshes, such as after a PLAYLIST_LOADED broadcast, do not
				// restart playback.
				this.autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Collapsing the refresh action view ends the indicator; the pending flag is cleared too so a
	 * menu rebuilt later does not show it again.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.showRefreshOnActivate = false;
	}

	/**
	 * When the menu item does not exist yet the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.showRefreshOnActivate = false;
		} else {
			this.showRefreshOnActivate = true;
		}

	}

	/**
	 * The saved preference wins: loadSavedShuffleMode returns null only when there are no
	 * preferences, so the playlist's, then the service's, then the SEQUENTIAL fallback apply only
	 * in that case.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
		// constant name.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Same precedence as getCurrentShuffleMode: saved REPEAT_MODE first, then playlist, service,
	 * and OFF last.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode() {
		Playlist.RepeatMode mode = this.loadSavedRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Scrolls to the index stored by saveListPosition, defaulting to the top when none was stored.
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
	 * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
	 * returns -1, together with the playlist's player state and current track. commit writes
	 * synchronously, so the values are on disk before onPause returns.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * A swatchColor of -1 means no swatch: the primary color of the toolbar_theme attribute's
	 * theme is used instead, and if that attribute cannot be resolved accentColor keeps its
	 * previous value. accentFilterColor is the theme's secondary color, defaulting to accentColor.
	 * Transport buttons and time and title texts take accentColor, while shuffle and repeat start
	 * with the dimmer filter color until updateShuffleIndicator and updateRepeatIndicator recolor
	 * them per mode.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTextColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTextColor != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTextColor));
				this.accentColor = swatchColor;
			}
		} else {
			this.accentColor = swatchColor;
		}

		this.accentFilterColor = this.accentColor;
		int toolbarTextColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTextColor != 0) {
			this.accentFilterColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, toolbarTextColor), this.accentColor);
		}

		ImageView button;
		TextView view;
		if ((button = (ImageView) this.findViewById(R.id.play)) != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		if ((button = (ImageView) this.findViewById(R.id.pause)) != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		if ((view = (TextView) this.findViewById(R.id.track_title)) != null) {
			view.setTextColor(this.accentColor);
		}

		if ((view = (TextView) this.findViewById(R.id.time_current)) != null) {
			view.setTextColor(this.accentColor);
		}

		if ((button = (ImageView) this.findViewById(R.id.prev)) != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		if ((button = (ImageView) this.findViewById(R.id.next)) != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		if ((button = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
			button.setColorFilter(this.accentFilterColor, PorterDuff.Mode.SRC_IN);
		}

		if ((button = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
			button.setColorFilter(this.accentFilterColor, PorterDuff.Mode.SRC_IN);
		}

		if ((view = (TextView) this.findViewById(R.id.time_total)) != null) {
			view.setTextColor(this.accentColor);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio622068_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Request code 50 is the one used when opening the write-settings screen. Back from it, a
	 * granted permission continues to the storage permission step with the remembered type and
	 * index; a refusal drops the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (this.pendingPermissionType != -1
						&& this.pendingPermissionIndex != -1) {
					this.requestStoragePermissionAndSet(
							this.pendingPermissionType,
							this.pendingPermissionIndex);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons. Play hands this screen's playlist to the service and
	 * starts it at the playlist's current index (0 without a playlist); pause and stop just send
	 * the service's own actions.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent playIntent = new Intent(
							this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					playIntent.putExtra(
							"com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent
							.putExtra(
									"com.mivorio.dev731714.app805204.extra.PLAYER_TYPE",
									0);
					this.startService(playIntent);
					getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only while it is playing this list;
				// otherwise only the local cursor moves and the rows are redrawn so the highlight
				// follows.
				if (this.isServicePlaylistCurrent()) {
					Intent prevIntent = new Intent(
							this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isServicePlaylistCurrent()) {
					Intent nextIntent = new Intent(
							this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = this.getCurrentShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getCurrentRepeatMode();
				switch (mode) {
				case OFF:
					this.setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the track position, because onCreateItemContextMenu adds items as
	 * (group, position), and the group id selects the action. An item id of -1 is not a track
	 * entry and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 opens progress dialog 3; onPrepareDialog then starts the fetch for
		// pendingInfoItem.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					this.pendingInfoItem = selected;
					this.showDialog(3);
				}
			}
			return true;
		}

		boolean logEvent = false;
		switch (groupId) {
		case 1:
			// Ringtone, notification and alarm (groups 1 to 3) first need the write-settings
			// grant; when it is already held the flow goes straight to the storage permission
			// check.
			if (this.allowRingtone) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(1, itemId);
				} else {
					this.requestSettingsPermissionAndSet(1, itemId);
				}
			}
			break;
		case 2:
			if (this.allowNotification) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(2, itemId);
				} else {
					this.requestSettingsPermissionAndSet(2, itemId);
				}
			}
			break;
		case 3:
			if (this.allowAlarm) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionAndSet(3, itemId);
				} else {
					this.requestSettingsPermissionAndSet(3, itemId);
				}
			}
			break;
		case 4:
			if (this.allowShare) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null) {
						String listeningText = this.buildListeningText(selected);
						// Falls back to the activity title when the listening text comes back
						// empty.
						if (listeningText.length() == 0) {
							listeningText = this.getString(R.string.listening_to,
									ActivityIndex.getTitle(this, this.selectedIndex));
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		// Group 11 downloads a track and plays it afterwards: a PendingIntent for the play action
		// carries the index, playlist id, manager prefix, title and a second PendingIntent that
		// reloads the saved playlist, so playback can be started once the download ends. Separate
		// IdGenerator request codes keep the two PendingIntents from matching each other.
		case 11:
			if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
							Audio622068_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
					}
					Intent loadIntent = Audio622068_PlaylistManager.createLoadIntent(this,
							"Audio622068_playlist.json");
					playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent with the autoplay PendingIntent attached.
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadAudio(selected.url, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selected.url);
							downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							this.startService(downloadIntent);
						}
						logEvent = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Group 12 downloads without playing, via the bound service or a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12:
			if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
					if (this.audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selected.url);
						downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					} else {
						this.audioCacheService.download(selected.url);
					}
				}
			}
			break;
		// Group 13 can only cancel through a bound cache service; without one nothing happens.
		case 13:
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					this.audioCacheService.cancelDownload(selected.url);
				}
			}
			break;
		case 14:
		case 15:
			this.playTrackAt(itemId);
			logEvent = true;
			break;
		// Pause (16) and stop (17) act only when the selected row is the current track of the list
		// the service is playing, and they turn off the service's auto-play first.
		case 16:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
			}
			break;
		case 17:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
			break;
		// Group 18 rewinds: for the track now playing from this list it seeks the player to 0 and
		// resets the saved cache progress; for any other track only the saved progress is reset,
		// which needs a bound cache service.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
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
		// Group 19 removes the cached copy, through the bound service or a DELETE intent.
		case 19:
			if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					if (this.audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selected.url);
						this.startService(deleteIntent);
					} else {
						this.audioCacheService.deleteCached(selected.url);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		if (logEvent) {
			getEventKey();
			this.getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * True only when a service is bound, a playlist exists and the service holds the same
	 * playlist; most UI updates and receiver handling depend on it.
	 */
	private boolean isServicePlaylistCurrent() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Syncs the control bar with the service. The seek bar is looked up on every call because
	 * onStop clears the reference. With the service on this list it enables seeking, sets the
	 * maximum to the duration, fills both time labels and restarts the ticker while playing;
	 * otherwise everything resets to 0:00 and the no_track title.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isServicePlaylistCurrent()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is refreshed from the service only when no title is known yet or
					// it is the no_track placeholder, so an error message or a restored title is
					// not overwritten.
					if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String currentTime;
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}

					this.setCurrentTime(currentTime);
					int duration = this.audioService.getDuration();
					String durationTime;
					if (duration != -1) {
						durationTime = TimeFormatter.format(duration);
					} else {
						durationTime = "0:00";
					}

					this.setTotalTime(durationTime);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressTicker, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Only user drags seek; setProgress calls from the ticker and
								// broadcasts also reach this listener with fromUser false, and
								// seeking on them would feed back into playback.
								if (fromUser && audioService != null) {
									if (isServicePlaylistCurrent()) {
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormatter.format(progress));
								}

							}
						});
				// audioService is known to be non-null here because the enclosing branch checked
				// it.
				this.setPlayPauseVisible(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.setPlayPauseVisible(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTimeBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Pause is shown only while the service plays this screen's list, even if playing is true.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean isPlaying = playing && this.isServicePlaylistCurrent();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * statusText is kept even when the view cannot be found, because onSaveInstanceState stores it
	 * and the receivers compare it with the no_track text.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}

	}

	/**
	 * After stopping the blinker the time is forced visible so it does not stay hidden if the
	 * blink stopped on its invisible phase.
	 */
	private void stopTimeBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Starts the blinker runnable that alternates the current-time visibility while paused.
	 */
	private void blinkTimeWhilePaused() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Used when playback stops; the seek bar may have been cleared by onStop, so it is looked up
	 * again.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Redraws both indicators from the modes resolved through preferences, playlist and service.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getCurrentShuffleMode());
		this.updateRepeatIndicator(this.getCurrentRepeatMode());
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}

	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}

	}

	/**
	 * Builds the screen, restores dialog and menu state from the saved bundle, decides auto-play,
	 * and either starts loading the playlist through the manager or builds it from resources right
	 * away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio622068_activity_title);
		// The control bar is a ViewStub that is inflated here. setInflatedId(NO_ID) keeps the stub's
		// id off the inflated view, so the lookup by music_controls in onToolbarSwatchReady
		// depends on the layout's own id.
		ViewStub select = (ViewStub) this.findViewById(R.id.music_controls);
		if (select != null) {
			select.setLayoutResource(R.layout.music_controls);
			select.setInflatedId(View.NO_ID);
			View musicControlBar = select.inflate();
			if (musicControlBar == null) {
				select.setVisibility(View.GONE);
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

		ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) this.findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) this
				.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that content changes do not resize the list itself,
		// so adapter updates skip a relayout of the parent.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean userSelectedTrack;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// A restored info dialog or a pending fetch counts as a user-selected track, which
			// below forces a playlist reload with maximum age 0 instead of one day.
			userSelectedTrack = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null) {
				userSelectedTrack = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.showRefreshOnActivate = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			userSelectedTrack = false;
		}

		boolean launchedFromNotification = false;
		Intent intent = this.getIntent();
		// The launch intent is read only on a fresh start; after recreation the same intent would
		// otherwise replay its AutoPlayTrack.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			launchedFromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}

		this.autoPlayOnStart = savedInstanceState == null
				&& !launchedFromNotification;
		// When the manager is idle, an expandable playlist is loaded asynchronously and arrives by
		// broadcast, while a plain one is built from the resource arrays and shown immediately.
		// When the manager is busy its pending broadcast will deliver the list, and only the flags
		// and the refresh indicator are set here.
		if (!Audio622068_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio622068_track_types,
					R.array.Audio622068_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylistIfStale(this.showingTrackInfo
						|| userSelectedTrack ? 0L : 86400000L);
			} else {
				Playlist expanded = null;
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio622068/playlist_85";
				expander = expander.fromResources(
						this,
						R.array.Audio622068_track_files,
						R.array.Audio622068_track_titles,
						R.array.Audio622068_track_descriptions,
						R.array.Audio622068_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getCurrentShuffleMode();
				expander.repeatMode = this.getCurrentRepeatMode();
				expander.playlistId = this.getClass().getName();
				expanded = expander.build();
				this.playlist = expanded;
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag must be computed; after recreation it was
				// already restored from the bundle.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio622068_track_types,
						R.array.Audio622068_track_files);
			}

			if (Audio622068_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
		// "window" is the system service name for WindowManager.
		WindowManager wm = (WindowManager) this.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Gives the controls theme colors until onToolbarSwatchReady supplies swatch colors.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Keeps or removes the share and refresh items; the refresh item is stored so
	 * showRefreshAction and hideRefreshAction can toggle it later, and a request made before the
	 * menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if (this.showShareAction) {
			shareItem = menu.findItem(R.id.share);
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

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.showRefreshOnActivate) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat radio items always match
	 * the modes currently resolved.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
						this.getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getCurrentRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 3 (progress) starts the info fetch for pendingInfoItem; dialog 2 (info) is filled
	 * from the info fields. Each optional row, artist, album, year, stream status and description,
	 * shows or hides its heading, divider line and text together.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading;
		View tv;
		if (id != 2) {
			if (id == 3) {
				AudioItem infoToGet = this.pendingInfoItem;
				if (infoToGet != null) {
					// For a live stream whose URL equals lastBadHtml the fetch is skipped and the
					// dialog is shown with empty metadata; other live streams go to
					// MetadataFetchTask.
					if (infoToGet.type.isLiveStream()) {
						if (!this.isDifferentFromLastHtml(infoToGet.url)) {
							this.showTrackInfo(infoToGet, TrackMetadata.empty());
						} else {
							this.pendingInfoItem = infoToGet;
							Audio622068Closure16 listener = new Audio622068Closure16(
									this, infoToGet);
							this.currentTask = new MetadataFetchTask(listener);
							((MetadataFetchTask) this.currentTask)
									.execute(new String[] { infoToGet.url });
						}
					} else {
						this.pendingInfoItem = infoToGet;
						Audio622068Closure17 listener = new Audio622068Closure17(
								this, infoToGet);
						// Asset files are opened relative to the playlist folder, for example
						// folder music and url a.mp3 open music/a.mp3. If opening fails, the task
						// and pending item are cleared before Audio622068Closure18 is posted with
						// the item.
						if (infoToGet.isAsset()) {
							this.currentTask = new AssetInfoTask(listener);
							try {
								String path = infoToGet.url;
								String folder = this.playlist != null ? this.playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								AssetFileDescriptor afd = this.getAssets()
										.openFd(path);
								((AssetInfoTask) this.currentTask)
										.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								this.currentTask = null;
								this.pendingInfoItem = null;
								if (this.handler != null) {
									this.handler
											.post(new Audio622068Closure18(
													this, infoToGet));
								}
							}
						} else {
							// Tracks that are neither live streams nor assets are read by
							// StreamInfoTask from their URL.
							this.currentTask = new StreamInfoTask(listener);
							((StreamInfoTask) this.currentTask)
									.execute(new String[] { infoToGet.url });
						}
					}
				} else if (this.handler != null) {
					// With no pending item, for example after cancellation, Audio622068Closure19
					// is posted instead of fetching.
					this.handler
							.post(new Audio622068Closure19(this));
				}
			}
		} else if (this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleText = (TextView) this.trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText
						.setText(this.infoTitle != null
								&& this.infoTitle.length() > 0 ? this.infoTitle
								: this.getString(R.string.track_has_no_title));
			}

			heading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			tv = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.infoArtist != null && this.infoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					((TextView) tv).setText(this.infoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			tv = this.trackInfoView.findViewById(R.id.album_text);
			if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					((TextView) tv).setText(this.infoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			tv = this.trackInfoView.findViewById(R.id.year_text);
			if (this.infoYear != null && this.infoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					((TextView) tv).setText(this.infoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					((TextView) tv).setText(this.infoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			tv = this.trackInfoView.findViewById(R.id.description_text);
			if (this.infoDescription != null
					&& this.infoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (tv != null) {
					((TextView) tv).setText(this.infoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView) this.trackInfoView
							.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so the scroll runs after the new text has been laid out;
						// scrolling earlier could be clamped to the old content height.
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0,
										Audio622068.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Creates managed dialogs: 2 is the info dialog whose inflated view is kept for
	 * onPrepareDialog and onSaveInstanceState, 3 is the indeterminate progress dialog. Closing
	 * dialog 2 clears showingTrackInfo so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog trackInfoDialog;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			trackInfoDialog = (new android.support.v7.app.AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio622068.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio622068.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			trackInfoDialog = progressDialog;
			progressDialog.setMessage(this
					.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the running task and removes
							// the dialog, so the next request builds a fresh one.
							if (Audio622068.this.currentTask != null) {
								Audio622068.this.currentTask.cancel(true);
								Audio622068.this.currentTask = null;
								Audio622068.this.pendingInfoItem = null;
								Audio622068.this.removeDialog(3);
							}
						}
					});
			break;
		default:
			trackInfoDialog = super.onCreateDialog(id);
		}

		return trackInfoDialog;
	}

	/**
	 * Receives fetch results and moves all UI work onto the handler. For real metadata the title
	 * gains the current song on a third line, for example Station plus Tune gives "Station", a
	 * blank line, then "Tune", and the stream status lines go into the shoutcast field. The empty
	 * metadata instance is compared by reference and leaves the status empty. Artist, album and
	 * year are cleared, so those rows are hidden.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		this.currentTask = null;
		this.pendingInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio622068.this.removeDialog(3);
					String description;
					if (info != null && info != TrackMetadata.empty()) {
						String tagLineSeparator = System
								.getProperty("line.separator");
						String trackTitle;
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + tagLineSeparator
									+ tagLineSeparator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						Audio622068.this.infoTitle = trackTitle;
						description = Audio622068.this.getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						description = description
								+ tagLineSeparator
								+ Audio622068.this.getString(
										R.string.metadata_current_listeners,
										new Object[] { Integer.valueOf(info.currentListeners),
												Integer.valueOf(info.uniqueListeners) });
						description += tagLineSeparator
								+ Audio622068.this.getString(
										R.string.metadata_peak_listeners,
										new Object[] { Integer
												.valueOf(info.peakListeners) });
						description += tagLineSeparator
								+ Audio622068.this.getString(
										R.string.metadata_max_listeners,
										new Object[] { Integer
												.valueOf(info.maxListeners) });
						description += tagLineSeparator
								+ Audio622068.this.getString(
										R.string.metadata_bitrate,
										new Object[] { Integer
												.valueOf(info.bitrate) });
					} else {
						Audio622068.this.infoTitle = item.title;
						description = "";
					}

					Audio622068.this.infoShoutcast = description;
					Audio622068.this.infoArtist = "";
					Audio622068.this.infoAlbum = "";
					Audio622068.this.infoYear = "";
					Audio622068.this.infoDescription = item.description;
					Audio622068.this.trackInfoScrollY = 0;
					Audio622068.this.showingTrackInfo = true;
					Audio622068.this.showDialog(2);
					Audio622068.this.isDifferentFromLastHtml(item.url);
				}
			});
		}

	}

	/**
	 * The shuffle items leave handled false, so the superclass also sees them; the repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Refresh saves the scroll position before re-expanding, because the new playlist's
		// refreshList restores it.
		case R.id.refresh:
			handled = true;
			this.saveListPosition();
			this.expandPlaylist();
			getEventKey();
			this.getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			handled = true;
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			break;
		// Share text prefers the service's now-playing text plus the current item's URL, then the
		// local current item, then the activity title; the no_track placeholder is never shared.
		case R.id.share:
			handled = true;
			String listeningText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService
						.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(this
								.getString(R.string.no_track))) {
					listeningText = this.getString(R.string.listening_to,
							new Object[] { nowPlaying });
				}

				AudioItem currentItem = this.audioService
						.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (listeningText.length() > 0) {
						listeningText = listeningText + " ";
					}

					listeningText = listeningText + currentItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				listeningText = this.buildListeningText(currentItem);
			}

			if (listeningText.length() == 0) {
				listeningText = this.getString(R.string.listening_to,
						new Object[] { ActivityIndex.getTitle(this, this.selectedIndex) });
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT",
					listeningText);
			this.startActivity(shareIntent);
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets the mode on the local list and on the service's list, reshuffling the local list when
	 * shuffle is turned on. The service's list is reshuffled only if there is no local list or its
	 * order differs from the local one, so a list that already matches is not shuffled a second
	 * time. The mode is then saved, so getCurrentShuffleMode returns it from preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist currentList = null;
		if (this.audioService != null) {
			currentList = this.audioService.getPlaylist();
		}

		if (currentList != null) {
			currentList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist == null || !currentList
							.hasSameOrder(this.playlist))) {
				currentList.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	/**
	 * Applies the mode to the service through its setter and to the local list directly, then
	 * saves it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * SHUFFLE keeps the current icon and uses the full accent color; SEQUENTIAL and any other
	 * value reset the shuffle icon and use the dimmer filter color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = this.accentFilterColor;
				break;
			case SHUFFLE:
				color = this.accentColor;
				break;
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.accentFilterColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
	 * Active modes end with accentColor, OFF with the dimmer filter color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = this.accentFilterColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = this.accentColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				color = this.accentColor;
				break;
			default:
				indicator.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.accentFilterColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Saving here keeps the list position even when the process is killed while the activity is in
	 * the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Remembers the request, then asks the user to open the write-settings screen for this package
	 * with request code 50. onActivityResult resumes the flow; refusing or cancelling the dialog
	 * drops the pending request.
	 */
	private void requestSettingsPermissionAndSet(int type, int index) {
		this.pendingPermissionType = type;
		this.pendingPermissionIndex = index;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio622068.this.pendingPermissionType = -1;
							Audio622068.this.pendingPermissionIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent iSettings = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							iSettings
									.setData(Uri
											.parse("package:com.mivorio.dev731714.app805204"));
							Audio622068.this.startActivityForResult(
									iSettings, 50);
							break;
						default:
							Audio622068.this.pendingPermissionType = -1;
							Audio622068.this.pendingPermissionIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio622068.this.pendingPermissionType = -1;
						Audio622068.this.pendingPermissionIndex = -1;
					}
				});
	}

	/**
	 * The permission request code equals the sound type, 1, 2 or 3, so onRequestPermissionsResult
	 * can tell which sound to set. When the storage permission is already held the sound is set at
	 * once and the pending request is cleared; otherwise a rationale dialog may come first.
	 */
	private void requestStoragePermissionAndSet(final int type, final int index) {
		this.pendingPermissionType = type;
		this.pendingPermissionIndex = index;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		boolean hasPermission = ContextCompat
				.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;

		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Audio622068.this.pendingPermissionType = -1;
									Audio622068.this.pendingPermissionIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio622068.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													Audio622068.this.pendingPermissionType);
									break;
								default:
									Audio622068.this.pendingPermissionType = -1;
									Audio622068.this.pendingPermissionIndex = -1;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio622068.this.pendingPermissionType = -1;
								Audio622068.this.pendingPermissionIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								type);
			}
		} else {
			switch (type) {
			case 1:
				this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionIndex = -1;
		}

	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * without a button goes to cancelHandler.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler)
				.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones, that the device has telephony; the first
	 * failed check shows a toast. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, final int soundType) {
		boolean storageMounted = isStorageMounted();
		if (storageMounted) {
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem sourceItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					sourceItem = this.playlist.getItem(trackIndex);
				}

				if (sourceItem == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				} else if (sourceItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							this.getString(
									R.string.unable_to_set_live_stream,
									new Object[] { this
											.getSoundTypeLabel(soundType) }), Toast.LENGTH_LONG)
							.show();
				} else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
				} else {
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM",
							sourceItem);
					intent.putExtra(
							"com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra(
							"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					this.startService(intent);
				}
			}
		} else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							new Object[] { this.getSoundTypeLabel(soundType) }),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * It returns true when the device has a phone radio or the telephony
	 * service is missing.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) this
				.getSystemService("phone");
		// getPhoneType returns PHONE_TYPE_NONE on devices without telephony.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}

	/**
	 * True when the URL is non-null and not equal to lastBadHtml; a null URL gives false, and a
	 * null lastBadHtml makes any non-null URL count as different.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean bad = false;
		if (html != null) {
			bad = !html.equals(this.lastBadHtml);
		}

		return bad;
	}

	/**
	 * Cache file paths come from the bound service, so without it no file is reported as existing.
	 */
	private boolean cacheFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Maps a RingtoneManager type to its label resource; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case 3:
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
		}

		return this.getString(resId);
	}

	/**
	 * Resumes the sound-setting flow for request codes 1 to 3 when the first result is a grant;
	 * the result arrays can be empty if the request was interrupted, hence the length check. The
	 * pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		this.pendingPermissionType = -1;
		this.pendingPermissionIndex = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Coming back from the background re-checks the manager's status: an expanded playlist is
	 * expanded again, and a saved one is reloaded if it is older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus plStatus = Audio622068_PlaylistManager
					.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(86400000L);
			}
		}

	}

	/**
	 * Every key written here is read back in onCreate under the same name, so renaming one side
	 * loses that value after recreation. The dialog's scroll offset is sampled from the live view
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View container = this.trackInfoView.findViewById(R.id.scrollview);
			if (container != null) {
				this.trackInfoScrollY = container.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.showRefreshOnActivate);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * bindingInProgress is set before bindService so a repeated onStart or playTrackAt does not
	 * bind twice; BIND_AUTO_CREATE creates the cache service too if needed. Receivers are
	 * registered only when their fields are null, matching the unregister-and-null steps in
	 * onStop. The closing updatePlaybackUi shows the disconnected state until onServiceConnected
	 * updates it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingInProgress) {
			this.bindingInProgress = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev731714.app805204.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(
					"com.mivorio.dev731714.app805204.extra.PLAYER_TYPE",
					0);
			// The service is created if it is not running.
			this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			this.bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
						filter);
			}
		}

		if (this.audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver,
					filter);
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
						filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
						filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters every receiver and drops cached views so onStart and
	 * updatePlaybackUi look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable
				&& !Audio622068_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindingInProgress = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.stopTimeBlink();

		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * Marks the stop as a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Gets the service from the binder's reference, refreshes the controls and starts the blink if
	 * this list is paused. When the service already holds this same playlist, the activity adopts
	 * the service's object so both share one cursor and state; when the service has no or an empty
	 * list it receives the local one. The auto-play decision then mirrors refreshList.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			Audio622068.this.serviceBound = true;
			Audio622068.this.updatePlaybackUi();
			if (audioService != null && isServicePlaylistCurrent()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				Audio622068.this.blinkTimeWhilePaused();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService
								.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService
							.setAutoPlay(false);
				}

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: playback starts when the service is stopped, or paused
				// on a different list.
				boolean mayAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !sameList;
				if (Audio622068.this.autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrackAt(Audio622068.this.autoPlayTrack);
					}
					Audio622068.this.autoPlayTrack = -1;
					Audio622068.this.autoPlayOnStart = false;
				} else if (Audio622068.this.autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrackAt(0);
					}
					Audio622068.this.autoPlayOnStart = false;
				}
			}

			Audio622068.this.updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio622068.this.serviceBound = false;
		}
	};
	/**
	 * Points the cache service at the shared cache file, then merges this screen's own cache file
	 * into it; the order matters because the merge targets the file just switched to. A sync pass
	 * then reconciles cache records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio622068.this.cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio622068_cache.dat");
			Audio622068.this.cacheSyncTask = new CacheSyncTask();
			Audio622068.this.cacheSyncTask.activity = Audio622068.this;
			Audio622068.this.cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio622068.this.cacheBound = false;
			cacheBinder = null;
		}
	};

	/**
	 * Cancels a running info task and drops references before the superclass tears the activity
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}

		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative positions are ignored, since they cannot name a row.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		this.playTrackAt(trackIndex);
		getEventKey();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Entries are added as (group, position), so onContextItemSelected reads the action from the
	 * group id and the track from the item id. The ringtone entry needs telephony; track info
	 * appears only for a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.allowRingtone && this.hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (this.allowNotification) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (this.allowAlarm) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (this.allowShare) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the current track
	// position when the service is already playing a matching list.
	private void syncServicePlaylist(Playlist loaded) {
		// When the service already holds a list equal to the local one only the player state is
		// copied; a different list that is not the same playlist is left in place. Otherwise the
		// current index is carried over: for example if the service plays item X, X is looked up
		// in the loaded list by item and then by URL.
		if (this.audioService != null && loaded != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.isSamePlaylist(loaded)) {
						return;
					}

					int playingIndex = serviceList.getCurrentIndex();
					// The service list's own index is trusted only when it still points at the
					// item the service reports as current; otherwise the position is searched in
					// the loaded list.
					if (playingIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(playingIndex),
									this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							playingIndex = loaded.indexOf(current);
							if (playingIndex == -1) {
								playingIndex = loaded.indexOfUrl(current.url);
							}
						} else {
							playingIndex = -1;
						}
					}

					if (loaded.isValidIndex(playingIndex)) {
						loaded.setCurrentIndex(playingIndex);
					}
				}

				loaded.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(loaded);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Moves the local cursor first so the service starts from it, then reads the item through the
	 * adapter; without an adapter item or a service nothing is played. When the service is not
	 * bound yet the play intent doubles as the bind intent, and onServiceConnected refreshes the
	 * UI.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex)
				: null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService
					.setAutoPlay(false);
			Intent startIntent = new Intent(
					this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			startIntent
					.putExtra(
							"com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
							trackIndex);
			this.startService(startIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindingInProgress = true;
				this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread; activity must be set before
	 * execute. A record flagged cached whose file is missing, or with caching disabled, loses the
	 * flag; a DOWNLOADED record gains the flag if its file exists or falls back to NONE. With a
	 * service it also starts queued downloads when auto-download is on and syncs playing,
	 * streaming and paused states. onPostExecute redraws the rows when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622068 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = this.activity.playlist;
			AudioService audioService = this.activity.audioService;
			if (playlist != null
					&& this.activity.audioCacheService != null) {
				boolean downloadedFiles = CacheSettings.isCacheEnabled();
				boolean cacheOnWifi = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean samePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// Outside the service's list no item is current, so AudioItem.empty() is used
					// as the comparison item.
					AudioItem currentItem = samePlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count
							&& !this.isCancelled(); ++i) {
						AudioItem item = playlist
								.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean sameItem = item
									.matches(currentItem);
							if (this.activity.audioCacheService
									.containsItem(url)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getCacheItem(url);
								if (cacheItem.cached) {
									boolean cacheState = false;
									if (downloadedFiles
											&& this.activity.cacheFileExists(cacheItem.fileName)) {
										cacheState = true;
									}

									if (!cacheState) {
										this.activity.audioCacheService.setItemFlag(
												url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheState = false;
									if (downloadedFiles
											&& this.activity.cacheFileExists(cacheItem.fileName)) {
										cacheState = true;
									}

									if (cacheState) {
										this.activity.audioCacheService.setItemFlag(
												url, true);
									} else {
										this.activity.audioCacheService
												.setItemState(url,
														CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								if (cacheOnWifi
										&& itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										this.activity.audioCacheService
												.download(item.url);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !sameItem)) {
									this.activity.audioCacheService
											.setItemState(url,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (samePlaylist && sameItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										this.activity.audioCacheService
												.setItemState(url,
														CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService
												.setItemState(url,
														CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (audioService.isPaused()) {
									this.activity.audioCacheService
											.setItemState(url,
													CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();

					for (int i = 0; i < count
							&& !this.isCancelled(); ++i) {
						AudioItem item = playlist
								.getItem(i);
						if (item != null) {
							String url = item.url;
							if (this.activity.audioCacheService
									.containsItem(url)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getCacheItem(url);
								if (cacheItem.cached) {
									boolean cacheState = false;
									if (downloadedFiles
											&& this.activity.cacheFileExists(cacheItem.fileName)) {
										cacheState = true;
									}

									if (!cacheState) {
										this.activity.audioCacheService.setItemFlag(
												url, false);
									} else {
										// Files that are present need no change, so continue skips
										// the changed flag for them.
										continue;
									}
								} else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								} else {
									boolean cacheState = false;
									if (downloadedFiles
											&& this.activity.cacheFileExists(cacheItem.fileName)) {
										cacheState = true;
									}

									if (cacheState) {
										this.activity.audioCacheService.setItemFlag(
												url, true);
									} else {
										this.activity.audioCacheService
												.setItemState(url,
														CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task, for example after onStop, does not touch the list.
			boolean changed = ((Boolean) result).booleanValue();
			if (!this.isCancelled() && changed
					&& this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionBroadcast = intent.getAction();
			if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET"
					.equals(actionBroadcast)) {
				;
			} else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR"
					.equals(actionBroadcast)) {
				;
			}

		}
	}

	/**
	 * Handles the manager's results: LOADED and EXPANDED install the new playlist with the saved
	 * modes, hand it to the service and redraw; NOT_LOADED falls back to expanding from resources;
	 * an ERROR with ERROR_EXPANDING only hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionBroadcast = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(actionBroadcast)) {
				// reassign is computed before playlist is replaced, against the old list: the
				// service gets the new list only if it had none or was playing the old one.
				boolean reassign = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist()
								.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio622068.this
						.getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio622068.this
						.getCurrentShuffleMode();
				Playlist loadedPlaylist = Audio622068_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio622068.this.syncServicePlaylist(playlist);
					Audio622068.this.refreshList();
					Audio622068.this.updateModeIndicators();
					// The loaded list is saved right away so its modes and state are kept in the
					// JSON file.
					Audio622068.this.savePlaylist();
					if (reassign) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					Audio622068.this.updatePlaybackUi();
					if (audioService != null
							&& isServicePlaylistCurrent()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						Audio622068.this.blinkTimeWhilePaused();
					}
				}
			} else {
				if ("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(actionBroadcast)) {
					Audio622068.this.expandPlaylist();
				} else if ("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(actionBroadcast)) {
					// Same reassignment rule as for LOADED, again computed before the field
					// changes; the expanded list is not saved here because the expand request
					// already asked the manager to save it.
					boolean reassign = Audio622068.this.audioService != null
							&& (Audio622068.this.audioService.getPlaylist() == null || Audio622068.this.audioService
									.getPlaylist()
									.isSamePlaylist(Audio622068.this.playlist));
					Playlist.RepeatMode repeatMode = Audio622068.this
							.getCurrentRepeatMode();
					Playlist.ShuffleMode shuffleMode = Audio622068.this
							.getCurrentShuffleMode();
					Playlist expandedPlaylist = Audio622068_PlaylistManager.getCurrentPlaylist();
					if (expandedPlaylist != null) {
						Audio622068.this.playlist = expandedPlaylist;
						Audio622068.this.playlist.repeatMode = repeatMode;
						Audio622068.this.playlist.shuffleMode = shuffleMode;
						Audio622068.this.syncServicePlaylist(Audio622068.this.playlist);
						Audio622068.this.refreshList();
						Audio622068.this.updateModeIndicators();
						if (reassign) {
							Audio622068.this.audioService.setPlaylist(playlist);
							Audio622068.this.audioService.startIndex = 0;
						}
					}

					Audio622068.this.hideRefreshAction();
				} else if ("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(actionBroadcast)) {
					;
				} else if ("com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.ERROR"
						.equals(actionBroadcast)) {
					String statusString = intent
							.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						PlaylistStatus status = PlaylistStatus
								.valueOf(statusString);
						switch (status) {
						case ERROR_EXPANDING:
							Audio622068.this.hideRefreshAction();
							break;
						default:
							break;
						}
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
	 * Reacts only while the service plays this screen's list, so broadcasts from another list's
	 * playback leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionBroadcast = intent.getAction();
			if (Audio622068.this.isServicePlaylistCurrent()) {
				if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED"
						.equals(actionBroadcast)) {
					String mediaStatus = intent
							.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev731714.app805204.extra.PLAYER_TYPE",
							0);
					// valueOf throws IllegalArgumentException if the STATE extra is not a
					// PlayerState constant name.
					AudioService.PlayerState state = AudioService.PlayerState
							.valueOf(mediaStatus);
					switch (state) {
					case Playing:
						Audio622068.this.updatePlaybackUi();
						Audio622068.this.setPlayPauseVisible(true);
						Audio622068.this.stopTimeBlink();
						break;
					// Preparing already shows pause and resets the position to 0:00, so the
					// control bar reacts before the first POSITION_CHANGED arrives.
					case Preparing:
						if (Audio622068.this.audioService != null) {
							Audio622068.this
									.setTrackTitle(Audio622068.this.audioService
											.getNowPlayingText());
						}

						Audio622068.this.setPlayPauseVisible(true);
						Audio622068.this.stopTimeBlink();
						if (Audio622068.this.seekBar != null) {
							Audio622068.this.seekBar.setProgress(0);
						}

						Audio622068.this.setCurrentTime("0:00");
						break;
					case Paused:
						Audio622068.this.setPlayPauseVisible(false);
						Audio622068.this.blinkTimeWhilePaused();
						break;
					case Stopped:
						Audio622068.this.resetSeekBar();
						Audio622068.this.setPlayPauseVisible(false);
						Audio622068.this.stopTimeBlink();
						// After a stop a real track title is blanked, but the no_track placeholder
						// stays.
						if (Audio622068.this.statusText != null
								&& !Audio622068.this.statusText
										.equals(Audio622068.this.getString(R.string.no_track))) {
							Audio622068.this.setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Each state change redraws the rows so the playing-state marks follow.
					RecyclerView.Adapter adapter = Audio622068.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED"
						.equals(actionBroadcast)) {
					if (Audio622068.this.seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.mivorio.dev731714.app805204.extra.SEEK_POSITION",
										0);
						Audio622068.this.seekBar.setProgress(position);
						Audio622068.this.setCurrentTime(TimeFormatter
								.format(position));
					}
				} else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(actionBroadcast)) {
					String nowPlayingText = intent
							.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder; a non-empty text that
					// arrives while stopped becomes an empty title, unless the title is already
					// the placeholder.
					if (nowPlayingText != null
							&& nowPlayingText.length() != 0) {
						if (Audio622068.this.audioService != null
								&& Audio622068.this.audioService
										.getState() == AudioService.PlayerState.Stopped) {
							if (Audio622068.this.statusText != null
									&& !Audio622068.this.statusText
											.equals(Audio622068.this.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					} else {
						nowPlayingText = Audio622068.this
								.getString(R.string.no_track);
					}

					Audio622068.this.setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED"
						.equals(actionBroadcast)) {
					;
				} else if ("com.mivorio.dev731714.app805204.broadcast.ERROR"
						.equals(actionBroadcast)) {
					String message = intent
							.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
					// A null ERROR_MESSAGE leaves the title unchanged.
					if (message != null) {
						Audio622068.this.setTrackTitle(message);
					}
				}

			}
		}
	}
}
