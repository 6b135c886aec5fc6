/*
 * Runs a playlist screen: it shows tracks in a RecyclerView, drives an AudioService for playback
 * and an AudioCacheService for downloads, and offers per-track actions such as setting a ringtone,
 * sharing and showing track info. The playlist is either built at once from resource arrays or,
 * when those arrays call for expansion, requested from the Audio622067_PlaylistManager service,
 * which answers with local broadcasts; the receiver then reads the result from the manager's
 * static loaded playlist. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it, so service references and receivers are only live between those two
 * calls. The playlist object is handed to the bound service through setPlaylist, and shuffle and
 * repeat modes are kept in a named SharedPreferences file that overrides the playlist's own
 * values.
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
 * Playback and list screen; it is its own click listener for the transport buttons and receives
 * row clicks and row context-menu requests from PlaylistAdapter.
 */
public class Audio622067
		extends MivorioActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

    /**
     * Last text given to setTitleText, kept even while the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

	/**
	 * Intent extra naming a track index to start on a fresh launch; an absent extra gives -1,
	 * which means no auto-play track.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static boolean defaultEnabled = true;

	/**
	 * Static and shared by every instance of this activity; here it is read only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * The four receivers are created and registered in onStart only while null, and are
	 * unregistered and set back to null in onStop, so a non-null value means the receiver is
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent cache reconciliation task; it is replaced when the cache service connects or
	 * refreshList runs with the cache bound, and is cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand; it drives saving in onStop and reloading in onRestart and survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
	/**
	 * True only on a fresh create that did not come from a notification; it is cleared once
	 * refreshList or onServiceConnected has made the start-up playback decision.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when that item was
	 * removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
	 * start the spinner once the item exists.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * List shown by the adapter; onServiceConnected may replace it with the service's own instance
	 * when both describe the same playlist, so that later cursor moves are seen by both sides.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast reused by showToast, whose text is replaced on each call.
	 */
	private Toast defaultToast = null;

	/**
	 * Created when the activity is constructed and used to post dialog work from task callbacks.
	 */
	private final Handler handler = new Handler();

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * accentColor colours the transport icons, time texts and active mode indicators, and
	 * tintColor colours inactive indicators; applyToolbarColors replaces both in onCreate and
	 * again when a toolbar swatch arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set before each
	 * bindService so onStart does not start a second bind while one is in progress; onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	/**
	 * Set in the cache service's connection callback and cleared on disconnect or in onStop;
	 * audioCacheService is read directly by the context-menu actions and the sync task.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private PlaylistLoader cacheBinding;

	/**
	 * These flags are only read by the menu builders, so each menu entry stays available while its
	 * flag is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blink runnable applies on its next tick; each tick flips it.
	 */
	private boolean timeVisible = false;

	private BlinkTimer blinkTimer;

	private int toolbarSwatchColor;

	private int displayRotation = -1;
	/**
	 * Playlist index requested by EXTRA_AUTO_PLAY_TRACK, with -1 meaning none; whichever of
	 * refreshList or onServiceConnected first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * String resource id passed to ActivityIndex.getTitle to build share text when no track text
	 * is available.
	 */
	int listeningToFallbackResId = -1;

	/**
	 * These three values serve as the request code passed to requestPermissions and as the values
	 * of pendingPermissionRequest, so onRequestPermissionsResult can switch on them directly.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The action and playlist index waiting on a permission step, with -1 meaning nothing is
	 * pending; they carry the request across the rationale dialog, the permission prompt and the
	 * settings screen, and every outcome resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it from the
	 * trackInfo fields below.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings and scroll offset are filled by fillTrackInfo and saved across
	 * recreation, so a rotated activity redraws the same dialog content and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line listener, status and bitrate summary built by fillTrackInfo, or empty when the
	 * item has no stream metadata.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched while progress dialog 3 shows; it is saved as
	 * "GettingTrackInfo" so the fetch can restart after recreation.
	 */
	AudioItem pendingContextItem;
	/**
	 * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * A URL equal to this value makes isNewHtml return false, so onPrepareDialog shows a live
	 * stream's info without starting a metadata fetch.
	 */
	volatile String lastBadHtml;

	public Audio622067() {
		// blinks the elapsed time while playback is paused
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// The runnable alternates the elapsed-time view between VISIBLE and INVISIBLE on
				// each tick, and it does nothing until setCurrentTimeText or an earlier lookup has
				// found the view.
				TextView currentTimeView = Audio622067.this.currentTimeView;
				if (currentTimeView != null) {
					currentTimeView.setVisibility(Audio622067.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
					Audio622067.this.timeVisible = !Audio622067.this.timeVisible;
				}
			}
		});
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Delegates to the shared helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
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
		return false;
	}

	/**
	 * Sets up the screen in a fixed order: controls and listeners first, then the saved dialog and
	 * menu state, then the auto-play decision, then the playlist, and finally the colours. The
	 * playlist either arrives later through a manager broadcast or is built synchronously here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622067_activity_title);

		// The stub is null when the controls are already inflated. View.NO_ID as the inflated id
		// lets the inflated root keep the id from its own layout, which onToolbarSwatchReady looks
		// up as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Fields start null in each new instance, and updatePlayPauseButtons repeats the same lazy
		// lookup, so either path can run first.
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

		// recyclerView is used without null checks in playTrack, updatePlayerUi and the receivers,
		// so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info dialog was open or an info fetch was in flight before recreation;
		// it then makes loadPlaylist run with a maximum age of 0 instead of one day.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState, including the exact
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingContextItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the restored title back into the view, because the new view starts without
				// it.
				setTitleText(statusText);
			}
			// Lets onCreateOptionsMenu restart the spinner once the refresh item exists again.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The extra is read only on a fresh create, so a rotation does not request the same
			// track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}

		// For example, a rotation gives a non-null savedInstanceState and so false, and a launch
		// carrying fromNotification=true also gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, no new load is started here. The
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the playlist instead.
		if (!Audio622067_PlaylistManager.isLoadingOrExpanding(this)) {
			// 86400000 ms is the same value as 24 * 60 * 60 * 1000, the maximum age onRestart
			// passes; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
			// broadcast.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622067_track_types, R.array.Audio622067_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// using the same name, modes and class-name id as expandPlaylist, and is shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio622067/playlist_84";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio622067_track_files,
						R.array.Audio622067_track_titles,
						R.array.Audio622067_track_descriptions,
						R.array.Audio622067_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only on a fresh create; after recreation the restored values from the saved
				// state are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622067_track_types, R.array.Audio622067_track_files);
			}
			if (Audio622067_PlaylistManager.isExpanding(this)) {
				// If the options menu is not built yet, this only records refreshSpinning for
				// onCreateOptionsMenu.
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 means no swatch, so the accent colour is taken from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds share text as the title, then the album, artist and year that are non-empty in
	 * parentheses, then the URL. For title "Song", artist "Band", year "1999", no album and URL
	 * "u", the result is "Song (Band, 1999) u" inside the listening_to format. Without a title,
	 * the URL alone is used; a null item formats an empty string.
	 */
	private String getListeningText(AudioItem audioItem) {
		String info = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				info = title;

				if (hasAlbum || hasArtist || hasYear) {
					info = title + " (";

					if (hasAlbum) {
						info += album;

						if (hasArtist)
							info += ", " + artist;

						if (hasYear)
							info += ", " + year;
					}
					else if (hasArtist) {
						info += artist;

						if (hasYear)
							info += ", " + year;
					}
					else if (hasYear) {
						info += year;
					}

					info += ")";
				}

				if (audioItem.hasUrl()) {
					if (info.length() > 0) {
						info += " ";
					}

					info += audioItem.url;
				}
			}
			else {
				String uri = audioItem.url;

				if (uri != null && uri.length() > 0) {
					info = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, info);
	}

	/**
	 * Stores the pending pair first, so the permission callback can find the item. When storage
	 * access is missing and a rationale is due, a dialog asks first and OK sends the request.
	 * Without a rationale, the request is sent directly. With access granted, the ringtone is set
	 * at once and the pair is cleared.
	 */
	private void setAudioWithPermission(int requestType, int itemIndex) {
		pendingPermissionRequest = requestType;
		pendingPermissionItem = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request type as the request code so
								// onRequestPermissionsResult can dispatch on it.
								ActivityCompat.requestPermissions(Audio622067.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			// Types other than the three REQUEST_SET_* values fall through, and the pending pair
			// is still cleared.
			switch (requestType) {
				case REQUEST_SET_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis;
     * PlaylistManagerReceiver gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent expandIntent = new Intent("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.action.LOAD", null, this, Audio622067_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622067_playlist.json");
        expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(expandIntent);
    }

	/**
	 * Fills the dialog 2 fields for one item. Artist, album and year are always cleared, so
	 * onPrepareDialog hides those sections, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
		// TrackMetadata.empty() is compared by identity and means no stream metadata.
		if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
			// With metadata, the title gains a blank line and the song title, so "Radio" with song
			// "X" becomes "Radio", an empty line, then "X"; a non-zero status selects the online
			// text.
			String eol = System.getProperty("line.separator");

			trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + eol + eol + trackInfo.getSongTitle() : item.title;

			String onlineStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

			trackInfoShoutcast =
					onlineStatus + eol +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task references at once, then posts the dialog switch to the handler, so it can
	 * be called from a task callback. The posted code removes progress dialog 3, fills the fields,
	 * resets the scroll to the top and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
		metadataTask = null;
		pendingContextItem = null;

		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Reconciles the cache service's entries for every playlist URL with the files on disk and
	 * with the playing service's state, in the background. The activity field must be set before
	 * execute, as both callers do; onPostExecute redraws the list only when something changed and
	 * the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622067 activity;

		CacheSyncTask() {
			super();
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast and unboxing hold.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				RecyclerView recyclerView = activity.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The loop checks isCancelled before each item, so a cancel from onStop stops it between
		 * items.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			// Field values are copied once, so the loop works with the playlist and services that
			// existed when it started.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// networkIsUp holds CacheSettings.isCacheEnabled() and gates every file-existence
				// check, so with it false each cached entry is treated as missing; wifiIsUp holds
				// isAutoDownloadEnabled() and gates the queued downloads below.
				boolean networkIsUp = CacheSettings.isCacheEnabled();
				boolean wifiIsUp = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty() instead of the service's current item.
					final AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int index = 0; index < size; ++index) {
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.url;

							boolean sameTrack = item.matches(currentItem);

							// Entries flagged cached whose file is missing lose the flag.
							// DOWNLOADED entries without the flag gain it when the file exists and
							// otherwise go back to NONE. For example, a DOWNLOADED entry whose
							// file was deleted becomes NONE, and changed becomes true.
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileIsCached = networkIsUp && activity.isCachedFile(cacheItem.fileName);
									if (!fileIsCached) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileIsCached = networkIsUp && activity.isCachedFile(cacheItem.fileName);
									if (fileIsCached) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// A QUEUED entry starts downloading only when auto-download is
								// enabled and the item is downloadable and not a live stream. A
								// PLAYING or STREAMING mark on any track the service is not
								// playing from this list becomes STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (wifiIsUp && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
								          cacheState == CacheItem.CacheState.STREAMING) &&
								         (!sameList ||
								          !sameTrack)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves its mark
							// unchanged.
							if (sameList && sameTrack) {
								if (audioService.isPlaying()) {
									activity.audioCacheService.setItemState(
											uri,
											audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player only the file reconciliation runs, and no playback
					// states are touched.
					int size = playlist.size();
					for (int index = 0; index < size; ++index) {
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.url;

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileIsCached = networkIsUp && activity.isCachedFile(cacheItem.fileName);
									if (!fileIsCached) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileIsCached = networkIsUp && activity.isCachedFile(cacheItem.fileName);
									if (fileIsCached) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the cache
	 * service maps the name to a path and the file must exist.
	 */
	private boolean isCachedFile(String filePath) {
		return audioCacheService != null &&
			filePath != null && filePath.length() > 0 &&
			new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * False for a null URL or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Explains the need for system write access, and on OK opens the settings screen for this
	 * package; onActivityResult with REQUEST_WRITE_SETTINGS then resumes with the stored pair,
	 * while cancel or dismissal clears it.
	 */
	private void requestWriteSettings(int requestType, int itemIndex) {
		pendingPermissionRequest = requestType;
		pendingPermissionItem = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						String packageName = "com.mivorio.dev731714.app805204";
						Intent specialPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						specialPermissionIntent.setData(Uri.parse("package:".concat(packageName)));
						startActivityForResult(specialPermissionIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. When
	 * the service holds a different playlist, the method returns without touching the service.
	 * Otherwise the service's index is reused if it still points at the service's current item,
	 * and else the item is looked up in the new list, first by item and then by URL.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// For example, if the service's index 3 no longer matches its current item and
					// that item sits at index 5 of the new list, the new list's cursor moves to 5;
					// an index of -1 or one out of range leaves the cursor unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUrl(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				playlist.playerState = audioService.getState();
			}

			// Also reached when the service has no playlist yet, which gives it this one directly.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * -1 takes the accent colour from the toolbar theme's primary colour, and any other value is
	 * used as given. tintColor equals the accent unless a toolbar theme exists, in which case
	 * ThemeUtils derives it with the accent passed in. Transport icons use the accent with SRC_IN,
	 * and the mode indicators use the tint.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.accentColor = swatchColor;
		}

		this.tintColor = this.accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	/**
	 * Each failed check shows its own toast, in this order: external storage mounted, playlist
	 * present, valid index, not a live stream, and a phone present for the ringtone type only. The
	 * actual work runs in SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type needs a phone.
						if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setter = new Intent(this, SetRingtoneService.class);
							setter.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
							setter.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setter.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setter);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Only the three RingtoneManager types have labels, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
	}

	/**
	 * Negative indices are ignored, so a position such as -1 never reaches playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the playlist index, which onContextItemSelected reads back. An invalid
	 * index adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
        final Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem currentItem = playlist.getItem(index);

			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
                // Saves the scroll position first so refreshList can restore it when the expanded
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
				break;
            case R.id.share:
                {
                    // Prefers the service's now-playing text unless it equals the no_track string,
                    // then appends the current URL; without a service track it uses the playlist's
                    // current item, and with nothing at all it uses the fallback title.
                    String info = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String name = audioService.getNowPlayingText();

                        if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                            info = getString(R.string.listening_to, name);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.hasUrl()) {
                                if (info.length() > 0) {
                                    info += " ";
                                }

                                info += currentItem.url;
                            }
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        info = getListeningText(playlist.getCurrentItem());
                    }

                    if (info.length() == 0) {
                        info = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                    startActivity(sendIntent);

                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id holds the playlist index set in onCreateItemContextMenu, and -1 defers to the
	 * superclass. Groups 1 to 4, 6 and 11 to 19 are handled here and return true even when their
	 * guard skips the work; any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:
				// Only records the item and shows progress dialog 3; onPrepareDialog then starts
				// the fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingContextItem = audioItem;
						Audio622067.this.showDialog(3);
					}
				}
				break;
			case 1:
				// Write-settings access is obtained first and storage permission second; both
				// steps carry the request type and index through the pending fields.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUEST_SET_RINGTONE, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUEST_SET_ALARM_SOUND, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
					}
				}
				break;
			case 4:
                if (shareEnabled) {
                    int errorResId = 0;
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String info = getListeningText(audioItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Wraps a play intent for this index in a PendingIntent and lets the cache service
            // fire it after the download; with the cache unbound, the same request goes out as a
            // DOWNLOAD intent with autoplay extras.
            case 11: // download and play
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one, since extras alone do not distinguish
                            // PendingIntents.
                            int requestCode = IdGenerator.next();
                            Intent intent = getPlayIntent(index, 0, playlist, audioItem.title);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                            getPlaylistLoadIntent());
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.url, false, true, playIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final Intent intent;

                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else {
                                audioCacheService.download(audioItem.url);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 14: // play now
            case 15: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the index
                    // is its current track; autoplay is switched off first.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the service's current track, the position is also reset to 0; for other tracks,
            // only the stored progress is cleared, and only while the cache is bound.
            case 18: // reset
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        }

                        needsUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCached(audioItem.url);
                            }
                        }
                    }
                }
                break;
            default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * PendingIntent that reloads this activity's playlist file through the manager, with its own
	 * request code so that it stays distinct.
	 */
	private PendingIntent getPlaylistLoadIntent() {
		Intent loadIntent = Audio622067_PlaylistManager.createLoadIntent(this, "Audio622067_playlist.json");

		return PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService; the playlist id is added only for a non-null playlist
	 * and the title only when non-empty.
	 */
	private Intent getPlayIntent(int trackIndex, int playerType, Playlist playlist, String playlistTitle) {
		Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", playerType);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio622067_PlaylistManager.getActionPrefix());
		if (playlistTitle != null && !playlistTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", playlistTitle);
		}

		return intent;
	}

	/**
	 * The share item is forced into the toolbar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested before this point starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position and starts cache sync. Auto-play follows: with autoPlayTrack 2 and a stopped
	 * service, track 2 plays and the field resets to -1. Nothing plays while the service is paused
	 * on this same list or is playing.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622067);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// A playlist that arrives after the cache service connected is synced here.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio622067.this;
			cacheSyncTask.execute();
		}

		// Without a bound service, nothing is decided here; onServiceConnected makes the same
		// decision later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			else {
				// Returns without clearing autoPlayOnStart, which is already false on this path.
				return;
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Stores the first fully visible row, with -1 stored as 0, plus the player state and current
	 * index, in the activity's own preferences, which are separate from the getPrefs file; commit
	 * writes synchronously.
	 */
	private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition, defaulting to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * True only when a service is bound and holds the same playlist; playback UI updates and
	 * service broadcasts are ignored otherwise.
	 */
	private boolean isServicePlaylistCurrent() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteIt = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteIt = Settings.System.canWrite(this);
		}

		return canWriteIt;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise it sets refreshSpinning so
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * The request code equals the REQUEST_SET_* value, and a grant resumes with
	 * pendingPermissionItem. The pending pair is cleared on every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Seeds the manager's static loaded playlist with one built from only the name, modes and
	 * class-name id, then sends EXPAND with the four resource array ids and asks for a save
	 * afterwards. The PLAYLIST_EXPANDED broadcast delivers the result and stops the spinner.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622067_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio622067/playlist_84";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio622067_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622067_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622067_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622067_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622067_track_types);
		expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622067_playlist.json");
		expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshSpinner();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 shows each of artist, album, year, stream and description with its heading and
		// divider only when its text is non-empty; the title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
									trackInfoTitle :
									getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View headerLineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (headerLineView != null) headerLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (headerLineView != null) headerLineView.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				headerLineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (headerLineView != null) headerLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (headerLineView != null) headerLineView.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				headerLineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (headerLineView != null) headerLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (headerLineView != null) headerLineView.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (headerLineView != null) headerLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (headerLineView != null) headerLineView.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				headerLineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (headerLineView != null) headerLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Posted so that the scroll runs after the dialog has laid out its text;
						// otherwise the saved offset could exceed the content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio622067.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (headerLineView != null) headerLineView.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
			else {
				return;
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch for pendingContextItem. Assets are read through a file
			// descriptor, other non-live items through StreamInfoTask, and live streams through
			// MetadataFetchTask unless isNewHtml rejects the URL.
			AudioItem item = pendingContextItem;
			if (item != null) {
				if (!item.type.isLiveStream()) {
					pendingContextItem = item;

					Audio622067Closure17 listener = new Audio622067Closure17(this, item);

					if (item.isAsset()) {
						AssetInfoTask ait = new AssetInfoTask(listener);
						metadataTask = ait;

						try {
							String itemUri = item.url;
							String assetFolder = playlist != null ? playlist.folder : null;
							// An asset path is the playlist folder plus "/" plus the item URL, or
							// the URL alone when the folder is null or empty; for example, folder
							// "music" and URL "a.mp3" open "music/a.mp3".
							String assetFilename =
								assetFolder == null || "".equals(assetFolder) ?
								itemUri :
								assetFolder + "/" + itemUri;

							ait.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
						}
						catch (IOException e) {
							// On failure to open the asset, the task state is cleared before the
							// handler posts the follow-up.
							e.printStackTrace();
							metadataTask = null;
							pendingContextItem = null;

							if (handler != null) {
								handler.post(new Audio622067Closure18(this, item));
							}
						}
					}
					else {
						StreamInfoTask it = new StreamInfoTask(listener);
						metadataTask = it;
						it.execute(new String[] { item.url });
					}
				}
				else {
					if (isNewHtml(item.url)) {
						pendingContextItem = item;

						Audio622067Closure16 listener = new Audio622067Closure16(this, item);

						MetadataFetchTask task = new MetadataFetchTask(listener);
						metadataTask = task;
						task.execute(new String[] { item.url });
					}
					else {
						// Shows dialog 2 immediately with TrackMetadata.empty(), which
						// fillTrackInfo treats as no metadata.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Audio622067Closure19(this));
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 2 inflates trackInfoView, and both OK and cancel clear showingTrackInfo so it is not
	 * reopened after recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops
	 * the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingContextItem = null;
							// Removing the dialog discards it, so the next showDialog(3) creates a
							// fresh one.
							Audio622067.this.removeDialog(3);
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

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off :
                         R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeat = getRepeatMode();

                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels an unfinished fetch so that its callback cannot show a dialog after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingContextItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 is showing; otherwise the
	 * value from the last restore is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingContextItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingContextItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * After the settings screen returns, granted access continues to the storage-permission step
     * with the stored pair; otherwise the pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setAudioWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position on every pause so that refreshList restores it later.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingConfig = false;
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to save it to
	 * the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.action.SAVE", null, this, Audio622067_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622067_playlist.json");
		Audio622067_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Play sends the playlist's current index, or 0 when there is no playlist. Previous and next
	 * go to the service when it plays this list; otherwise they move the local cursor and redraw
	 * the rows.
	 */
	@Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isServicePlaylistCurrent()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isServicePlaylistCurrent()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {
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
	 * The saved preference wins. Because getSavedShuffleMode returns SEQUENTIAL when the key is
	 * missing, the playlist and service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = getSavedShuffleMode();
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * valueOf throws if the stored string is not a ShuffleMode constant name; setShuffleMode
	 * stores only mode.name().
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Shuffles the local list, then shuffles the service's list only when its order differs from
	 * the local one, updates the indicator and persists the mode under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator and persists it
	 * under "REPEAT_MODE".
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
	 * SHUFFLE keeps the current drawable and uses the accent colour; every other mode uses the
	 * plain shuffle icon in the tint colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the accent
	 * colour, and OFF uses the tint colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pause is shown only while playing and the service plays this list; for example, when the
	 * service plays another playlist, the play button stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean shouldShowPause = isPlaying && isServicePlaylistCurrent();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(shouldShowPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(shouldShowPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		if (defaultToast == null) {
			defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (defaultToast != null) {
			defaultToast.setText(message);
			defaultToast.show();
		}
	}

	/**
	 * Leaves the time view visible after stopping, since the blink may have stopped on an
	 * invisible phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Updates the seek bar and elapsed time, then reschedules itself after 1000 ms while the
	 * service is playing, so the loop ends on pause or stop. A position of -1 shows "0:00" and
	 * passes -1 to setProgress, which clamps it to the bar's minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || Audio622067.this.seekBar == null) return;

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				Audio622067.this.seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Stores the text even when the view is missing, so a later restore or comparison sees it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Moves the list cursor, takes the item from the adapter, hands the playlist to the service
	 * and sends PLAY with the index; nothing happens without an adapter item or a service.
	 * recyclerView must be set before this is called.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Dropping the cached view makes setTitleText look it up again on the next call.
				titleView = null;

				// When not bound yet, binding with the play intent lets onServiceConnected refresh
				// the UI; otherwise the UI is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Binds the player and cache services unless already bound or binding, registers the four
	 * receivers with the in-process LocalBroadcastManager, then draws the player UI, which stays
	 * disabled until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			final Intent startIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * With no service, or one playing another list, the controls are reset to "0:00" and no_track
	 * and the method returns. Otherwise the seek bar is enabled and sized to the duration, the
	 * title is set only while it shows nothing or no_track, position and total are shown, and the
	 * progress loop starts while playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlaylistCurrent()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTitleText(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(Audio622067.this.progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only on this playlist; the time text follows the thumb in
			// either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isServicePlaylistCurrent()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * sync, unbinds both services and unregisters every receiver. The seek bar and title views are
	 * dropped so updatePlayerUi looks them up again after onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio622067_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlink();

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Unwraps the service from ServiceBinder.serviceRef and draws the UI. An empty service
	 * playlist is replaced by ours; a matching one is adopted so both sides share one Playlist
	 * instance. The auto-play decision then runs once, as in refreshList, and the mode indicators
	 * are redrawn.
	 */
	private ServiceConnection serviceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
				                               IBinder boundService) {
					audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();

					serviceBound = true;

					updatePlayerUi();

					if (audioService != null && isServicePlaylistCurrent()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}

					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
						}
						else {
							if (playlist.isSamePlaylist(servicePlaylist))
							{
								playlist = servicePlaylist;

								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}

						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
						if (autoPlayTrack >= 0) {
							if (mayAutoPlay) {
								playTrack(autoPlayTrack);
							}

							autoPlayTrack = -1;
							autoPlayOnStart = false;
						}
						else if (autoPlayOnStart) {
							if (mayAutoPlay) {
								playTrack(0);
							}

							autoPlayOnStart = false;
						}
					}

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				// Only the bound flag changes; audioService keeps its reference until onDestroy.
				@Override
				public void onServiceDisconnected(ComponentName className) {
					serviceBound = false;
				}
			};

	/**
	 * Points the cache service at "audio_cache.dat", merges this activity's
	 * "Audio622067_cache.dat" into it, then reconciles the playlist against it in the background.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
				                               IBinder boundService) {
					audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();

					cacheBound = true;
					audioCacheService.switchFile("audio_cache.dat");
					audioCacheService.mergeFile("Audio622067_cache.dat");
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio622067.this;
					cacheSyncTask.execute();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					cacheBound = false;
					cacheBinding = null;
				}
			};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from player broadcasts, ignoring all of them while the service plays
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isServicePlaylistCurrent()) return;

			if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				// The PLAYER_TYPE extra is read but not used.
				intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant, because
				// valueOf throws on any other value.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				// Playing refreshes the whole UI and stops the blink; Paused starts the blink;
				// Stopped resets progress and blanks the title unless it already shows no_track;
				// Preparing shows the now-playing text and the pause button with progress at zero.
				switch (state) {
					case Playing:
						updatePlayerUi();
						Audio622067.this.updatePlayPauseButtons(true);
						Audio622067.this.stopBlink();
						break;
					case Paused:
						Audio622067.this.updatePlayPauseButtons(false);
						startBlink();
						break;
					case Stopped:
						resetProgress();
						Audio622067.this.updatePlayPauseButtons(false);
						Audio622067.this.stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							Audio622067.this.setTitleText(audioService.getNowPlayingText());
						}
						Audio622067.this.updatePlayPauseButtons(true);
						Audio622067.this.stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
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
					Audio622067.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio622067.this.setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies the manager's loaded or expanded playlist to the screen and the service, and stops
	 * the refresh spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: false with no service, true when the
				// service has no playlist or holds this same playlist.
				boolean isSameList =
					audioService != null ?
						!(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) :
						false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through a static slot, so this reads whatever
				// playlist it last stored; saved shuffle and repeat modes override the loaded
				// ones.
				final Playlist newPlaylist = Audio622067_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved back at once; the expanded branch skips this
					// because the expand request already asked for a save.
					savePlaylistFile();

					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
                    if (audioService != null && isServicePlaylistCurrent()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}
				}
			}
			else if ("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameList =
					audioService != null ?
						!(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) :
						false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio622067_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist was published, so the spinner never stays on after an
				// expansion broadcast.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");

				if (stateName != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * For expandable playlists only: an EXPANDED status re-expands, and a SAVED status reloads the
	 * file with a one-day maximum age, the same 86400000 ms onCreate passes.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.refresh();

			PlaylistStatus status = Audio622067_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the toolbar text colour then
	 * recolours the controls, with -1 falling back to the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
		if (swatch != -1) {
			toolbarSwatchColor = swatch;

			LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
			if (linear != null) {
				linear.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
