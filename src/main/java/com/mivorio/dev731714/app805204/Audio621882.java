/*
 * Shows an audio playlist in a RecyclerView with transport controls and keeps it in step with a
 * bound playback service and a bound cache service. onStart binds both services and registers
 * local broadcast receivers for playback state, cache status, ringtone results and
 * playlist-manager results, and onStop undoes all of it. Service calls and broadcast handling
 * therefore happen between those two callbacks. The playlist is either built directly from
 * resource arrays in onCreate or, when it is expandable, loaded or expanded by a separate
 * playlist-manager service whose broadcasts replace the playlist field and push it to the playback
 * service. Row context-menu actions set ringtones after permission prompts, share text, fetch
 * track info into a dialog, and queue, cancel or delete cached downloads, while shuffle and repeat
 * modes are persisted in a private preferences file and applied to both the local and the service
 * playlist.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener, which is why refreshAdapter passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Audio621882 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static helper shared by every instance; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * Set only when onToolbarSwatchReady receives a primary color other than -1. It is then
	 * painted behind the music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * onSaveInstanceState and compared with the no_track string to decide whether service text may
	 * overwrite the shown title.
	 */
	private String statusText;
	
	/**
	 * Non-null only after onServiceConnected. Unbinding in onStop leaves the reference in place;
	 * it is cleared only in onDestroy, so every use is guarded by null or serviceBound checks.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent cache sync run. onStop cancels it, and refreshAdapter and the cache connection
	 * each start a new one.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
	 * ScrollView, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up. It is parcelled across
	 * recreation, and a non-null value in onCreate counts as having had track info open.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL compared in isNewTrackHtml; it is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resource arrays describe a playlist that the playlist-manager service
	 * must load or expand. It controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. onServiceConnected or
	 * refreshAdapter uses it at most once and then clears it.
	 */
	private boolean autoPlay;
	/**
	 * Set while the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	// Playlist section
	protected RecyclerView playlistView; // The RecyclerView that will display the items
    protected LinearLayoutManager layoutManager; // The manager for the RecyclerView 
    /**
     * Null until onCreateOptionsMenu finds the refresh item. It stays null when needRefreshAction
     * is false and the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved under StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh action. It becomes true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo schedules dialog 2 until the user presses OK or cancels
     * it. onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ActivityIndex.getTitle to build the fallback share text when no track text is
	 * available.
	 */
	int listenerId = -1;
	
	/**
	 * Together with pendingTrackIndex this describes a ringtone request waiting on a permission
	 * prompt. Both fields at -1 mean nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while the first connection is still pending.
	 * It is reset together with serviceBound in onStop.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1; // Rotation of display
	/**
	 * Row index taken from the launching intent's AutoPlayTrack extra. It is forced to -1 whenever
	 * autoPlay is false, so only a fresh launch can request a specific track.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands out the service instance through serviceRef. The null checks on
			// audioService below cover the case where no instance comes back.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			traceSeekBar();
			// Resumes blinking of the elapsed time when the service is already paused on this
			// activity's playlist.
			if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlink();
			}
			
			if (playlist != null && audioService != null)
			{                                                  
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// When the service holds no playlist, or an empty one, this activity's playlist is
				// handed over without starting playback.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist))
				{
					// For the same playlist, the service's instance is adopted so that the adapter
					// shows the current index and player state of the copy that is actually
					// playing.
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
					isAutoPlayEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				isAutoPlayEnabled();
				// Auto-play may start only if the service is stopped, or is paused on a different
				// playlist. A paused session of this same playlist is left alone.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the launch intent takes priority over plain auto-play,
				// which starts at row 0. For example, AutoPlayTrack=3 with a stopped service calls
				// playTrack(3). Both flags are cleared after one attempt, so a later rebind does
				// not start playback again.
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else {
					if (autoPlay) {
						if (mayPlay) {
							playTrack(0);
						}
						autoPlay = false;
					}
				}
			}

			// Update buttons appearance
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here. audioService keeps its old reference, and the next
			// onStart binds again because both flags are false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache service is first pointed at the shared cache file and then given this
			// activity's own file to merge. The sync task starts only after both calls.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio621882_cache.dat");
			// Each connection starts a fresh reconciliation of cache entries against the current
			// playlist. refreshAdapter starts another one when a playlist arrives later.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio621882.this;
			cacheTask.execute();
			isAutoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoadTask = null;
			isAutoPlayEnabled();
		}
	};
	
	/**
	 * Each tick flips the elapsed-time view between visible and invisible while playback is
	 * paused. stopBlink restores it to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reschedules itself only while it is playing, so the loop
	 * ends by itself after a pause or stop. A position of -1 means the service has none to report,
	 * and the label then shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) {
				return;
			}
			
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// The runnable is posted on the seek bar view. Once onStop clears the seekBar
					// field, the next run reaches the fallthrough branch without rescheduling,
					// which ends the loop.
					seekBar.postDelayed(progressRunnable, 1000);
				}
				return;
			}
			traceSeekBar();
		}
	};
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary color was found; the control strip then keeps its layout background.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}
	
	/**
	 * A color of -1 means the accent comes from the primary color of the toolbar theme. If that
	 * theme cannot be resolved either, accentColor keeps its previous value. accentColor paints
	 * the transport buttons and time labels, and tintColor paints the shuffle and repeat
	 * indicators when they are off.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int primaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (primaryThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, primaryThemeId));
				this.accentColor = color;
			}
		} else {
			this.accentColor = color;
		}
		
		// tintColor starts equal to the accent and is replaced by the theme's secondary color when
		// a toolbar theme resolves.
		this.tintColor = this.accentColor;
		int primaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (primaryThemeId != 0) {
			this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, primaryThemeId), this.accentColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.accentColor);
		}
		
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}
	}
	
	/**
	 * If the refresh item does not exist yet, the request is stored in progressActive, and
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in every case, so a request that was stored before the menu existed is dropped
		// as well.
		progressActive = false;
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		String backMethod = "material";
		return parentChecker.isReachable(this, backMethod);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names taken from a string array resource are reported as this activity's possible
		// parents.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio621882_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrack(position);
		String new_event = getEventName();
		String eventTitle = getActivityTitleForAnalytics();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The player type is re-read on every start because the preference may have changed while
		// the activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is requested only once per start/stop cycle. The connection callback then hands
		// over the playlist and handles auto-play.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Binding auto-creates the cache service. Its connection callback merges the cache
			// files and runs the first cache sync.
			bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created lazily and set to null again in onStop, so each onStart
		// registers it exactly once. localBroadcastManager was obtained in onCreate, which always
		// runs before onStart.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Draws the controls immediately. Before the service connects this shows the disabled,
		// no-track state, and onServiceConnected calls it again.
		updatePlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is written back on every stop, unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Audio621882_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			// cancel(true) also interrupts the background thread. onPostExecute never runs for a
			// cancelled task, so it cannot redraw the adapter after the stop.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		stopBlink();

		// These views are set to null so the next lookup finds them again. Clearing seekBar also
		// ends the progressRunnable loop.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The intent carries only the file name. The playlist itself goes to the manager through its
	 * static setter, which must be called before startService.
	 */
	private void savePlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.action.SAVE", null, this, Audio621882_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621882_playlist.json");
		Audio621882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Reloading is needed only for expandable playlists. An EXPANDED status triggers a fresh
		// expansion, and a SAVED status loads the file with a maximum age of 86400000 ms (24
		// hours). Any other status leaves the playlist unchanged.
		if (playlistExpandable) {
			AdManager.refresh();
		}
		
		if (playlistExpandable) {
			PlaylistStatus status = Audio621882_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code that requestWriteSettingsPermission uses for the system
		// write-settings screen. The stored ringtone request is retried only if the permission is
		// now granted and both pending values are set; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Returns true for any non-null URL that differs from lastBadHtml, and false for a null URL.
	 */
	private boolean isNewTrackHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Without metadata the dialog title is just the item title and the stream block stays empty.
	 * With metadata the song title is appended after a blank line, for example "Radio" with song
	 * "Tune" becomes "Radio", an empty line, then "Tune". Artist, album and year are always
	 * blanked, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo)
	{
		String shoutcastInfo;
		// The metadata is compared by reference with TrackMetadata.empty(), which is also the
		// value onPrepareDialog passes when no fetch is made.
		if (trackInfo == null || trackInfo == TrackMetadata.empty())
		{
			shoutcastInfo = "";
			trackInfoTitle = item.title;
		}
		else
		{
			String newline = System.getProperty("line.separator");
			String newTitle = item.title;
			if (trackInfo.getSongTitle().length() > 0) {
				newTitle += newline + newline + trackInfo.getSongTitle();
			}
			trackInfoTitle = newTitle;
			// A status of 0 selects the offline text and any other value the online text. Four
			// lines of listener and bitrate figures follow, separated by the platform line
			// separator.
			shoutcastInfo = getString(trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
        			getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
        			getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
        			getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
        			getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
    	trackInfoDescription = item.description;
	}
	
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
	{
		// The fetch state is cleared first so that cancelling progress dialog 3 afterwards finds
		// no task to cancel.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			// Dialog work is posted through the handler, which was created with the activity and
			// so posts to the main thread. The posted runnable removes progress dialog 3 and opens
			// dialog 2 scrolled to the top.
			handler.post(
					new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
							fillTrackInfo(item, trackInfo);
				        	trackInfoScrollY = 0;
				        	showingTrackInfo = true;
				        	showDialog(2);
				        	isNewTrackHtml(item.url);		
						}
					}
			);
		}
	}

	/**
	 * Static entry point through which fetch callbacks deliver results to a given activity
	 * instance.
	 */
	static void showStreamMetadata(Audio621882 audio, AudioItem item, TrackMetadata trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * The new mode is applied to both the local and the service playlist. The service copy is not
	 * reshuffled when it already has the same order as the freshly shuffled local one, which keeps
	 * the two in the same order. The mode is persisted, and a toast is shown only for a non-empty
	 * message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ? 
				audioService.getPlaylist() :
				null;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null && currentPlaylist.hasSameOrder(playlist)) {
					// Don't shuffle
				} else {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit() writes synchronously, so getPlaylistMode reads the new value straight
				// away.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service is updated through its setter and the local playlist directly. The persisted
	 * REPEAT_MODE value is what getRepeatMode returns afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A single Toast is reused so that quick successive messages replace each other instead of
	 * queueing up.
	 */
	private void showToast(String message)
	{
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
	 * Shuffle on tints the current icon with the accent color. Shuffle off restores the plain
	 * shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}		
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * OFF uses the repeat icon with the tint color, ONE_TRACK the repeat-one icon with the accent,
	 * and ALL_TRACKS the repeat icon with the accent. The two calls after the switch set the final
	 * icon and color filter for every mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int colorFilter;
			int drawableId;
			switch (mode) {
			case OFF:
				drawableId = R.drawable.ic_repeat_black_24dp;
				colorFilter = tintColor;
				break;
			case ALL_TRACKS:
				drawableId = R.drawable.ic_repeat_black_24dp;
				colorFilter = accentColor;
				indicator.setImageDrawable(getResources().getDrawable(drawableId));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			case ONE_TRACK:
				drawableId = R.drawable.ic_repeat_one_black_24dp;
				colorFilter = accentColor;
				break;
			default:
				drawableId = R.drawable.ic_repeat_black_24dp;
				colorFilter = tintColor;
			}
			indicator.setImageDrawable(getResources().getDrawable(drawableId));
			indicator.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads the persisted modes, falling back to playlist and service values, so the indicators
	 * match the saved state and not only the current playlist object.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the service is playing this activity's playlist. Exactly one of
		// the two buttons is visible after each call.
		boolean showPause = isPlaying && isServicePlaylistCurrent();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The seek bar is looked up again on every call because onStop clears it. The bar is enabled
	 * only when the service plays this playlist. In that case it gets the track duration as its
	 * maximum and the current position, and the once-a-second progress loop starts if playback is
	 * running. In every other case the controls are reset to the disabled, no-track state.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlaylistCurrent())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
	
					// The service's now-playing text replaces the title only if no title is shown
					// yet or the no_track placeholder is shown, so error text and the service's
					// own title updates are kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int total = audioService.getDuration();
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
	
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else seekBar.setProgress(0);
				
				// Only user drags seek. setProgress calls from this class report fromUser as
				// false, so they never send a seek back to the service. The label still follows
				// the thumb when the service plays another playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar sb) {}
	
					@Override
					public void onStopTrackingTouch(SeekBar sb) {}
	
					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServicePlaylistCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
	
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Rows are redrawn so that none of them keeps a playing marker.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when both sides exist and the service's playlist is the same playlist as the local
	 * one, as judged by isSamePlaylist.
	 */
	private boolean isServicePlaylistCurrent() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isPlaybackUiEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean traceSeekBar()
	{
		return false;
	}

	private static boolean isAutoPlayEnabled()
	{
		return false;
	}

	/**
	 * The manager reads the named file. maxAgeMillisecs is passed along as given: 0 from onCreate
	 * when track info was open, otherwise 86400000 ms.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Send a message to the loader service
    	Intent loadIntent = new Intent("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.action.LOAD", null, this, Audio621882_PlaylistManager.class);
    	loadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621882_playlist.json");
    	loadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
	}

    /**
     * The view is looked up on first use and cached. onStop does not clear this cache, unlike
     * titleView and seekBar.
     */
    private void setCurrentTime(String timeString)
    {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
    }

    private void setTotalTime(String timeString)
    {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
    }

    /**
     * statusText is recorded before the view lookup, so the text survives recreation even if the
     * title view is missing.
     */
    private void setTrackTitle(String text)
    {
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
    }

    private void resetSeekBar()
    {
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
    }

    private boolean canWriteSettings()
    {
    	// Before API 23 (M) writing system settings needs no runtime grant, so the method returns
    	// true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }

    /**
     * The title is followed by whatever of artist, album and year is present, in parentheses and
     * comma-separated, and then by the URL. For example, title "Song", artist "A", album "B" and
     * URL "u" give "Song (A, B) u". Without a title only the URL is used. The result is always
     * wrapped in the listening_to string, so it contains that template text even for a null item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
		String nowPlayingText = "";
		if (item != null)
		{
			String originalText = item.title;
			if (originalText != null && originalText.length() > 0)
			{
				nowPlayingText = originalText;
			    String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					originalText = nowPlayingText + " (";
					
			    	if (hasArtist) {
			    		originalText += artist;
			    	}
			    	if (hasAlbum) {
			    		// A separator is added only when an earlier part is present, which avoids
			    		// a leading comma such as "(, B)".
			    		originalText += hasArtist ? ", " : "";
			    		originalText += album;
			    	}
			    	if (hasYear) {
			    		originalText += (hasArtist || hasAlbum) ? ", " : "";
			    		originalText += year;
			    	}
					originalText += ")";
					nowPlayingText = originalText;
				}
				
				if (item.hasUrl())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					nowPlayingText = url;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
    }
    
    /**
     * Builds an empty playlist carrying the current modes and an id equal to this class name,
     * hands it to the manager through the static setter, and passes the four track resource
     * arrays. SAVE_AFTER_EXPANDING asks the manager to write the result to the playlist file. The
     * refresh animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
		// The application context is used for the intent, so the service request does not hold a
		// reference to this activity.
		Intent reloadIntent = new Intent("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621882_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio621882/playlist_17";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Playlist playlist = expander.build();
		Audio621882_PlaylistManager.setCurrentPlaylist(playlist);
		reloadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621882_track_files);
		reloadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621882_track_titles);
		reloadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621882_track_descriptions);
		reloadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621882_track_types);
		reloadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621882_playlist.json");
		reloadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(reloadIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, which keeps the
     * RecyclerView's adapter instance and scroll state. The saved scroll row is then restored.
     */
    private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}
		PlaylistAdapter adapter = null;
		if (playlistView.getAdapter() == null) {
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio621882
					);
			playlistView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
				// An auto-play request is honoured if the service is stopped, or if it is paused on
				// a different playlist. A paused session of this same playlist is left paused.
				if (audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlay = false;
			} else if (autoPlay) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
				autoPlay = false;
			}
		}
		// A playlist that arrives after the cache service connected is synced here.
		if (audioCacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio621882.this;
			cacheTask.execute();
		}
    }
    
    /**
     * The local current index changes even if nothing is played. The item comes from the adapter,
     * so playback needs a set adapter and a connected service. The play intent carries the row
     * index, and the service receives the local playlist first.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    	AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    		audioService.setAutoPlay(false);
    		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
    		startService(playIntent);
    		// Cleared so that the next setTrackTitle finds the title view again.
    		titleView = null;
			// If the service is not bound, the play intent itself is used to bind, and
			// onServiceConnected then refreshes the UI. Otherwise the UI is refreshed right away.
			if (!serviceBound)
			{
				bindRequested = true;       
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
	            updatePlaybackUi();    			
			}
    	}
    }

	/**
	 * Stores the request so it can be retried after the permission prompt. Note that
	 * pendingRequestCode receives the ringtone type (1 to 3).
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		// The storage permission must be granted before the ringtone service runs. If it is
		// missing, the request stays pending and either a rationale dialog or the system prompt is
		// shown, and the method returns.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Show immediate permission request
									ActivityCompat.requestPermissions(Audio621882.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The ringtone type (1 to 3) doubles as the permission request code, so
				// onRequestPermissionsResult can tell the type from the code alone.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
			return;
		}
		// 1 selects the ringtone, 2 the notification sound and 3 the alarm sound. Any other value
		// does nothing, and the pending request is cleared in every case.
		switch (ringtoneType)
		{
    	case 1:
    		setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
    		break;

    	case 2:
    		setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    		break;

    	case 3:
    		setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    		break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The stored track index is used with the type taken from the request code. A denial or an
		// empty grantResults array does nothing. The pending pair is cleared for every code,
		// including codes passed to super.
		switch (requestCode)
		{
    	case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
    	case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
    	case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * The checks run in order: external storage must be mounted, a playlist must exist, the index
     * must be valid, and the item must not be a live stream. A device without telephony may still
     * set notification and alarm sounds but not the ringtone, and each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
		boolean externalStorageAvailable = isExternalStorageMounted();
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
		    			final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
		    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
	    				intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
	    				intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    				intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    				startService(intent);
	    			} else {
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();    				
	    			}
				} else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				
			} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}    	
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. Callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row index and the group id the action, as set up by
		// toMenu.add(group, itemIndex, ...) in onCreateItemContextMenu. An id of -1 is handed to
		// super.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
    	case 1:
    		// Groups 1 to 3 first need the system write-settings grant. Without it, the settings
    		// screen is offered, and onActivityResult retries with the same type and row.
    		if (ringtoneAllowed) {
    			if (canWriteSettings()) {
    				setRingtoneWithPermission(1, index);
    			} else {
    				requestWriteSettingsPermission(1, index);
    			}
    		}
    		break;
    	case 2:
    		if (notificationAllowed) {
    			if (canWriteSettings()) {
    				setRingtoneWithPermission(2, index);
    			} else {
    				requestWriteSettingsPermission(2, index);
    			}
    		}
    		break;
    	case 3:
    		if (alarmAllowed) {
    			if (canWriteSettings()) {
    				setRingtoneWithPermission(3, index);
    			} else {
    				requestWriteSettingsPermission(3, index);
    			}
    		}
    		break;
    	// Shares text built from the row's item. It falls back to the activity title only when
    	// that text is empty, and shows an error toast when there is no playlist or no item.
    	case 4:
    		if (shareAllowed)
    		{
    			Intent shareIntent = null;
    			if (playlist != null)
    			{
    				AudioItem itemInfo = playlist.getItem(index);
    				if (itemInfo != null)
    				{
    					String nowPlayingText = buildNowPlayingText(itemInfo);
    					if (nowPlayingText.length() == 0) {
    						String title = ActivityIndex.getTitle(this, listenerId);
    						nowPlayingText = getString(R.string.listening_to, title);    					
    					}
    					
    					shareIntent = new Intent();
    					shareIntent.setAction(Intent.ACTION_SEND);
    					shareIntent.setType("text/plain");
    					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
    			if (shareIntent != null)
    			{
    				startActivity(shareIntent);
    			}
    		}
    		break;
    	// Only opens progress dialog 3. onPrepareDialog reads gettingTrackInfo and starts the
    	// matching fetch.
    	case 6:
    		if (playlist != null) {
    			AudioItem currentItem = playlist.getItem(index);
    			if (currentItem != null) {
    				gettingTrackInfo = currentItem;
    				showDialog(3);
    			}
    		}
    		break;
    	// Downloads a non-live, downloadable track and plays it afterwards. The play intent
    	// carries the row, the playlist id, the manager's action prefix, the title, and a
    	// PendingIntent that reloads the playlist file. Fresh request codes from IdGenerator keep
    	// each PendingIntent distinct from earlier ones.
    	case 11:
    		if (playlist != null) {
    			AudioItem currentItem = playlist.getItem(index);
    			if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
    				int requestCode = IdGenerator.next();
    				Playlist currentPlaylist = playlist;
    				String title = currentItem.title;
    				Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
    				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
    				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
    				if (currentPlaylist != null) {
    					playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
    				}
    				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621882_PlaylistManager.getActionPrefix());
    				if (title != null && !title.isEmpty()) {
    					playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
    				}
    				Intent loadIntent = Audio621882_PlaylistManager.createLoadIntent(this, "Audio621882_playlist.json");
    				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
    						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
    				PendingIntent autoPlyIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
    				if (autoPlyIntent != null) {
    					// A bound cache service is called directly. Otherwise the same request
    					// goes out as a DOWNLOAD intent with AUTOPLAY set, which starts the
    					// service if needed.
    					if (audioCacheService != null) {
        					audioCacheService.downloadAudio(currentItem.url, false, true, autoPlyIntent);
    					} else {
        					// Send a download request with an autoplay intent attached
        					Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        					downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", currentItem.url);
        					downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
        					downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoPlyIntent);
        					startService(downloadIntent);
    					}
    	    	    	String new_event = getEventName();
    	    	    	String eventTitle = getActivityTitleForAnalytics();
    				} else {
    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    				}
    			}
    		}
    		break;
    	// Plain download with AUTOPLAY false. Live streams and non-downloadable items are skipped,
    	// as in group 11.
    	case 12:
    		if (playlist != null) {
    			AudioItem currentItem = playlist.getItem(index);
    			if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
    				if (audioCacheService != null) {
    					audioCacheService.download(currentItem.url);
    				} else {
        				Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        				downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", currentItem.url);
        				downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
        				startService(downloadIntent);
					}
    			}
    		}
    		break;
    	// Cancelling needs the bound cache service; there is no intent fallback here.
    	case 13:
    		if (playlist != null && audioCacheService != null) {
    			AudioItem currentItem = playlist.getItem(index);
    			if (currentItem != null) {
   					audioCacheService.cancelDownload(currentItem.url);
				}
    		}
    		break;
    	case 14:
    	case 15:
    		do {
    			playTrack(index);
    	    	String new_event = getEventName();
    	    	String eventTitle = getActivityTitleForAnalytics();
    	    	break;
    		} while (false);
    		break;
    	// Pause and stop are sent only when the row is the current track of the playlist the
    	// service is playing.
    	case 16:
    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    			audioService.startIndex = 0;
    			audioService.setAutoPlay(false);
    			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			startService(pauseIntent);
    		}
    		break;
    	case 17:
    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    			audioService.startIndex = 0;
    			audioService.setAutoPlay(false);
    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(stopIntent);
    		}
    		break;
		// For the playing row, the player seeks to 0 and the stored progress is reset. For any
		// other row only the stored progress is reset, which needs the cache service. Rows are
		// redrawn only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean refreshAdapter = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	    			audioService.startIndex = 0;
	    			audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUrl(index), 0);
					}
					refreshAdapter = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUrl(index), 0);
					refreshAdapter = true;
				}
				if (refreshAdapter) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
    	// Removes the cached file, either directly or through a DELETE intent when the cache
    	// service is not bound.
    	case 19:
    		if (playlist != null) {
    			AudioItem currentItem = playlist.getItem(index);
    			if (currentItem != null) {
    				if (audioCacheService != null) {
    					audioCacheService.deleteCached(currentItem.url);
    				} else {
            			Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            			downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", currentItem.url);
            			startService(downloadIntent);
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
	 * The request is stored before the dialog opens. Confirming opens the system write-settings
	 * page for this package with request code 50, which onActivityResult checks for. Declining or
	 * cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemId)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
							startActivityForResult(intent, 50);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The stored file name is turned into a path by the cache service and checked on disk. A null
	 * or empty name, or a missing cache service, gives false.
	 */
	private boolean isCachedFilePresent(String filePath)
	{
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	// Updates the playlist from the service, in case it played or stopped
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service holds no playlist,
		// the new one is simply set.
		if (audioService != null && newPlaylist != null) {
			Playlist oldServicePlaylist = audioService.getPlaylist();
			if (oldServicePlaylist != null) {
				// Identity is cleared before the comparisons below, so isEqualTo and isSamePlaylist
				// are evaluated fresh for this sync.
				Playlist.prepare();
				// If the service copy equals the local playlist, its index is kept as is and only
				// the player state is copied. A service copy that is neither equal to the local
				// playlist nor the same playlist as the new one is left untouched.
				if (!oldServicePlaylist.isEqualTo(playlist)) {
					if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept when it still points at the playing
					// item. Otherwise the playing item is looked up in the new playlist, first as
					// an item and then by URL. For example, if the playing item sits at row 4 of
					// the new list, setCurrentIndex(4) is applied; an index of -1 is skipped by
					// the validity check.
					int index = oldServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Runs on a background thread and reads the activity's playlist and service fields directly.
	 * It returns a Boolean that says whether any cache entry changed, and onPostExecute redraws
	 * the rows only in that case. With a service connected it also marks the active item as
	 * PLAYING, STREAMING or PAUSED and moves other PLAYING or STREAMING entries to STOPPED;
	 * without one it only checks cached files.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio621882 activity;

		@SuppressWarnings("deprecation")
		@Override
		protected final Object doInBackground(Object... args)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService service = activity.audioService;
			boolean modified = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean allowCache = CacheSettings.isCacheEnabled();
				boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
				if (service != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used in place
					// of its current item. isCurrentPlaylist is then false, which blocks the
					// active-item updates further down.
					AudioItem activeItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// Cancellation is checked once per row, so onStop stops the scan between two
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.url;
						boolean isActiveItem = item.matches(activeItem);
						if (activity.audioCacheService.containsItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							// A pinned entry loses its flag when caching is disabled or its file
							// is gone.
							if (cacheItem.cached) {
								// Pinned items must still have their cached file
								boolean fileExists = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(key, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure the file exists
								boolean fileExists = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// Queued entries start downloading only when auto-download is on, and
							// only for downloadable items that are not live streams.
							if (allowDownload && itemState == CacheItem.CacheState.QUEUED) {
								// Queued for download. See if we need to start the download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// Download the file
									activity.audioCacheService.download(item.url);
								}
							} else if (itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) {
								// See if this is the currently playing playlist and item.
								// If not, we should change the state
								if (!isCurrentPlaylist || !isActiveItem) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}							
						}
						// The active item's state follows the service: streaming or playing while
						// playback runs, PAUSED while paused. A stopped service leaves the entry
						// as it is.
						if (isCurrentPlaylist && isActiveItem) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									modified = true;
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									modified = true;
								}
							} else if (service.isPaused()) {
								activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				} else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.url;
						if (activity.audioCacheService.containsItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.cached) {
								// Pinned items must still have their cached file
								boolean fileExists = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
								// A pinned entry whose file exists is skipped before modified is
								// set, so it does not trigger a redraw.
								if (fileExists) {
									continue;
								}
								activity.audioCacheService.setItemFlag(key, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure the file exists
								boolean fileExists = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							modified = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return modified;
		}
		
		@Override
		protected final void onPostExecute(Object res)
		{
			// Rows are redrawn only for an uncancelled run that changed something, and only while
			// the list view exists.
			boolean modified = (Boolean)res;
			if (!isCancelled() && modified && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Group ids here match the cases in onContextItemSelected, and the item id is the row index.
	 * Track info is offered only for a real item, and the ringtone entry only on devices with
	 * telephony. Invalid rows get no menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu toMenu, int itemIndex) {
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			toMenu.setHeaderTitle(item.title);
			toMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			toMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			toMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			toMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			toMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			toMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621882_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);				
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
		boolean hadTrackInfo = false;
		
		if (savedInstanceState != null) {
        	// The keys read here must match those written in onSaveInstanceState.
        	hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = hadTrackInfo;

        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (gettingTrackInfo != null) {
        		// A fetch that was in progress also counts as open track info, which later makes
        		// the playlist load with a maximum age of 0.
        		hadTrackInfo = true;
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
        		setTrackTitle(statusText);
        	}           	
        	progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh creation that was not opened from a notification. In
		// every other case the requested track is also discarded.
		autoPlay = savedInstanceState == null && !fromNotification;
		if (!autoPlay) {
			autoPlayTrack = -1;
		}
	
		// If the manager is already loading or expanding, nothing new is started and the playlist
		// arrives later through PlaylistManagerReceiver. Otherwise an expandable playlist is
		// loaded from its file, and a fixed playlist is built synchronously from the resource
		// arrays and shown at once.
		if (!Audio621882_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio621882_track_types,
					R.array.Audio621882_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 is passed when track info was shown before recreation, and 86400000 ms
				// otherwise.
				long maxLoadAgeMillisecs = (showingTrackInfo || hadTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxLoadAgeMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio621882/playlist_17";
				expander = expander.fromResources(
						this,
		        		R.array.Audio621882_track_files,
		        		R.array.Audio621882_track_titles,
		        		R.array.Audio621882_track_descriptions,
		        		R.array.Audio621882_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// After a restore, playlistExpandable and needRefreshAction already came from the
			// bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio621882_track_types,
						R.array.Audio621882_track_files);
			}
			// Resumes the refresh animation for an expansion still running in the manager. The
			// later EXPANDED or ERROR broadcast stops it.
			if (Audio621882_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        
        // Allow access to the music volume by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
        
        // -1 makes applyToolbarColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll row is stored on every pause, so restoreScrollPosition can reapply it when
		// the adapter is refreshed.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		switch (view.getId())
		{
		// Play hands the local playlist to the service and starts it at the local current index,
		// or at 0 without a playlist.
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
		    	audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				startService(playIntent);
            	String eventName = getEventName();
            	String eventTitle = getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Previous and next go through the service when it plays this playlist. Otherwise only the
		// local index moves and the rows are redrawn, without starting playback.
		case R.id.prev:
			if (isServicePlaylistCurrent())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isServicePlaylistCurrent())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			String message = null;
			Playlist.RepeatMode newRepeatMode;
			Playlist.RepeatMode existingMode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
			// new mode.
			switch (existingMode) {
			case OFF:
				message = getString(R.string.repeating_current_song);
				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode, message);
				break;
			case ONE_TRACK:
				message = getString(R.string.repeating_all_songs);
				newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode, message);
				break;
			case ALL_TRACKS:
				message = getString(R.string.repeat_is_off);
				newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, message);
				break;
			default:
				break;
			}
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater;
		menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the toolbar with its own icon, or removed when sharing is disabled.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A refresh requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entries that match the persisted shuffle and repeat modes every time
		// the menu opens.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem modeItem = shuffleSubmenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				int itemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;					
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;					
					break;
				default:
					itemId = R.id.repeat_mode_off;					
					break;
				}
				MenuItem modeItem = repeatSubmenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave handled false are passed on to super after their own work. This
		// includes the shuffle entries, which are handled here and still forwarded.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			// The text comes from the service's now-playing text plus the current URL. Without a
			// track in the service it is built from the local current item. An empty result falls
			// back to the activity title.
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String musicTitle = audioService.getNowPlayingText();
				if (musicTitle != null && musicTitle.length() > 0
						&& !musicTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, musicTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					musicTitle = currentItem.url;
					nowPlayingText += musicTitle;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}
			if (nowPlayingText.length() == 0) {
				String title = ActivityIndex.getTitle(this, listenerId);
				nowPlayingText = getString(R.string.listening_to, title);
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
		{
			// foundTrack is never set, so this entry always shows the no_current_track toast.
			boolean foundTrack = false;
			if (!foundTrack) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
		}
		break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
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
		case R.id.refresh:
			// The scroll row is saved before expanding so the refreshed list reopens at the same
			// place.
			saveScrollPosition();
			expandPlaylist();
			String new_event = getEventName();
			String eventTitle = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		// Records that a configuration change is in progress; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Id 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Id 3
		// is the progress dialog, and cancelling it stops the running fetch.
		switch (id)
		{
		case 2:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;				}
			})
            .create();
        	break;
		case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                	if (trackInfoTask != null)
                	{
                		trackInfoTask.cancel(true);
        				trackInfoTask = null;
        				gettingTrackInfo = null;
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Id 2 fills each section and shows its heading, divider and text only when the value is
		// non-empty. Id 3 starts the fetch that fits the item.
		switch (id)
        {
		case 2:
        	if (showingTrackInfo && trackInfoView != null)
        	{
        		TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleView != null)
        		{
        			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
        				trackInfoTitle :
        					getString(R.string.track_has_no_title));
        		}
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        		{
        			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        			if (artistText != null)
        			{
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        			if (artistLine != null) artistLine.setVisibility(View.GONE);
        			if (artistText != null) artistText.setVisibility(View.GONE);
        		}
        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
        		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        		{
        			if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        			if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
        			if (albumText != null)
        			{
        				albumText.setText(trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        			if (albumLine != null) albumLine.setVisibility(View.GONE);
        			if (albumText != null) albumText.setVisibility(View.GONE);
        		}
        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
        		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0)
        		{
        			if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
        			if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
        			if (yearText != null)
        			{
        				yearText.setText(trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        			if (yearLine != null) yearLine.setVisibility(View.GONE);
        			if (yearText != null) yearText.setVisibility(View.GONE);
        		}
        		
        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        		{
        			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
        			if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
        			if (shoutcastText != null)
        			{
        				shoutcastText.setText(trackInfoShoutcast);
        				shoutcastText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
        			if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
        			if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        		}
        		
        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        		{
        			if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
        			if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
        			if (descriptionText != null)
        			{
        				descriptionText.setText(trackInfoDescription);
        				descriptionText.setVisibility(View.VISIBLE);
                		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                		if (scrollView != null) {
                			// The scroll is posted so it runs after the dialog has laid out its
                			// text; scrolling earlier would be clamped to the old content height.
                			scrollView.post(new Runnable()
                			{
                			    @Override
                			    public void run()
                			    {
                			        scrollView.scrollTo(0, trackInfoScrollY);
                			    }
                			});
	            		}
        			}
        		}
        		else
        		{
        			if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
        			if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
        			if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        		}
        	}
        	break;
		case 3:
        	final AudioItem item = gettingTrackInfo;
        	if (item != null)
        	{
        		// A live stream's metadata is fetched only when its URL differs from lastBadHtml.
        		// Otherwise the dialog opens at once with empty metadata.
        		if (item.type.isLiveStream())
        		{
        			if (isNewTrackHtml(item.url)) {
        				gettingTrackInfo = item;
        				Audio621882Closure16 resultCallback = new Audio621882Closure16(this, item);
        				MetadataFetchTask remoteTask = new MetadataFetchTask(resultCallback);
        				trackInfoTask = remoteTask;
        				remoteTask.execute(new String[]{item.url});
            		} else {
            			showTrackInfo(item, TrackMetadata.empty());
            		}
        		}
        		else
        		{
        			gettingTrackInfo = item;
        			Audio621882Closure17 resultCallback = new Audio621882Closure17(this, item);
    				// Assets are opened through the AssetManager. The playlist folder is prefixed
    				// when set, so folder "f" and URL "a.mp3" open "f/a.mp3".
    				if (item.isAsset()) {
    					AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
        				trackInfoTask = assetTask;
        				try {
        					String filename = item.url;
        					String folder = playlist != null ? playlist.folder : null;
        					if (folder != null && !"".equals(folder)) {
        						filename = folder + "/" + filename;
        					}
        					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
        				} catch (IOException e) {
    						e.printStackTrace();
    						trackInfoTask = null;
    						gettingTrackInfo = null;
    						if (handler != null) {
    							handler.post(new Audio621882Closure18(this, item));
    						}
    					}
    					return;
    				}
    				StreamInfoTask remoteTask = new StreamInfoTask(resultCallback);
    				trackInfoTask = remoteTask;
    				remoteTask.execute(new String[]{item.url});
        		}
        	}
        	else
        	{
        		// With no item to inspect, Closure19 is posted instead of starting a fetch.
        		if (handler != null) {
    				handler.post(new Audio621882Closure19(this));
				}
        	}
        	break;
		}
	}

	@Override
	public void onDestroy()
	{
		// The track-info fetch is cancelled so its callback cannot reach this destroyed instance.
		// The service reference is dropped here, not in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open. Otherwise no
		// offset is saved and onCreate restores 0.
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
    	outState.putBoolean("StartProgressWhenActionReady", progressActive);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE makes
		// this false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * loadRepeatMode returns OFF as its default whenever preferences exist, so the playlist,
	 * service and OFF fallbacks apply only when getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = loadPlaylistMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode state = null;
		{
			SharedPreferences preferences = getAppPreferences();
			if (preferences != null) {
				String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
				// valueOf throws IllegalArgumentException for a stored name that is not a
				// ShuffleMode constant.
				state = Playlist.ShuffleMode.valueOf(modeString);
			}
		}
		return state;
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode state = null;
		{
			SharedPreferences preferences = getAppPreferences();
			if (preferences != null) {
				String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
				state = Playlist.RepeatMode.valueOf(modeString);
			}
		}
		return state;
	}
	
	private SharedPreferences getAppPreferences()
	{
		// Fixed file name. Shuffle and repeat modes are stored here, separate from the
		// per-activity file used for the scroll position.
		return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
	}
					
	private void restoreScrollPosition() {
		// getPreferences is private to this activity class. A missing value restores row 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is visible. The playlist's
			// player state and current index are written as well.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache status broadcasts are received, but no UI is updated from them here.
			isAutoPlayEnabled();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares against the
				// old playlist. It is true when the service has no playlist or plays this one.
				final boolean isCurrentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap and put onto the loaded playlist, so the user's
				// choices are kept instead of those stored with the file.
				final Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode existingPlaylistMode = getPlaylistMode();
				Playlist loaded = Audio621882_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingPlaylistMode;
				} else {
					return;
				}
				
				syncServicePlaylist(playlist);
				
				refreshAdapter(); // Make sure the currently playing item is up to date
				
        		updateModeIndicators();
				
        		// Writes the loaded playlist back through the manager.
        		savePlaylist(); // Save an updated expanded copy
        		
				// Update the service playlist and index (set it to 0)
				if (isCurrentPlaylistPlaying) {
					audioService.setPlaylist(playlist);
	    			audioService.startIndex = 0;
				}

				isPlaybackUiEnabled();
				updatePlaybackUi();
				traceSeekBar();
				
				if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
					startBlink();
				}
				isAutoPlayEnabled();
			} else if ("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file falls back to a full expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, but without an explicit save here; the
				// expand request already asked the manager to save.
				final boolean isCurrentPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode existingPlaylistMode = getPlaylistMode();
				Playlist loaded = Audio621882_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingPlaylistMode;
				
					syncServicePlaylist(playlist);
				
					refreshAdapter(); // Make sure the currently playing item is up to date
				
	        		updateModeIndicators();
        		
					// Update the service playlist and index (set it to 0)
					if (isCurrentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
					}
					isAutoPlayEnabled();
				}
        		
				stopRefreshAnimation();
			} else if ("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect: it stops the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both ringtone results are received, and neither branch updates the UI.
			if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every playback broadcast is ignored unless the service plays this activity's
			// playlist, so another screen's playback never changes these controls.
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				
				// valueOf throws when the STATE extra is missing or unknown.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state)
				{
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					// On stop the title is blanked, unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isPlaybackUiEnabled();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				// While preparing, the pause button shows at once and the time resets to 0:00
				// before the first position update.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// Every state change redraws the rows so each one's playing marker matches.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					traceSeekBar();
				}
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				final String nowPlaying;
				
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. When the service is stopped and a
				// real title is shown, the title is blanked. Otherwise the new text is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				} else {
					nowPlaying = nowPlayingText;
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	
	private void stopBlink()
	{
		// Only runs once the time view has been found, and leaves the view visible so it never
		// stays hidden halfway through a blink.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
}
