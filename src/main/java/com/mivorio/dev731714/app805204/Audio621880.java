/*
 * Drives a playlist screen for audio tracks: it shows the tracks in a RecyclerView, mirrors the
 * state of a bound AudioService in a control bar, and forwards play, pause, seek, shuffle and
 * repeat choices to that service as intents. The playlist is built straight from resource arrays,
 * or, when Playlist.isExpandable says those arrays need it, comes from
 * Audio621880_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts. onStart binds the audio and cache services and registers the receivers; onStop saves
 * an expandable list, unbinds and unregisters, so view updates have to cope with a null service.
 * Shuffle and repeat modes persist in shared preferences. Setting a track as a system sound first
 * needs the write-settings grant and then the storage permission.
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
import android.content.res.Resources;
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
 * The three listener interfaces cover the control bar's button clicks and the adapter's row click
 * and row context menu callbacks; refreshList hands this activity to the adapter when it creates
 * it.
 */
public class Audio621880 extends com.mivorio.dev731714.app805204.MivorioActivity
implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean	enabled = true;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio621880_activity_title));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	/**
	 * A background of -1 leaves the control bar colour unchanged. The foreground goes to
	 * applyToolbarColors, where -1 makes it fall back to the colour from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int fg)
	{
		if (bg != -1)
		{
			toolbarColor = bg;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(fg);
	}

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it with this activity and the "material" key.
	 */
	private static MivorioActivity.ActivityHelper	parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(Audio621880.this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	private AudioService				audioService;
	private AudioCacheService			audioCacheService;
	/**
	 * Text last passed to setTrackTitle, kept even while the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a newer title may
	 * replace it.
	 */
	private String						statusText;
	private Playlist					playlist;
	private PlaylistLoader				pendingCache;
	private PlaylistManagerReceiver		playlistManagerReceiver;
	private AudioServiceReceiver		audioServiceReceiver;
	private SetRingtoneReceiver			setRingtoneReceiver;
	private int							toolbarColor;
	protected RecyclerView				recyclerView;
	private ImageButton					playButton, pauseButton;
	private TextView					currentTimeView, totalTimeView;
	private TextView					titleView;
	private SeekBar						seekBar;
	/**
	 * initialLoad is true only for a fresh launch that did not come from the notification, and it
	 * is cleared after the first auto-start attempt. playlistExpandable records whether the track
	 * arrays go through the playlist manager instead of a direct build.
	 */
	private boolean						initialLoad, playlistExpandable;
	protected LinearLayoutManager		layoutManager;
	int									defaultIconRes = -1;
	/**
	 * progressPending marks that the refresh spinner must start once the refresh menu item exists.
	 * needRefresh decides whether that item is kept in the menu at all, and only the
	 * expandable-playlist paths set it.
	 */
	private boolean						progressPending, needRefresh;
	private PlayerType					playerType = PlayerType.STREAM;
	/**
	 * applyToolbarColors replaces both colours; onCreate calls it, and so does each toolbar swatch
	 * that arrives.
	 */
	private int							primaryColor = -536870913, secondaryColor = -536870913;
	/**
	 * serviceBound is set by the connection callback. bindRequested is set before bindService, so
	 * a second onStart while a bind is still pending does not bind again. onStop clears both after
	 * unbinding.
	 */
	private boolean						serviceBound = false;
	private boolean						bindRequested = false;
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and whether the matching context
	 * actions run; SHARE_VISIBLE decides whether the toolbar share item stays.
	 */
	private boolean						RINGTONE_ALLOWED = true;
	private boolean						NOTIFICATION_ALLOWED = true;
	private boolean						ALARM_ALLOWED = true;
	private boolean						SHARE_ALLOWED = true;
	private boolean						SHARE_VISIBLE = true;
	private boolean						timeVisible = false;
	private MenuItem					refreshItem;
	/**
	 * State of the track info dialog (id 2): the visibility flag, the inflated view, its scroll
	 * offset and the strings filled in by showTrackInfo. The flag, the offset and the strings are
	 * saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	boolean								showingTrackInfo;
	View								trackInfoView;
	int									trackInfoScrollY;
	String								trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details are being fetched, and the task doing it; both are set while the progress
	 * dialog (id 3) waits and are cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem							trackInfoItem;
	TrackInfoTask						infoTask;
	/**
	 * URL whose metadata fetch counts as failed. isNewUrl compares against it, and a live stream
	 * with this URL skips the network fetch. It is saved and restored with the instance state.
	 */
	volatile String						lastBadUrl;
	private boolean						retainingConfig;
	/**
	 * While the write-settings screen or a permission request is outstanding, pendingRequestCode
	 * holds the sound kind (1 ringtone, 2 notification, 3 alarm) and pendingRequestType holds the
	 * list position. -1 in either means nothing is pending.
	 */
	private int							pendingRequestCode							= -1;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int			REQUEST_WRITE_SETTINGS_FOR_AUDIO			= 50;
	private int							pendingRequestType							= -1;
	private LocalBroadcastManager		localBroadcastManager;
	private CacheSyncTask				cacheTask;
	private AudioCacheServiceReceiver	cacheReceiver;
	/**
	 * Created with the activity, so runnables posted here run on the main thread, where the dialog
	 * calls are made.
	 */
	private final Handler				handler						= new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int							displayRotation	= -1;
	/**
	 * Track index from the AutoPlayTrack extra, read only on first creation. -1 means no auto-play
	 * request, and the field returns to -1 once the request is used.
	 */
	private int							autoPlayTrack = -1;

	// action bar menu behaviour
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		// Inflate the options menu from XML
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is visible, the share item is pinned to the toolbar with its own icon;
		// otherwise it is removed, so it does not appear in the overflow either.
		if (SHARE_VISIBLE)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If expandPlaylist ran before the
		// menu was built, progressPending is set and the spinner starts here. Otherwise
		// refreshItem stays null, so showRefreshIcon and hideRefreshIcon only touch the flag.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshIcon();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(menuInflater, menu, true));
	}

	// called when the user chooses an item from the options menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// branch on which action item was selected
		int itemId = item.getItemId();
		// Share picks its text in this order: the service's now-playing text plus the current
		// item's URL, then the activity playlist's current item, then a fallback naming this
		// screen. For example, with now-playing text "Song A" and an item that has a URL, the
		// message is the listening_to string for "Song A", a space, and the URL.
		switch (itemId)
		{
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String playing = audioService.getNowPlayingText();
					// The no_track placeholder is left out so a stopped player does not produce a
					// message about listening to no track.
					if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, playing);
					AudioItem currentAudio = audioService.getCurrentItem();
					if (currentAudio != null && currentAudio.hasUrl())
					{
						if (text.length() > 0) text += " ";
						text += currentAudio.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audio = playlist.getCurrentItem();
					text = buildNowPlayingText(audio);
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ActivityIndex.getTitle(this, defaultIconRes));
				}

				// Launch Android's share activity with the now-playing message
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);

				return (true);
			case R.id.refresh:
				// The scroll position is saved before expanding, because refreshList restores it
				// from preferences once the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return (true);
			case R.id.goto_current_track:
				Toast.makeText(Audio621880.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return (true);
			// The shuffle cases break instead of returning, so after the mode change the item also
			// reaches the base class handler. The repeat cases return early only when a playlist
			// exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return (true);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return (true);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return (true);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a service start intent carrying the service's own stop
					// action, the same route the control buttons use.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return (true);
		}
		return (super.onOptionsItemSelected(item) ? true : false);
	}

	/**
	 * Runs each time a dialog is shown. For id 2 it copies the trackInfo strings into the track
	 * info view. Id 3 is the progress dialog, and preparing it is what starts the background fetch
	 * for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView;
		View hrView;
		switch (id)
		{
			case 2:
				// There is nothing to fill while the dialog is being dismissed, or before
				// onCreateDialog has inflated trackInfoView.
				if (!showingTrackInfo || trackInfoView == null) break;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				hrView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream statistics, description)
				// shows its heading, rule and text only for a non-empty string; otherwise all
				// three are set to GONE so no empty heading is left. Values from showTrackInfo
				// have empty artist, album and year, so those three sections are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (hrView != null) hrView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (hrView != null) hrView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				hrView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (hrView != null) hrView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (hrView != null) hrView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				hrView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (hrView != null) hrView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (hrView != null) hrView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				hrView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (hrView != null) hrView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (hrView != null) hrView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				hrView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (hrView != null) hrView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height. trackInfoScrollY is the offset saved across
						// recreation, or 0 for freshly fetched info.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) scroll.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (hrView != null) hrView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;
			case 3:
				final AudioItem item = trackInfoItem;
				if (item == null)
				{
					// With no item to fetch, no task starts; the work goes to Audio621880Closure19
					// on the handler instead.
					if (handler != null) handler.post(new Audio621880Closure19(this));
					break;
				}
				// Live streams fetch station metadata by URL with MetadataFetchTask. If the URL
				// equals the last failed one, the info dialog is shown at once with empty metadata
				// instead.
				if (item.type.isLiveStream())
				{
					// Stream track type

					// Determine if we have a new url.
					if (isNewUrl(item.url))
					{
						// We have a new url - do a new fetch.
						trackInfoItem = item;
						final Audio621880Closure16 listener = new Audio621880Closure16(this, item);
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(new String[]
						{ item.url });
					}
					else
					{
						// Same url as the last failed one - show the track without stream metadata.
						onTrackInfoReady(item, TrackMetadata.empty());
					}
					break;
				}
				trackInfoItem = item;
				final Audio621880Closure17 listener = new Audio621880Closure17(this, item);
				// Assets are read through a file descriptor. A playlist folder is prefixed when
				// set: folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
				if (item.isAsset())
				{
					// Local asset track type
					final AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String filename = item.url;
						final String playlistFolder = playlist != null ? playlist.folder : null;
						if (playlistFolder != null && !"".equals(playlistFolder)) filename = playlistFolder + "/" + filename;
						task.execute(new AssetFileDescriptor[]
						{ getAssets().openFd(filename) });
					}
					catch (IOException e) 
					{
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) handler.post(new Audio621880Closure18(this, item));
					}
					break;
				}
				// Download track type
				final StreamInfoTask task = new StreamInfoTask(listener);
				// Any remaining item, neither a live stream nor an asset, has its details read
				// from its URL by StreamInfoTask.
				infoTask = task;
				task.execute(new String[]
				{ item.url });
				break;
		}
	}

	/**
	 * Returns false for a null URL and for the URL held in lastBadUrl; true otherwise.
	 */
	private boolean isNewUrl(final String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Clears the in-flight task and item at once, then on the handler replaces the progress dialog
	 * with the info dialog. showingTrackInfo is set before showDialog(2) because onPrepareDialog
	 * skips filling the view while it is false. removeDialog(3) discards the progress dialog, so
	 * the next showDialog(3) creates a fresh one.
	 */
	private void onTrackInfoReady(final AudioItem audio, final TrackMetadata metadata)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				trackInfoScrollY = 0;
				showTrackInfo(audio, metadata);
				showingTrackInfo = true;
				showDialog(2);
				isNewUrl(audio.url);
			}
		});
	}

	// Called by the track info listeners once the metadata is available.
	static void showStreamMetadata(Audio621880 audio, AudioItem item, TrackMetadata metadata)
	{
		// Forwards to onTrackInfoReady, giving the listener classes a way into this private
		// method.
		audio.onTrackInfoReady(item, metadata);
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the track resource arrays.
	 * First, a freshly built playlist carrying the current shuffle and repeat modes becomes the
	 * manager's current one. Then the EXPAND intent names the arrays, the JSON file and a request
	 * to save afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
	 * PlaylistManagerReceiver, which hides the spinner shown at the end here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			com.mivorio.dev731714.app805204.Audio621880_PlaylistManager.class
		);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio621880.this);
		pe.name = "Audio621880/playlist_16";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		// The class name serves as the playlist id, the same value onCreate gives the directly
		// built list.
		pe.playlistId = Audio621880.this.getClass().getName();
		Audio621880_PlaylistManager
		.setCurrentPlaylist(
			pe
			.build()
		);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621880_track_files);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621880_track_titles);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621880_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621880_track_types);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621880_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIcon();
	}

	/**
	 * Binds the current playlist to the RecyclerView: the adapter is created the first time and
	 * has its playlist swapped afterwards; then the saved scroll position is restored. With both a
	 * playlist and a service, it uses up any pending auto-start. autoPlayTrack wins over
	 * initialLoad, and playback starts only if the service is stopped, or paused on a different
	 * playlist. For example, launched with AutoPlayTrack 3 while the service is paused on another
	 * list, track 3 plays; if the service is playing, nothing starts. Both flags are cleared
	 * either way, so a later refresh does not restart playback.
	 */
	private void refreshList()
	{
		PlaylistAdapter adapter;
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio621880
				)
			);
		}
		else
		{
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// If no track is playing or the playing track is not from this list,
				// immediately start playing the auto-play track.
				final boolean idMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !idMatch))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				initialLoad = false;
			}
			else if (initialLoad)
			{
				// If no track is playing or the playing track is not from this list,
				// immediately start playing the first track.
				final boolean idMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !idMatch))
				{
					playTrack(0);
				}
				initialLoad = false;
			}
		}
		// A playlist that arrives after the cache service connected is synced here.
		if (audioCacheService != null) {
			// Each run starts a new CacheSyncTask. The activity field has to be set before
			// execute, because the task reads everything through it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio621880.this;
			cacheTask.execute();
		}
	}

	// standard activity lifecycle events

	// called when the activity is activated
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the control bar stub is inflated before any control lookups, and the
		// recycler is set up before the playlist code below may call refreshList.
		super.onCreate(savedInstanceState);

		// Initialize local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio621880_activity_title);
		final ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the stub's id off the inflated layout, so later lookups
			// of R.id.music_controls do not find it.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			final View v = musicControlsViewStub.inflate();
			if (v == null)
			{
				// Hide view if inflation fails
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		// The lookups tolerate missing views, so each listener is attached only when its button
		// exists in the inflated controls.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain R.id.recycler, since the lines below use it without a null
		// check. The LinearLayoutManager is kept in a field so list positions can be saved and
		// restored.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio621880.this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingInfo = false;
		// On restore, showingInfo becomes true if the info dialog was open or a saved
		// trackInfoItem shows that a fetch was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown straight away, without waiting for the service.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startedByNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// If automatic play is specified, remember which track to play
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// An activity started from the notification does not auto-select a track
			startedByNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from the notification may auto-play the first
		// track.
		initialLoad = savedInstanceState == null && !startedByNotification;

		// When the manager is idle, the playlist source is decided here; when it is already
		// loading or expanding, its broadcast delivers the list later.
		if (!Audio621880_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable
				(
					Audio621880.this,
					R.array.Audio621880_track_types,
					R.array.Audio621880_track_files
				);
			if (playlistExpandable)
			{
				needRefresh = true;
				if (!showingTrackInfo && !showingInfo)
				{
					// Expandable lists are loaded from the saved file with a maximum age of one
					// day (1000*60*60*24 = 86,400,000 ms). The manager answers with
					// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts a full
					// expansion.
					loadPlaylistIfStale(1000 * 60 * 60 * 24);
				}
				else
				{
					// With the info dialog open or a fetch pending, a maximum age of 0 is passed
					// instead of a day.
					loadPlaylistIfStale(0);
				}
			}
			else
			{
				// A non-expandable list is built directly from the four resource arrays with the
				// saved modes and shown at once, with no round trip through the manager.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio621880.this);
				pe.name = "Audio621880/playlist_16";
				Playlist.PlaylistExpander withTracks = pe.fromResources
				(
					Audio621880.this,
					R.array.Audio621880_track_files,
					R.array.Audio621880_track_titles,
					R.array.Audio621880_track_descriptions,
					R.array.Audio621880_track_types
				);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.playlistId = Audio621880.this.getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}
		else
		{
			// On first creation, expandability has to be computed here; after recreation it was
			// restored from the bundle above.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable
					(
						Audio621880.this,
						R.array.Audio621880_track_types,
						R.array.Audio621880_track_files
					);
				needRefresh = playlistExpandable;
			}
			// Shows the spinner, or defers it through progressPending, while an expansion started
			// earlier is still running.
			if (Audio621880_PlaylistManager.isExpanding(this))
			{
				showRefreshIcon();
			}
		}

	    // Hardware volume keys on this screen adjust the music stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((android.view.WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the foreground colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog pd;
		switch (id)
		{
			case 2:
				final android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Audio621880.this);
				// The view is kept in trackInfoView so onPrepareDialog can refill it on each show.
				// Both the OK button and cancelling clear showingTrackInfo, so the saved state no
				// longer marks the dialog as showing.
				trackInfoView = LayoutInflater.from(Audio621880.this).inflate(R.layout.audio_track_info, null);
				b.setTitle(R.string.track_info_dialog_title);
				b.setView(trackInfoView);
				// Set up the Close button
				final DialogInterface.OnClickListener onCloseListener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						showingTrackInfo = false;
					}
				};
				b.setPositiveButton(android.R.string.ok, onCloseListener);
				b.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				);
				final Dialog dialog = b.create();
				return (dialog);
			// Indeterminate progress while track details load. Cancelling stops the in-flight task
			// and removes the dialog, so the next showDialog(3) creates a new one; with no task
			// running, cancelling does nothing more.
			case 3:
				pd = new ProgressDialog(Audio621880.this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				return (pd);

			default:
				break;
		}
		return (super.onCreateDialog(id));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// called when the activity is deactivated
	@Override
	public void onDestroy()
	{
		// Cancels any outstanding info fetch and drops the item and service references before the
		// base class tears down.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// This is called when the activity is going out of view
	@Override
	public void onPause()
	{
		super.onPause();

		// The visible list position is stored whenever the screen leaves the foreground;
		// refreshList restores it later.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists react on restart. An EXPANDED status triggers a new expansion, and
		// a SAVED status reloads the file if it is older than a day; any other status does nothing
		// here.
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio621880_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(1000 * 60 * 60 * 24);
			}
		}
	}

	// This is called when the activity is coming into view or returning to it
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// retainingConfig stays true from this call until the next onPause resets it.
		retainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// This is called at the very start of this activity.
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start/stop cycle. BIND_AUTO_CREATE creates the service if
		// needed, and audioConnection fills audioService when it connects.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, Audio621880.this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not already bound; its connection callback
		// starts a cache sync.
		if (!cacheBound)
		{
			bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, Audio621880.this, AudioCacheService.class), cacheConnectionCallback, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so each start registers every receiver exactly once with the local
		// broadcast manager.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// This runs before the service connects, so the controls first show the idle state;
		// audioConnection calls updateControls again once connected.
		updateControls();
	}

	// This is called when the activity is no longer visible.
	@Override
	public void onStop()
	{
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio621880_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnectionCallback);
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

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blinker is stopped while the time view is still cached. Then the title and seek bar
		// references are dropped, so setTrackTitle and updateControls look them up again. A null
		// seekBar also stops progressUpdater, which returns early without rescheduling.
		resetTimeBlink();

		titleView = null;
		seekBar = null;

		hideRefreshIcon();
	}

	/**
	 * Refreshes the control bar from the service. With no service, or with the service playing a
	 * different playlist, it shows an idle bar: a disabled seek bar, the play button, 0:00 times
	 * and the no_track title. Otherwise it copies duration, position and play state, and installs
	 * the seek listener.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isServicePlaylistCurrent())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only if no view is cached yet, if none has been recorded,
				// or if the placeholder is showing; otherwise the current title is kept. playTrack
				// and onStop null titleView, which forces the replacement.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				String text;
				// A position or duration of -1 means the service cannot report one, and the bar
				// and labels show 0 and 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTime(text);
				final int duration = audioService.getDuration();
				if (duration != -1)
				{
					text = TimeFormatter.format(duration);
				}
				else
				{
					text = "0:00";
				}
				setTotalTime(text);
				final boolean isPlaying = audioService.isPlaying();
				if (isPlaying)
				{
					// While playing, progressUpdater is scheduled one second ahead and keeps
					// rescheduling itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags cause a seek; programmatic setProgress calls also arrive
					// here and are ignored. The seek reaches the service only if it still plays
					// this list, but the label follows the thumb either way.
					if (!fromUser || audioService == null)
					{
						return;
					}
					if (isServicePlaylistCurrent()) audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Ticks once a second: copies the service position into the seek bar and time label, and
	 * reschedules itself only while the service is playing. It stops when either the service or
	 * the seek bar reference is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;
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
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Turns an item and its stream metadata into the strings the info dialog shows; artist, album
	 * and year are set empty here. With real metadata (anything other than the shared empty
	 * instance, compared by reference), the song title follows a blank line: station "Radio" with
	 * song "Tune" gives "Radio", two line breaks, then "Tune". The statistics block has five
	 * lines: online or offline by a nonzero status, current and unique listeners, peak, maximum
	 * and bitrate.
	 */
	private void showTrackInfo(AudioItem audio, TrackMetadata metadata)
	{
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";
		String title;
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			final String  newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				title = audio.title + newLine + newLine + metadata.getSongTitle();
			}
			else
			{
				title = audio.title;
			}
			shoutcast =
				this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newLine
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ newLine
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ newLine
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ newLine
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			title = audio.title;
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = audio.description;
	}

	// Listener for the player control buttons
	@Override
	public void onClick(View src)
	{
		if (src == null) return; 
		switch (src.getId())
		{
			// Play hands the activity's playlist to the service and starts the playlist's current
			// track, or index 0 when there is no playlist.
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// When the service plays this list, previous and next are sent as service commands;
			// otherwise only the list's cursor moves and the rows are redrawn, without starting
			// playback.
			case R.id.prev:
			{
				if (isServicePlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio621880.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next:
			{
				if (isServicePlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio621880.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Shuffle toggles with a toast; any mode other than SEQUENTIAL switches back to
			// SEQUENTIAL.
			case R.id.indicator_shuffle:
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
			// step in a toast.
			case R.id.indicator_repeat:
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
			break;
		}
	}

	/**
	 * Starts a track by index. The playlist's cursor moves first, then the item is looked up
	 * through the adapter, and nothing is sent unless both the item and a service exist. The play
	 * intent carries the index. If the service is not bound, the same intent is used to bind and
	 * the method returns, leaving updateControls to the connection callback.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audio = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audio != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping titleView makes updateControls overwrite the title with the new track's
			// text.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// trackInfoItem is saved only while a fetch is in flight, which makes onCreate treat the
		// info as showing. The scroll offset is read live from the dialog's scroll view while the
		// dialog is open; otherwise no offset is saved and the restore falls back to 0.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The time and title setters look up their view once and cache it, and do nothing when the
	 * layout lacks it.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * statusText is recorded before the view lookup, so the title survives in saved state even
	 * when the view is absent.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Each tick shows or hides the current-time label according to timeVisible and then flips it,
	 * so the label alternates while paused. resetTimeBlink stops the blinking and leaves the label
	 * visible.
	 */
	private BlinkTimer	timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Blinks the time label each tick of the blinker while paused.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * On connect, takes the service from the binder, refreshes the controls and reconciles
	 * playlists. If the service already holds a non-empty list with the same identity, the
	 * activity adopts that object, which may carry newer state; if the service holds no list or an
	 * empty one, it receives the activity's list. Then a pending auto-start runs under the same
	 * rules as refreshList.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateControls();
			// A service paused on this list starts the time blinker right away.
			if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (timeBlinker != null) timeBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0)
				{
					// If playlist in activity and service are identical, use 
					// service playlist in case it contains changes.
					if (playlist.isSamePlaylist(pl))
					{
						playlist = pl;
						if (audioService != null)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
				}
				// canStart is computed after the reconciliation above, so it compares against
				// whatever list the service holds now.
				final boolean canStart = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					// Play automatically specified track
					if (canStart) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					initialLoad = false;
				}
				else
				{
					if (initialLoad)
					{
						// Play first track
						if (canStart) playTrack(0);
						initialLoad = false;
					}
				}
			}

			// The indicators are refreshed here because the mode getters can fall back to the
			// service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the service is switched to audio_cache.dat and this activity's own cache file is
	 * merged into it, in that order, before a sync task checks every row against the cache.
	 */
	private ServiceConnection cacheConnectionCallback = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio621880_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio621880.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCache = null;
		}
	};
	private boolean	cacheBound;

	/**
	 * Sets primaryColor from fg, or from the toolbar theme when fg is -1; if the theme attribute
	 * resolves to 0, primaryColor keeps its previous value. secondaryColor starts equal to the
	 * primary colour, and a theme, when present, supplies its own secondary colour. Playback
	 * buttons, title and times take the primary colour. The shuffle and repeat indicators take the
	 * secondary colour until updateShuffleIcon or updateRepeatIcon recolours them.
	 */
	private void applyToolbarColors(int fg)
	{
		if (fg == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				fg = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = fg;
			}
		}
		else
		{
			primaryColor = fg;
		}
		secondaryColor = primaryColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indices are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True only when the bound service's playlist has the same identity as the activity's. Most
	 * control updates and all AudioServiceReceiver handling depend on this check.
	 */
	private boolean isServicePlaylistCurrent()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			return (true);
		}
		return (false);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The menu group encodes the action and the item id encodes the row position, which
		// onContextItemSelected reads back. Track info (group 6) appears only when the row has an
		// item. Ringtone (1) also needs telephony, while notification (2), alarm (3) and share (4)
		// depend only on their flags.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		final AudioItem audio = playlist.getItem(position);
		if (audio != null)
		{
			menu.setHeaderTitle(audio.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (RINGTONE_ALLOWED && hasPhoneService()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (NOTIFICATION_ALLOWED) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (ALARM_ALLOWED) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (SHARE_ALLOWED) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	private boolean canWriteSettings()
	{
		// From API 23 the write-settings grant has to be checked at run time; below that the
		// method reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final boolean canWrite = Settings.System.canWrite(this);
			return (canWrite);
		}
		else
		{
			return (true);
		}
	}

	private boolean hasPhoneService()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
		// none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return (("Audio").toLowerCase() + "_event");
	}

	private static boolean isExternalStorageMounted()
	{
		final String storageState = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(storageState));
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 is passed to the base
		// class as not one of these entries.
		final int position = menuItem.getItemId();
		if (position == -1) return (super.onContextItemSelected(menuItem));
		switch (menuItem.getGroupId())
		{
			// Groups 1 to 3 set a sound. If write-settings access already exists, the storage
			// permission step follows directly; otherwise the write-settings screen is requested
			// first and onActivityResult continues the chain.
			case 1:
				if (RINGTONE_ALLOWED)
				{
					if (canWriteSettings())
					{
						requestStorageAndApply(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				return (true);
			case 2:
				if (NOTIFICATION_ALLOWED)
				{
					if (canWriteSettings())
					{
						requestStorageAndApply(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				return (true);
			case 3:
				if (ALARM_ALLOWED)
				{
					if (canWriteSettings())
					{
						requestStorageAndApply(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				return (true);
			// Share builds the message for the chosen row, falling back to the screen title when
			// it is empty. A toast reports a missing playlist or item instead.
			case 4:
				if (SHARE_ALLOWED)
				{
					Intent i = null;

					String message = null;
					if (playlist != null)
					{
						final AudioItem audio = playlist.getItem(position);
						if (audio != null)
						{
							message = buildNowPlayingText(audio);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, ActivityIndex.getTitle(this, defaultIconRes));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message );
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (i != null) startActivity(i);
				}
				return (true);
			// Stores the item and shows the progress dialog, whose onPrepareDialog starts the
			// fetch.
			case 6:
				if (playlist == null) return (true);
				final AudioItem audio = playlist.getItem(position);
				if (audio == null) return (true);
				trackInfoItem = audio;
				showDialog(3);
				return (true);
			// Download, then play. A PLAY intent for AudioService carries the row index, the
			// playlist id, the manager's action prefix and the title, plus a pending intent that
			// loads the saved playlist. That intent is wrapped in a PendingIntent that goes with
			// the download request, either to the bound cache service or in the DOWNLOAD intent
			// below. Live streams and items that cannot be downloaded are skipped.
			case 11:
				if (playlist == null) return (true);
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return (true);

				// Schedule audio to play when cache is done
				final int requestCode = IdGenerator.next();
				final Playlist currentPlaylist = this.playlist;
				final String description = audioItem.title;

				// Create play intent
				final Intent playIntent =
					new Intent
					(
						"com.mivorio.dev731714.app805204.audio.action.PLAY",
						null,
						Audio621880.this,
						AudioService.class
					);
				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
				playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621880_PlaylistManager.getActionPrefix());
				if (description != null && !description.isEmpty())
				{
					playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", description);
				}
				// Create playlist load intent
				final Intent loadIntent =
					Audio621880_PlaylistManager.createLoadIntent(
						this,
						"Audio621880_playlist.json"
					);
				// Piggy-back playlist loading on play intent
				playIntent.putExtra
				(
					"com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService
					(
						Audio621880.this,
						IdGenerator.next(),
						loadIntent,
						0
					)
				);

				// Fresh IdGenerator request codes keep each PendingIntent distinct from earlier
				// ones. With flags 0, intents that differ only in extras would otherwise map to an
				// existing PendingIntent and keep its old extras.
				final PendingIntent intent =
					PendingIntent.getService
					(
						Audio621880.this,
						requestCode,
						playIntent,
						0
					);
				if (intent == null)
				{
					Toast.makeText(Audio621880.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return (true);
				}
				// With the cache service bound, the request goes through its method; otherwise a
				// DOWNLOAD intent starts the service with the same autoplay pending intent.
				if (audioCacheService != null)
				{
					audioCacheService.downloadAudio(audioItem.url, false, true, intent);
				}
				else
				{
					final Intent cacheIntent =
						new Intent
						(
							"com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
					cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
					cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", intent);
					startService(cacheIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return (true);
			// Download only, with autoplay off; the skip rules of group 11 apply here too.
			case 12:
				if (playlist == null) return (true);
				final AudioItem downloadItem = playlist.getItem(position);
				if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) return (true);
				if (audioCacheService == null)
				{
					final Intent cacheIntent =
						new Intent
						(
							"com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
					cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", downloadItem.url);
					cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				else
				{
					audioCacheService.download(downloadItem.url);
				}
				return (true);
			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist == null || audioCacheService == null) return (true);
				final AudioItem item = playlist.getItem(position);
				if (item == null) return (true);

				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(item.url);
				}
				return (true);
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return (true);
			case 16:
			{
				// Pause (16) and stop (17) act only when the service's playlist is this one and
				// the row is its current track.
				if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) return (true);

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return (true);
			}
			case 17:
			{
				if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) return (true);

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return (true);
			}
			// Rewind (18): when the row is the current track of this list in the service, the
			// service seeks to 0 and the saved cache progress is reset. For any other row only the
			// saved progress is reset, which needs the cache service. Rows are redrawn only if
			// something changed.
			case 18:
			{
				if (audioService == null || playlist == null) return (true);
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUrl(position), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUrl(position), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				return (true);
			}
			// The cached copy is deleted through the bound service or, when unbound, through a
			// DELETE intent.
			case 19:
			{
				if (playlist == null) return (true);
				final AudioItem deleteItem = playlist.getItem(position);
				if (deleteItem == null) return (true);
				if (audioCacheService == null)
				{
					final Intent deleteIntent =
						new Intent
						(
							"com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
					deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", deleteItem.url);
					startService(deleteIntent);
				}
				else
				{
					audioCacheService.deleteCached(deleteItem.url);
				}
				return (true);
			}
		}
		return (super.onContextItemSelected(menuItem));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The permission request code is the sound kind (1, 2 or 3), and pendingRequestType holds
		// the row position. Only a granted result applies the sound, but the pending pair is
		// cleared for every request code.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored while the service plays a different playlist, so another
			// list's playback does not change this bar.
			if (!isServicePlaylistCurrent()) return;
			if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant; valueOf throws
				// otherwise.
				final AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
				switch (newState)
				{
					// Preparing shows the new title, switches to the pause button, stops blinking
					// and zeroes progress. Playing refreshes everything through updateControls,
					// and Paused starts the blinker. Stopped zeroes progress and blanks the title
					// unless the placeholder is showing.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (timeBlinker != null) timeBlinker.start();
						break;
					}
					case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar may be null after onStop, and then the position is dropped.
					int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");

				// Empty or missing text falls back to the no_track placeholder.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				// While the player is stopped, a new title must not show as playing.
				else if ((audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null && !statusText.equals(getString(R.string.no_track))))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				String error = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	// Carries the service's current track over into a newly loaded playlist and hands it to the service.
	private void syncWithServicePlaylist(Playlist pl)
	{
		if (audioService == null || pl == null) return;
		final Playlist old = audioService.getPlaylist();
		// The current index is carried over when the service already has a list that differs from
		// the new one but has the same identity. It keeps the old index if that still points at
		// the service's current item; otherwise it uses the item's index in the new list, matched
		// by item and then by URL. For example, a track at index 4 of the old list that sits at
		// index 2 of the new one ends at 2. An index of -1, or one outside the new list, leaves
		// the cursor alone.
		if (old != null)
		{
			Playlist.prepare();
			if (!old.isEqualTo(playlist))
			{
				// A list with a different identity is not handed over: the method returns before
				// setPlaylist.
				if (!old.isSamePlaylist(pl)) return;
				int index = old.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						index = pl.indexOf(track);
						if (index == -1)
						{
							index = pl.indexOfUrl(track.url);
						}
					}
					else
					{
						index = -1;
					}
				}
				if (pl.isValidIndex(index)) pl.setCurrentIndex(index);
			}
			// The service's player state is copied into the new list whenever the service had a
			// list.
			pl.playerState = audioService.getState();
		}
		audioService.setPlaylist(pl);
		audioService.startIndex = 0;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// recover is evaluated before playlist is replaced. It is true when the service
				// has no list, or one with the identity of the activity's old list.
				final boolean recover = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The current modes are read first and written into the incoming list, so loading
				// keeps the current shuffle and repeat.
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist pl = Audio621880_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is saved straight back through the manager.
					savePlaylist();

					if (recover && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (timeBlinker != null) timeBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the list is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load but without the save, since expandPlaylist already asks
				// the manager to save after expanding. The spinner is hidden whether or not a list
				// arrived.
				final boolean recover = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist pl = Audio621880_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (recover && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshIcon();
			}
			else if ("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING gets
				// a reaction: the spinner is hidden.
				String statusText = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshIcon();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reads listIndex from the activity-private preferences, 0 when absent, and scrolls to that
	 * row.
	 */
	private void restoreListPosition()
	{
		// Restore list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, meaning no row is fully visible, becomes
			// 0. The playlist's player state name and current index are stored alongside, and
			// commit writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);
					final Playlist pl = playlist;
					if (pl != null)
					{
						final AudioService.PlayerState state = pl.playerState;
						edit.putString("playerState", state.name());
						final int position = pl.getCurrentIndex();
						edit.putInt("currentTrack", position);
					}
					edit.commit();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the
	 * position is valid, that the item is not a live stream, and that ringtones have telephony,
	 * with a toast for each failure. Only then does SetRingtoneService receive the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(final int position, final int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Ringtones are refused on devices without telephony, matching the menu in
					// onCreateItemContextMenu.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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

	private String getSoundTypeName(int type)
	{
		String result;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				// Only the three RingtoneManager types used in this class are accepted; any other
				// type throws.
				throw (new IllegalArgumentException("Invalid type: " + type));
		}
		return (result);
	}

	private void loadPlaylistIfStale(long threshold)
	{
		// Asks the manager to load the saved JSON list, passing threshold as the maximum age in
		// milliseconds; the answer arrives at PlaylistManagerReceiver.
		final Intent intent = new Intent(
			"com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.action.LOAD",
			null,
			this,
			com.mivorio.dev731714.app805204.Audio621880_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621880_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);
		startService(intent);
	}

	private void resetTimeBlink()
	{
		// The label is made visible again because a stopped blink can leave it hidden; with no
		// cached label nothing is stopped.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showRefreshIcon()
	{
		// Expanding the refresh item's action view shows progress. If the item does not exist yet,
		// progressPending asks onCreateOptionsMenu to do this later.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			// Start the progress once the menu item exists
			progressPending = true;
		}
	}

	private void hideRefreshIcon()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending flag is cleared even without a menu item, so a later menu build does not
		// start the spinner.
		progressPending = false;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button constant.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// First step for a sound request without write-settings access. The pending pair is stored
		// so onActivityResult can resume. OK opens the system screen for this package, while
		// Cancel, the back key or any other button clears the pair.
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		// Alert dialog button listener
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_AUDIO);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
				}
			}
		};
		showPermissionDialog
		(
			getString(R.string.write_settings_permission_request),
			listener,
			// Handle dialog cancellation
			new DialogInterface.OnCancelListener() { 
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				};
			}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not consulted; instead canWriteSettings is checked again. If access
		// was granted, the storage permission step continues with the stored request; otherwise
		// the pending pair is dropped.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_FOR_AUDIO:
				// If write setting permission was not granted, drop the pending request.
				if (!canWriteSettings())
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				else
				{
					if (pendingRequestCode != -1 && pendingRequestType != -1)
					{
						requestStorageAndApply(pendingRequestCode, pendingRequestType);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestStorageAndApply(final int requestCode, final int position)
	{
		// Second step: stores the pending pair, then checks the storage permission. If it is
		// missing, a rationale dialog comes first when the system asks for one. The permission
		// request uses the sound kind as its request code so onRequestPermissionsResult can map
		// back to it. If the permission is already granted, the sound is applied at once and the
		// pair cleared.
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = position;
		// Check if storage access permission has been granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Alert dialog button listener
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
								.requestPermissions
								(
									Audio621880.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode
								);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
						}
					}
				};
				showPermissionDialog
				(
					getString(R.string.file_save_permission_request),
					listener,
					// Handle dialog cancellation
					new DialogInterface.OnCancelListener() { 
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
						};
					}
				);
			}
			else
			{
				// Request file write permission
				ActivityCompat.requestPermissions
				(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();
		// The stored name must match a ShuffleMode constant; SEQUENTIAL is used when nothing is
		// stored.
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holds the modes, separate from the activity-private preferences
		// used for the list position.
		return(getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE));
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The persisted preference comes first; the playlist, the service and SEQUENTIAL serve as
		// fallbacks only when it yields null.
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (result);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same order as getShuffleMode: preference, then playlist, then service, then OFF.
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return (result);
	}

	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastText)
	{
		// Applies the mode to the service and the activity list, updates the indicator, persists
		// the mode's name and shows the optional toast; null or empty toast text stays silent.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastText)
	{
		// Turning shuffle on reshuffles the activity list. The service's list gets the mode too,
		// and is reshuffled only when it is not already in the same order as the activity list.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			final Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				svcPlaylist.shuffleMode = newMode;
				if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
				{
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", newMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused and its text replaced, instead of a new one per call.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private void updatePlayPauseButtons(final boolean playing)
	{
		// Exactly one of play and pause is visible; pause shows only while the service is playing
		// this list.
		final boolean showPause = playing && isServicePlaylistCurrent();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			final Resources resources = getResources();
			// Active shuffle uses the primary colour and keeps the current drawable; sequential
			// and any other mode reset the drawable and use the secondary colour.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE:
				{
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
				{
					indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			final Resources resources = getResources();
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK:
				{
					indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				// ALL_TRACKS uses the plain repeat icon. The second setColorFilter replaces the
				// first, so the primary colour is what shows. ONE_TRACK is the only mode with the
				// repeat-one icon.
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
				{
					indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private String buildNowPlayingText(AudioItem audio)
	{
		// Builds the share line: the title, then in parentheses whichever of artist, album and
		// year are non-empty, then the URL after a space. For example, title "Song", artist "Ann",
		// year "1999" and no album give "Song (Ann, 1999)" followed by the URL. Without a title
		// the URL alone is used, and with neither the line is empty; the result is wrapped in the
		// listening_to string either way.
		String firstLine = "";
		if (audio != null)
		{
			String title = audio.title;
			if (title != null && title.length() > 0)
			{
				final String artist = audio.artist;
				final String album = audio.album;
				final String year = audio.year;
				final boolean haveArtist = artist != null ? artist.length() > 0 : false;
				final boolean haveAlbum = album != null ? album.length() > 0 : false;
				final boolean haveYear = year != null ? year.length() > 0 : false;
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum) title += ", " + album;
						if (haveYear) title += ", " + year;
					}
					else
					{
						if (haveAlbum)
						{
							title += album;
							if (haveYear) title += ", " + year;
						}
						else
						{
							if (haveYear) title += year;
						}
					}
					title += ")";
				}
				firstLine = audio.hasUrl() ? (title.length() > 0 ? title + " " : title) + audio.url : title; 
			}
			else
			{
				if (audio.url != null && audio.url.length() > 0)
					firstLine = audio.url;
			}
		}
		return (getString(R.string.listening_to, firstLine));
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev731714.app805204.Audio621880.PlaylistManager.action.SAVE",
			null,
			this,
			com.mivorio.dev731714.app805204.Audio621880_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621880_playlist.json");
		// The list becomes the manager's current playlist before the SAVE intent starts, since
		// that intent carries only the file name.
		com.mivorio.dev731714.app805204.Audio621880_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isCachedFileAvailable(String path)
	{
		// True only with a bound cache service, a non-empty path, and an existing file at the path
		// the service resolves.
		return (audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs in the background to bring cache records in line with files and playback. The activity
	 * field must be set before execute, and the playlist and service references are read once at
	 * the start. For each row with a cache record, a cached flag is cleared when caching is off or
	 * the file is gone. A DOWNLOADED record without the flag gains it if the file exists, or drops
	 * to NONE otherwise. The result tells whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio621880	activity;
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean updated = false;
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					// Check if there's a current AudioItem
					final boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, rows are compared against an empty item
					// instead of the service's track.
					final AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = currentPlaylist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled()) break;
						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null) continue;
						final String url = item.url;
						final boolean isCurrent = item.matches(currentItem);
						if (activity.audioCacheService.containsItem(url))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// With a service, QUEUED rows are downloaded when auto-download is on
							// and the item is downloadable and not live. PLAYING or STREAMING
							// records that are not the current track of this list become STOPPED.
							if (canDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent))
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track's record becomes STREAMING or PLAYING while the
						// service plays, or PAUSED while it is paused.
						if (isPlaying && isCurrent)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (audioService.isPaused())
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run, and playback states are left as
					// they are.
					final int count = currentPlaylist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled()) break;
						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null) continue;
						final String url = item.url;
						if (activity.audioCacheService.containsItem(url))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			return (updated);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean updated = ((Boolean)result).booleanValue();
			// Rows are redrawn only when the task finished without being cancelled and changed
			// something.
			if (!isCancelled() && updated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
}
