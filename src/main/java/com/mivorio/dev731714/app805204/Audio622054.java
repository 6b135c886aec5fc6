/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for download state, and keeps the seek bar,
 * time labels, title and play/pause buttons in step with the service. A playlist that cannot be
 * expanded is built at once from resource arrays. Otherwise Audio622054_PlaylistManager loads,
 * expands and saves it, and its results come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers every receiver, and onStop undoes all of it, so the
 * service fields can be null outside that window. Shuffle and repeat modes are stored in shared
 * preferences and copied to both the screen's playlist and the service's.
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

public class Audio622054 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen is
	 * reachable under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean defaultEnabled = true;
	
	/**
	 * Each receiver is registered with broadcastManager in onStart and unregistered and set to
	 * null in onStop. A null field means "not registered", so onStart registers each one only once
	 * per start.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background colour from the last toolbar swatch whose background was not -1; it also paints
	 * the music controls.
	 */
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	/**
	 * cacheBound and cacheService are set in cacheServiceConnection and cleared on unbind or
	 * disconnect. cacheTask is the latest reconciliation run, and onStop cancels it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheStateTask cacheTask;
	
	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text for the track-info dialog. showTrackInfoDialog fills these fields, onSaveInstanceState
	 * saves them and onCreate restores them, so the dialog survives recreation. onPrepareDialog
	 * hides any section whose string is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being fetched for progress dialog 3. pendingTask is
	 * the running fetch. Both are cleared when the result dialog opens, the progress dialog is
	 * cancelled, or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares this URL with a stream URL; a match makes onPrepareDialog skip the
	 * metadata fetch and show empty metadata. Because the field is volatile, a read sees the
	 * latest write from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means nothing is pending. pendingPermissionIndex holds the sound kind (1 ringtone, 2
	 * notification, 3 alarm) and pendingRequestType holds the playlist position. Both survive a
	 * permission prompt and are reset once it resolves.
	 */
	private int pendingPermissionIndex = -1;
	private int pendingRequestType = -1;
	/**
	 * True when the track resources need expanding through the manager service; it is restored
	 * from saved state so recreation does not recompute it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It is consumed by
	 * whichever runs first with both playlist and service present: the service connection or
	 * refreshPlaylistView.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem is captured in onCreateOptionsMenu. refreshAnimating means the spinner
	 * should be running (or is owed once the item exists). needRefreshAction decides whether the
	 * refresh item is kept in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; OK or cancel resets it, and it is saved across
	 * recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ActivityIndex.getTitle to build the fallback share text.
	 */
	int logoResId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyToolbarTheme replaces both. accentColor tints the transport controls and active
	 * indicators, and iconTint tints inactive shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;
	private AudioService audioService;
	/**
	 * bindRequested stops onStart and playTrackAt from issuing a second bind while one is in
	 * flight. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate the context-menu entries and their handlers; all start true. infoEnabled decides
	 * whether the toolbar share item stays.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean infoEnabled = true;
	/**
	 * Flipped on every blink tick; it holds the visibility the next tick will apply.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * A track position from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * reset to -1 once a service connection or refreshPlaylistView has considered it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a title may be overwritten or blanked.
	 */
	private String statusText;
	
	/**
	 * Ties this screen to the playback service. On connect it reconciles playlists, resolves any
	 * pending auto-play and refreshes the controls.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override public void onServiceConnected(ComponentName className, IBinder service){
			// The binder carries a reference to the service instance; serviceRef.get() recovers
			// it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekAndTime();
			// If the service is already paused on this playlist, the time label blinks.
			if(audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused){
				if(progressBlinker != null){
					progressBlinker.start();
				}
			}
			// If the service holds no tracks, it takes this screen's playlist. If it holds the
			// same playlist, the screen adopts the service's instance so both share one current
			// index and player state, and the adapter is repointed at it.
			if(playlist != null && audioService != null){
				Playlist p = audioService.getPlaylist();
				if(p == null || p.size() == 0){
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}else if(playlist.isSamePlaylist(p)){
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null){
						adapter.setPlaylist(p);
					}
				}
				// Auto-play runs only if the service is preparing, or paused on a different list.
				// Example: autoPlayTrack 3 with the service paused on another playlist calls
				// playTrackAt(3); paused on this playlist, nothing plays. In both cases the
				// request is cleared.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isPreparing() || (audioService.isPaused() && !sameList);
				if(autoPlayTrack >= 0){
					if(mayAutoPlay){
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}else if(autoPlayOnStart){
					if(mayAutoPlay){
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			// Takes the modes from getShuffleMode and getRepeatMode, which prefer the saved
			// preferences over the playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		// Only the flag changes; audioService keeps its last reference until onDestroy clears it.
		@Override public void onServiceDisconnected(ComponentName name){
			serviceBound = false;
		}
	};
	
	/**
	 * Ties this screen to the cache service. On connect it calls switchFile and then mergeFile
	 * with the two cache file names, in that order, and starts a CacheStateTask to reconcile cache
	 * entries with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection(){
		@Override public void onServiceConnected(ComponentName className, IBinder service){
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeFile("Audio622054_cache.dat");
			// The task reads activity fields directly, so activity must be set before execute.
			cacheTask = new CacheStateTask();
			cacheTask.activity = Audio622054.this;
			cacheTask.execute();
		}
		
		@Override public void onServiceDisconnected(ComponentName name){
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Toggles the visibility of the current-time label on each tick. The blink marks the
	 * paused state.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable(){
		// Each tick shows the label if blinkVisible is set, otherwise hides it, then flips the
		// flag, so successive ticks alternate.
		@Override public void run(){
			if(currentTimeView != null){
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second while it plays. It reposts itself only while
	 * isPlaying is true, so a pause or stop ends the loop; updateSeekAndTime starts it again.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override public void run(){
			if(audioService == null){
				return;
			}
			if(seekBar == null){
				return;
			}
			// A position of -1 is shown as 0:00 instead of being formatted.
			int currentTime = audioService.getPosition();
			if(currentTime != -1){
				seekBar.setProgress(currentTime);
				setCurrentTimeText(TimeFormatter.format(currentTime));
			}else{
				seekBar.setProgress(currentTime);
				setCurrentTimeText("0:00");
			}
			
			if(audioService.isPlaying()){
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Static bridge: code holding only the activity can open the track-info dialog with fetched
	 * stream metadata.
	 */
	static void showStreamMetadata(Audio622054 audio, AudioItem item, TrackMetadata info){
		audio.showTrackInfoDialog(item, info);
	}

	/**
	 * Sets the track at position anId as the sound of the given kind once WRITE_EXTERNAL_STORAGE
	 * is granted. Without the grant, it stores the pair and requests permission, using the kind
	 * (1, 2 or 3) as the request code so onRequestPermissionsResult can finish the job.
	 */
	private void applyOrRequestSetting(int type, int anId){
		pendingPermissionIndex = type;
		pendingRequestType = anId;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			// When a rationale is due, a confirm dialog comes first. Only OK triggers the system
			// request; Cancel or backing out clears the pending pair.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which){
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio622054.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionIndex
								);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionIndex = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override public void onCancel(DialogInterface dialog){
						pendingPermissionIndex = -1;
						pendingRequestType = -1;
					}
				});
			}else{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}else{
			// Kinds outside 1 to 3 do nothing, but the pending pair is still cleared.
			switch(type){
				case 1:
					setRingtoneFromTrack(anId, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setRingtoneFromTrack(anId, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setRingtoneFromTrack(anId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionIndex = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. onCreate passes 0 when a track-info dialog is being restored and 86400000 (24
	 * hours) otherwise. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long maxAge){
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.LOAD", null, this, Audio622054_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622054_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the pending fetch, then on the UI thread removes progress dialog 3, fills the dialog
	 * text and opens dialog 2. Artist, album and year are always blanked, so onPrepareDialog hides
	 * those sections for this path.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata info){
		pendingTask = null;
		pendingItem = null;
		if(handler != null){
			handler.post(new Runnable(){
				@Override public void run(){
					removeDialog(3);
					// Metadata is used only if it is non-null and not the very instance
					// TrackMetadata.empty() returns (an identity comparison).
					if(info != null && info != TrackMetadata.empty()){
						String nl = System.getProperty("line.separator");
						// The stream's song title follows the item title after a blank line.
						// Example: "Radio" with song "Tune" gives "Radio", an empty line, then
						// "Tune". Without a song title, only "Radio" shows.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
						// Builds the status section from online or offline status, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
						) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(
								R.string.metadata_bitrate,
								info.bitrate
						);
					}else{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the screen playlist and to the service's playlist, shuffling each when
	 * switching to SHUFFLE. It then updates the indicator, stores the mode under PLAYLIST_MODE,
	 * and shows text as a toast when it is non-empty; menu calls pass null, so they show no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String text){
		if(playlist != null){
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if(p != null){
			p.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				// The service's list is reshuffled only when there is no screen playlist, or when
				// hasSameOrder says its order differs from the one just shuffled.
				if(playlist != null ? !p.hasSameOrder(playlist) : true){
					p.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(text != null && text.length() > 0){
			showToast(text);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and tints it with accentColor. SEQUENTIAL and any
	 * other mode restore the plain shuffle drawable tinted with iconTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode){
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(btn != null){
			switch(mode){
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Writes the mode to the service and the screen playlist, updates the indicator, stores it
	 * under REPEAT_MODE and toasts text when non-empty.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String text){
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		if(playlist != null){
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(text != null && text.length() > 0){
			showToast(text);
		}
	}

	/**
	 * OFF uses the plain repeat drawable tinted iconTint. ONE_TRACK switches to the repeat-one
	 * drawable, and ALL_TRACKS uses the plain drawable; both end up tinted with accentColor in
	 * SRC_IN mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode){
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if(v != null){
			switch(mode){
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; null always gives false.
	 */
	private boolean isNewHtml(String html){
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Before API 23 there is no runtime gate on system settings, so writing is always allowed.
	 */
	private boolean canWriteSettings(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}
		return Settings.System.canWrite(this);
	}
	
	/**
	 * Stores the kind and position, then after confirmation opens the system write-settings screen
	 * for this package with request code 50. onActivityResult resumes the flow from there.
	 */
	private void requestWriteSettingsPermission(final int type, final int anId){
		pendingPermissionIndex = type;
		pendingRequestType = anId;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
			@Override public void onClick(DialogInterface dialog, int which){
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
						startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionIndex = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener(){
			@Override public void onCancel(DialogInterface dialog){
				pendingPermissionIndex = -1;
				pendingRequestType = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the service, carrying over the track it is currently on
	private void syncServicePlaylist(Playlist newPlaylist){
		// If the service's playlist is not the very playlist this screen holds, the current track
		// is carried over only when it is the same playlist as the new one; otherwise the method
		// returns and the service keeps its list. When isEqualTo is true, or the service has no
		// playlist, the new list is handed over without an index transfer.
		if(audioService != null && newPlaylist != null){
			Playlist current = audioService.getPlaylist();
			if(current != null){
				Playlist.prepare();
				if(!current.isEqualTo(playlist)){
					if(!current.isSamePlaylist(newPlaylist)){
						return;
					}
					// The service's own index is kept if its entry is the item now playing.
					// Otherwise the new list is searched for that item, then for its URL. Example:
					// the playing item is not at the service's index 4 but sits at position 6 in
					// the new list, so index becomes 6. If no match is found, the index is -1 and
					// the new list's current index is left unchanged.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())){
						AudioItem item = audioService.getCurrentItem();
						if(item != null){
							index = newPlaylist.indexOf(item);
							if(index == -1){
								index = newPlaylist.indexOfUrl(item.url);
							}
						}else{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)){
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state so the list rows can show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so each new message replaces the text of the one on screen instead of
	 * queuing another toast.
	 */
	private void showToast(String msg){
		if(msg != null && msg.length() > 0){
			if(toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null){
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(
				message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and only when the
	 * service is on this screen's playlist. The views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing){
		boolean showPause = playing && isServicePlaylistCurrent();
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			if(showPause){
				playButton.setVisibility(View.GONE);
			}else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			if(showPause){
				pauseButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text){
		// The view is looked up once and cached; a layout without it makes the call a no-op.
		if(currentTimeView == null){
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null){
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text){
		if(totalTimeView == null){
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null){
			totalTimeView.setText(text);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
	 * item is not a live stream, and, for a ringtone, the device has telephony. Each failure shows
	 * a long toast. On success it starts SetRingtoneService with the item, the playlist folder and
	 * the kind; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtoneFromTrack(int position, final int ringtoneType){
		if(!isExternalStorageMounted()){
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		
		AudioItem item = null;
		if(playlist != null){
			if(playlist.isValidIndex(position)){
				item = playlist.getItem(position);
			}
			if(item != null){
				if(item.type.isLiveStream()){
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG
					).show();
				}else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}else{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}else{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the screen playlist's index and hands the whole playlist to the service. It sends the
	 * play action with the index as TRACK_INDEX, then binds with the same intent if not yet bound,
	 * or else refreshes the controls at once. If the adapter has no item at that index, or the
	 * service is unbound, only the screen playlist's index changes.
	 */
	private void playTrackAt(final int anIndex){
		if(playlist != null){
			playlist.setCurrentIndex(anIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(anIndex) : null;
		if(item != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", anIndex);
			startService(intent);
			// Clearing titleView makes the next updateSeekAndTime rewrite the title from the
			// service's now-playing text.
			titleView = null;
			if(!serviceBound){
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}else{
				updateSeekAndTime();
			}
		}
	}

	/**
	 * Stores, as the manager's loaded playlist, one built from an expander that carries only name,
	 * modes and id (no tracks are added here). It then starts the manager's EXPAND action with the
	 * four track resource arrays and asks it to save the result to the JSON file. The refresh
	 * spinner starts, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622054_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio622054/playlist_78";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio622054_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio622054_track_files
		);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio622054_track_titles
		);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio622054_track_descriptions
		);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio622054_track_types
		);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
				"Audio622054_playlist.json"
		);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(intent);
		showRefreshAction();
	}

	private void refreshPlaylistView(){
		if(recyclerView == null){
			return;
		}
		// The first call creates the adapter; later calls swap in the current playlist, keeping
		// the adapter instance.
		if(recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622054));
		}else{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row saved by saveListPosition, or to the top if none is saved.
		restoreListPosition();
		if(playlist != null && audioService != null){
			// Uses the same auto-play rule as the service connection: play if the service is
			// preparing, or paused on a different list. Either way the request is consumed, so it
			// fires at most once.
			if(autoPlayTrack >= 0){
				Playlist p = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(p);
				if(audioService.isPreparing()){
					playTrackAt(autoPlayTrack);
				}else if(audioService.isPaused()){
					if(!sameList){
						playTrackAt(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}else if(autoPlayOnStart){
				Playlist p = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(p);
				if(audioService.isPreparing()){
					playTrackAt(0);
				}else if(audioService.isPaused()){
					if(!sameList){
						playTrackAt(0);
					}
				}
				autoPlayOnStart = false;
			}
		}
		// A playlist that arrives after the cache service connected is synced here.
		if(cacheService != null){
			// A new task is started on each call; the previous one is not cancelled here.
			cacheTask = new CacheStateTask();
			cacheTask.activity = Audio622054.this;
			cacheTask.execute();
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName(){
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Preferences shared under one fixed name for shuffle and repeat modes. saveListPosition
	 * instead uses getPreferences, which is specific to this activity.
	 */
	private SharedPreferences getPrefs(){
		return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of preference: the saved preference, then the screen playlist, then the service, then
	 * SEQUENTIAL. A missing key already yields SEQUENTIAL, so the later fallbacks are reached only
	 * if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if(mode == null){
			if(playlist != null){
				mode = playlist.shuffleMode;
			}else if(audioService != null){
				mode = audioService.getShuffleMode();
			}else{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode(){
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if(mode == null){
			if(playlist != null){
				mode = playlist.repeatMode;
			}else if(audioService != null){
				mode = audioService.getRepeatMode();
			}else{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 * getSavedRepeatMode follows the same pattern with OFF as its default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode(){
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()
		)) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode(){
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()
		)) : null;
	}

	/**
	 * Stored as "listIndex"; it defaults to 0, the top of the list.
	 */
	private void restoreListPosition(){
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null){
			int position = prefs.getInt("listIndex", 0);
			if(layoutManager != null){
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * player state and current track index when a playlist exists. onPause calls this, and so does
	 * the refresh action before it expands.
	 */
	private void saveListPosition(){
		if(layoutManager != null){
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1){
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null){
					editor.putInt("listIndex", position);
					if(playlist != null){
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and playlist both exist and the service is playing from the same
	 * playlist as this screen; most UI updates and service commands key on this.
	 */
	private boolean isServicePlaylistCurrent(){
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override protected void setContentView(){
		setContentView(R.layout.audio_main);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony(){
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted(){
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a kind
	 * and position are pending, the flow resumes in applyOrRequestSetting, which may still need to
	 * ask for storage permission. Otherwise the pending pair is dropped.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == 50){
			if(canWriteSettings()){
				if(pendingPermissionIndex != -1 && pendingRequestType != -1){
					applyOrRequestSetting(pendingPermissionIndex, pendingRequestType);
				}
			}else{
				pendingPermissionIndex = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if(!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)){
				"com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread. It returns
	 * whether any entry changed, and if so onPostExecute redraws the list. It reads
	 * activity.playlist, audioService and cacheService directly, so activity must be assigned
	 * before execute.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio622054 activity;

		/**
		 * With no playlist or no cache service, nothing is checked and the result is false.
		 */
		@Override protected final Object doInBackground(Object[] params){
			boolean updateUi = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if(playlist == null || activity.cacheService == null){
				if(playlist != null){
					AudioCacheService cs = activity.cacheService;
				}
			}else{
				// If playback caching is disabled, every file-existence check below counts as
				// missing, so all cached flags are cleared.
				boolean playbackEnabled = CacheSettings.isCacheEnabled(),
						dlEnabled = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null){
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, each item is matched against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for(int i = 0; i < size && !isCancelled(); ++i){
						AudioItem item = playlist.getItem(i);
						if(item == null){
							continue;
						}
						String url = item.url;
						// Only items the cache service already tracks are checked; others are
						// skipped.
						boolean isCurrent = item.matches(currentItem);
						if(activity.cacheService.containsItem(url)){
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// A cached entry whose file cannot be found loses its cached flag.
							if(cacheItem.cached){
								boolean exists = playbackEnabled && activity.cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(
										cacheItem.fileName)).exists();
								if(!exists){
									activity.cacheService.setItemFlag(url, false);
									updateUi = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
								// A DOWNLOADED entry becomes cached if its file exists, or resets
								// to NONE if it does not; either way the list is redrawn.
								boolean exists = playbackEnabled && activity.cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(
										cacheItem.fileName)).exists();
								if(exists){
									activity.cacheService.setItemFlag(url, true);
								}else{
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updateUi = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, a QUEUED entry for a downloadable, non-live
							// item is started.
							if(dlEnabled && state == CacheItem.CacheState.QUEUED){
								if(item.isDownloadable() && !item.type.isLiveStream()){
									activity.cacheService.download(item.url);
								}
							}else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING){
								// A PLAYING or STREAMING mark stays only on the item the service
								// is actually playing from this list; all others become STOPPED.
								if(!playingThis || !isCurrent){
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}
						}
						// The service's current item on this list takes the state that mirrors the
						// player: STREAMING or PLAYING while playing, PAUSED while paused. In any
						// other player state the item is left unchanged.
						if(playingThis && isCurrent){
							AudioCacheService cs;
							CacheItem.CacheState newState;
							if(audioService.isPlaying()){
								if(audioService.isStreaming()){
									cs = activity.cacheService;
									newState = CacheItem.CacheState.STREAMING;
								}else{
									cs = activity.cacheService;
									newState = CacheItem.CacheState.PLAYING;
								}
							}else if(audioService.isPaused()){
								cs = activity.cacheService;
								newState = CacheItem.CacheState.PAUSED;
							}else{
								continue;
							}
							cs.setItemState(url, newState);
							updateUi = true;
						}
					}
				}else{
					// Without a bound playback service, only the file checks run; queue and
					// playback states are left alone.
					int size = playlist.size();
					for(int i = 0; i < size && !isCancelled(); ++i){
						AudioItem item = playlist.getItem(i);
						if(item == null){
							continue;
						}
						String url = item.url;
						if(activity.cacheService.containsItem(url)){
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if(cacheItem.cached){
								boolean exists = playbackEnabled && activity.cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(
										cacheItem.fileName)).exists();
								if(!exists){
									activity.cacheService.setItemFlag(url, false);
									updateUi = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
								boolean exists = playbackEnabled && activity.cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(
										cacheItem.fileName)).exists();
								if(exists){
									activity.cacheService.setItemFlag(url, true);
								}else{
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updateUi = true;
							}
						}
					}
				}
			}
			return updateUi;
		}

		@Override protected final void onCancelled(){
			
		}

		/**
		 * Runs on the UI thread. A cancelled task never redraws, so a task cancelled in onStop
		 * leaves the list as it is.
		 */
		@Override protected final void onPostExecute(Object result){
			Boolean updateUi = (Boolean)result;
			if(!isCancelled()){
				if(updateUi && activity.recyclerView != null){
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent){
		}
	}

	/**
	 * Request codes 1 to 3 are the sound kinds used in applyOrRequestSetting. On a grant, the
	 * track at pendingRequestType is set as that sound; a denial or empty result does nothing. Any
	 * other code goes to super.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch(requestCode){
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtoneFromTrack(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared whatever the result, including for codes this screen does
		// not own.
		pendingPermissionIndex = -1;
		pendingRequestType = -1;
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the screen's,
	 * takes the saved modes, is synced into the service and redrawn. A missing saved playlist
	 * triggers expansion. An ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Worked out before the playlist is replaced, so it tells whether the service had
				// no playlist or the same one as the old screen list. Only then is the service
				// repointed at the new list below.
				boolean playerUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the result through a static slot, not through the intent.
				Playlist p = Audio622054_PlaylistManager.getLoadedPlaylist();
				if(p != null){
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded playlist is saved back at once.
					savePlaylist();
					if(playerUsesPlaylist){
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekAndTime();
					// Starts the blinking when the service is paused on this playlist, as after a
					// service connection.
					if(audioService != null && isServicePlaylistCurrent()){
						if(audioService.getState() == AudioService.PlayerState.Paused){
							if(progressBlinker != null){
								progressBlinker.start();
							}
						}
					}
				}
				return;
			}
			// No saved playlist could be loaded, so it is built by expansion from the resources.
			if("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				expandPlaylist();
				return;
			}
			if("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				boolean playerUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio622054_PlaylistManager.getLoadedPlaylist();
				if(p != null){
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(playerUsesPlaylist){
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only the ERROR broadcast passes this test, and only its ERROR_EXPANDING status acts;
			// other statuses are ignored. PlaylistStatus.valueOf throws if the status is not a
			// constant name.
			if(!"com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.ERROR".equals(action)){
				final String stat = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
				if(stat != null){
					PlaylistStatus status = PlaylistStatus.valueOf(stat);
					switch(status){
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

	// Starts the progress indicator now, or remembers to once the refresh item exists
	private void showRefreshAction(){
		// refreshAnimating ends up true only when the menu item does not exist yet.
		// onCreateOptionsMenu checks it and calls back here once the item is found.
		boolean needProgress;
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}else{
			needProgress = true;
		}
		refreshAnimating = needProgress;
	}

	/**
	 * Collapsing an item that is not expanded is harmless; the pending flag is always cleared.
	 */
	private void hideRefreshAction(){
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Refreshes the seek bar, times, title and buttons. When this screen's playlist is not the one
	 * playing, everything resets to an idle "0:00" state with the time label shown steadily.
	 */
	private void updateSeekAndTime(){
		// Looked up anew each time, since onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null){
			// The idle state also stops the blinking and redraws the list, so rows drop their
			// playing marks.
			if(audioService == null || !isServicePlaylistCurrent()){
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}else{
				seekBar.setEnabled(true);
				if(audioService.hasTrack()){
					int totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);
					// The title is rewritten from the service only if the view was reset, nothing
					// has been shown yet, or it still says no_track; an error message or a blanked
					// title stays.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 resets the bar and label to zero.
					int currentTime = audioService.getPosition();
					if(currentTime != -1){
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}else{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					totalTime = audioService.getDuration();
					if(totalTime != -1){
						setTotalTimeText(TimeFormatter.format(totalTime));
					}else{
						setTotalTimeText("0:00");
					}
					
					// Starts the one-second progress polling; progressUpdater keeps reposting
					// while the service plays.
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}else{
					seekBar.setProgress(0);
				}
				
				// Only user drags act. Seeking happens only if the service still plays this
				// playlist at drag time, but the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
						if(fromUser && audioService != null){
							if(isServicePlaylistCurrent()){
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override public void onStartTrackingTouch(SeekBar seekBar){}
					
					@Override public void onStopTrackingTouch(SeekBar seekBar){}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager reads the list to save from its static slot, so setLoadedPlaylist must run
	 * before the service starts.
	 */
	private void savePlaylist(){
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.SAVE", null, this, Audio622054_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622054_playlist.json");
		Audio622054_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stopping the blinker mid-cycle could leave the label hidden, so it is forced visible.
	 * Nothing happens before the label has been looked up.
	 */
	private void stopBlinking(){
		if(progressBlinker != null && currentTimeView != null){
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the three RingtoneManager kinds used by this screen are valid; any other type throws.
	 */
	private String getRingtoneTypeName(int type){
		int resId;
		switch(type){
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The check is delegated to the shared parentChecker with the "material" key.
	 */
	@Override protected boolean isParentReachable(){
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Returning to an expandable playlist refreshes it. If the manager's last status was EXPANDED,
	 * the list is expanded again; if it was SAVED, the saved file is reloaded with a 24-hour
	 * maximum age. Other statuses do nothing.
	 */
	@Override protected void onRestart(){
		super.onRestart();
		if(playlistExpandable){
			AdManager.refresh();
			PlaylistStatus status = Audio622054_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(status == PlaylistStatus.SAVED){
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override protected boolean isToolbarEnabled(){
		return true;
	}

	@Override protected void onUserLeaveHint(){
		
	}

	@Override protected boolean isDetailActivity(){
		return false;
	}

	/**
	 * Negative positions are ignored; any other position starts playback of that track.
	 */
	@Override public final void onItemClick(int position){
		if(position < 0){
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio622054_activity_title);
		
		// Inflates the music controls into the stub, and hides the stub if inflation produced no
		// view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null){
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if(v == null){
				stub.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.next);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showingDlg = false;
		// Restores the dialog text, the refresh flags and the title. A saved pendingItem means a
		// fetch was in progress, so it counts as a dialog showing.
		if(savedInstanceState != null){
			showingDlg = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingDlg;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null){
				showingDlg = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null){
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null){
			if(savedInstanceState == null){
				// Read only on a fresh create, so recreation never replays the launch request.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager is busy, no new load starts; its broadcast will deliver the result.
		// Expandability is computed only on a fresh create (it is otherwise restored), and the
		// spinner shows if an expansion is running.
		if(Audio622054_PlaylistManager.isLoadingOrExpanding(this)){
			if(savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio622054_track_types,
						R.array.Audio622054_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if(Audio622054_PlaylistManager.isExpanding(this)){
				showRefreshAction();
			}
		}else{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio622054_track_types,
					R.array.Audio622054_track_files
			);
			// A list that cannot be expanded is built synchronously from the four resource arrays
			// and shown at once, with no manager round trip.
			if(!playlistExpandable){
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio622054/playlist_78";
				expander = expander.fromResources(
						this,
						R.array.Audio622054_track_files,
						R.array.Audio622054_track_titles,
						R.array.Audio622054_track_descriptions,
						R.array.Audio622054_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}else{
				// Reloads with zero maximum age while a track-info dialog is being restored,
				// otherwise with 24 hours.
				needRefreshAction = true;
				loadPlaylistIfStale(!showingTrackInfo && !showingDlg ? 86400000L : 0L);
			}
		}
		
		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null){
			displayRotation = display.getRotation();
		}
		// -1 means no swatch accent yet, so the colours come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item depends on infoEnabled, not shareEnabled, which only gates the
		// context-menu share.
		if(infoEnabled){
			MenuItem item = menu.findItem(R.id.share);
			if(item != null){
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null){
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a spinner owed from before the
		// menu existed starts now.
		if(needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating){
				showRefreshAction();
			}
		}else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current modes, each time the menu is about to
	 * show.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		MenuItem item;
		if(parent != null){
			submenu = parent.getSubMenu();
			if(submenu != null){
				// SEQUENTIAL checks the "off" entry, and every other mode checks "on".
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null){
					item.setChecked(true);
				}
			}
		}
		parent = menu.findItem(R.id.repeat_mode);
		if(parent != null){
			submenu = parent.getSubMenu();
			if(submenu != null){
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode){
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
						
					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if(item != null){
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
	 * and registers the four receivers.
	 */
	@Override
	public void onStart(){
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		Intent intent;
		if(!serviceBound && !bindRequested){
			bindRequested = true;
			intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound){
			bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		if(serviceReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null){
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		
		if(cacheReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		if(ringtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null){
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if(playlistReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null){
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Shows the idle state until the service connects and calls this again.
		updateSeekAndTime();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * stops the cache task, unbinds both services, unregisters every receiver and stops the
	 * blinking.
	 */
	@Override
	public void onStop(){
		super.onStop();
		if(playlistExpandable){
			if(!Audio622054_PlaylistManager.isSavingOrExpanding(this)){
				savePlaylist();
			}
		}
		if(cacheTask != null){
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Clearing bindRequested lets the next onStart bind again.
		if(serviceBound){
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound){
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if(serviceReceiver != null){
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if(cacheReceiver != null){
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if(ringtoneReceiver != null){
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null){
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		// The cached views are cleared, so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy(){
		if(pendingTask != null){
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands the screen playlist to the service and starts its current track (index 0 with no
	 * playlist). Prev and next act on the service only when it plays this playlist. Otherwise they
	 * move the screen playlist's cursor and redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View view){
		if(view == null){
			return;
		}
		final int id = view.getId();
		if(id == R.id.play){
			if(audioService != null){
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}else if(id == R.id.pause){
			if(audioService != null){
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}else if(id == R.id.stop){
			if(audioService != null){
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}else if(id == R.id.prev){
			if(isServicePlaylistCurrent()){
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}else if(playlist != null){
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else if(id == R.id.next){
			if(isServicePlaylistCurrent()){
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}else if(playlist != null){
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else if(id == R.id.indicator_shuffle){
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
			// each.
			Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL){
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}else{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}else if(id == R.id.indicator_repeat){
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			Playlist.RepeatMode mode = getRepeatMode();
			switch(mode){
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = true;
		final int id = item.getItemId();
		switch(id){
			case R.id.stop:
				if(audioService != null){
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
				
			// Shuffle entries leave handled false, so super.onOptionsItemSelected also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			// Repeat entries need a playlist; without one they pass to super.
			case R.id.repeat_mode_off:
				if(playlist != null){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}else{
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_all:
				if(playlist != null){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}else{
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}else{
					handled = false;
				}
				break;
				
			// Saves the scroll position first so refreshPlaylistView can restore it after
			// expansion.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.share:{
				String shareText = "";
				// While the service has a track, the text combines the now-playing title (unless
				// it is no_track) and the track URL. Without one, the label of the screen
				// playlist's current item is used, and the activity title is the last fallback.
				if(audioService != null && audioService.hasTrack()){
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))){
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasUrl()){
						if(shareText.length() > 0){
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}else if(playlist != null && playlist.getCurrentIndex() != -1){
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				if(shareText.length() == 0){
					shareText = getString(R.string.listening_to, ActivityIndex.getTitle(this, logoResId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
				
			default:
				handled = false;
		}
		// Anything not handled here, or deliberately passed on, goes to super.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int accent){
		// A bg of -1 leaves the background untouched; the accent is always applied.
		if(bg != -1){
			toolbarColor = bg;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null){
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accent);
	}

	/**
	 * An accent of -1 takes the primary colour of the toolbar theme, if the theme attribute
	 * resolves. iconTint starts equal to the accent and is replaced by the theme's secondary
	 * colour when a theme exists. The transport controls, title and times get the accent, and the
	 * shuffle and repeat indicators get iconTint.
	 */
	private void applyToolbarTheme(int accent){
		int prim;
		if(accent == -1){
			prim = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(prim != 0){
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, prim));
			}
		}else{
			accentColor = accent;
		}
		iconTint = accentColor;
		prim = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(prim != 0){
			iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, prim), accentColor);
		}
		ImageView v = (ImageView)findViewById(R.id.play);
		if(v != null){
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if(v != null){
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null){
			tv.setTextColor(accentColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null){
			tv.setTextColor(accentColor);
		}
		v = (ImageView)findViewById(R.id.prev);
		if(v != null){
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if(v != null){
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if(v != null){
			v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if(v != null){
			v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null){
			tv.setTextColor(accentColor);
		}
	}

	/**
	 * For these entries the item id is the playlist position and the group picks the action. Any
	 * group not listed goes to super, as does an id of -1.
	 */
	@Override public boolean onContextItemSelected(MenuItem item){
		final int id = item.getItemId();
		if(id != -1){
			final int groupId = item.getGroupId();
			switch(groupId){
				// Track info opens progress dialog 3, and onPrepareDialog starts the fetch for
				// pendingItem.
				case 6:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null){
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
					
				// Groups 1 to 3 set the sound kind of the same number. The write-settings grant is
				// checked first, then storage permission inside applyOrRequestSetting.
				case 1:
					if(ringtoneEnabled){
						if(canWriteSettings()){
							applyOrRequestSetting(1, id);
						}else{
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
					
				case 2:
					if(notificationEnabled){
						if(canWriteSettings()){
							applyOrRequestSetting(2, id);
						}else{
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
					
				case 3:
					if(alarmEnabled){
						if(canWriteSettings()){
							applyOrRequestSetting(3, id);
						}else{
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
					
				case 4:
					if(shareEnabled){
						Intent intent = null;
						if(playlist != null){
							AudioItem audioItem = playlist.getItem(id);
							if(audioItem != null){
								String label = buildTrackLabel(audioItem);
								if(label.length() == 0){
									label = getString(R.string.listening_to, ActivityIndex.getTitle(this, logoResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);
							}else{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null){
							startActivity(intent);
						}
					}
					break;
					
				// Pause (16) and stop (17) act only when the chosen row is the service's current
				// track on this playlist.
				case 16:
					if(audioService != null && playlist != null && playlist.isSamePlaylist(
							audioService.getPlaylist()) && playlist.isCurrentIndex(id)){
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case 17:
					if(audioService != null && playlist != null && playlist.isSamePlaylist(
							audioService.getPlaylist()) && playlist.isCurrentIndex(id)){
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				// Both groups play the chosen track.
				case 14:
				case 15:
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				// Resets saved progress to zero. For the service's current track on this list it
				// also seeks to the start; for other tracks it needs the cache service. The list
				// is redrawn only when something changed.
				case 18:
					if(audioService != null && playlist != null){
						boolean forceUpdate = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)){
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null){
								cacheService.setProgress2(playlist.getUrl(id), 0);
							}
							forceUpdate = true;
						}else if(cacheService != null){
							cacheService.setProgress2(playlist.getUrl(id), 0);
							forceUpdate = true;
						}
						if(forceUpdate){
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null){
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				// Downloads a downloadable, non-live track and plays it when done. The play intent
				// carries the position, the playlist id, the manager's action prefix, the title
				// and a second PendingIntent that reloads the saved playlist.
				case 11:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null){
							if(audioItem.isDownloadable()){
								if(!audioItem.type.isLiveStream()){
									Intent intent = null;
									// Each PendingIntent gets a fresh IdGenerator request code;
									// intents that differ only in extras would otherwise match and
									// share one PendingIntent.
									int requestCode = IdGenerator.next();
									Playlist p = playlist;
									String title = audioItem.title;
									intent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", id);
									intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
									if(p != null){
										intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", p.id);
									}
									intent.putExtra(
											"com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
											Audio622054_PlaylistManager.getActionPrefix()
									);
									if(title != null && title.length() > 0){
										intent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
									}
									Intent pIntent = Audio622054_PlaylistManager.createLoadIntent(this, "Audio622054_playlist.json");
									intent.putExtra(
											"com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(
													this,
													IdGenerator.next(),
													pIntent,
													0
											)
									);
									PendingIntent pi = PendingIntent.getService(
											this,
											requestCode,
											intent,
											0
									);
									if(pi != null){
										// With the cache service bound, it is called directly;
										// otherwise its DOWNLOAD action is started with autoplay
										// on and the play intent attached.
										if(cacheService != null){
											cacheService.downloadAudio(audioItem.url, false, true, pi);
										}else{
											intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
											intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
											intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pi);
											startService(intent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									}else{
										Toast.makeText(
												this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG
										).show();
									}
								}
							}
						}
					}
					break;
					
				// Download only, with autoplay off, through the bound cache service or its
				// DOWNLOAD action.
				case 12:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null){
							if(audioItem.isDownloadable()){
								if(!audioItem.type.isLiveStream()){
									Intent intent = null;
									if(cacheService != null){
										cacheService.download(audioItem.url);
									}else{
										intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
										intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
									}
									if(intent != null){
										startService(intent);
									}
								}
							}
						}
					}
					break;
					
				// Deletes the cached file through the bound service, or through its DELETE action
				// when unbound.
				case 19:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null){
							Intent intent = null;
							if(cacheService != null){
								cacheService.deleteCached(audioItem.url);
							}else{
								intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
							}
							if(intent != null){
								startService(intent);
							}
						}
					}
					break;
					
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if(playlist != null && cacheService != null){
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null){
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Each entry's id is the row position, so onContextItemSelected can look up the item. The
	 * track-info entry appears only when the row has an item, and the ringtone entry only on
	 * devices with telephony.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position){
		if(playlist == null || !playlist.isValidIndex(position)){
			return;
		}
		AudioItem item = playlist.getItem(position);
		if(item != null){
			String title = item.title;
			menu.setHeaderTitle(title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}else{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if(ringtoneEnabled && hasTelephony()){
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if(notificationEnabled){
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if(alarmEnabled){
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if(shareEnabled){
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds "title (album, artist, year) url", leaving out empty parts and the URL when the item
	 * has none. Example: title "T", artist "B", year "Y", no album gives "T (B, Y)" plus the URL.
	 * With no title, the label is the URL alone.
	 */
	private String buildTrackLabel(AudioItem item){
		String label = "";
		if(item != null){
			String title = item.title;
			if(title != null && title.length() > 0){
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear){
					title += " (";
					if(hasAlbum){
						title += album;
						if(hasArtist){
							title += ", " + artist;
						}
						if(hasYear){
							title += ", " + year;
						}
					}else if(hasArtist){
						title += artist;
						if(hasYear){
							title += ", " + year;
						}
					}else if(hasYear){
						title += year;
					}
					title += ")";
				}
				label = title;
				if(item.hasUrl()){
					if(label.length() > 0){
						label += " ";
					}
					label += item.url;
				}
			}else{
				title = item.url;
				if(title != null && title.length() > 0){
					label = item.url;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the label is empty.
		return getString(R.string.listening_to, label);
	}

	@Override protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio622054_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor(){
		return false;
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the "getting track info" progress spinner.
	 * Other ids go to super.
	 */
	@Override protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		ProgressDialog pd;
		switch(id){
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				android.support.v7.app.AlertDialog dlg = builder.setTitle(R.string.track_info_dialog_title).setView(
						trackInfoView
				).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					// OK and cancel both clear the flag, so a recreated screen does not reopen the
					// dialog.
					@Override public void onClick(DialogInterface dialog, int which){
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override public void onCancel(DialogInterface dialog){
						showingTrackInfo = false;
					}
				}).create();
				dialog = dlg;
				break;
				
			case 3:
				pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog; nothing happens if no fetch
				// is running.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override public void onCancel(DialogInterface dialog){
						if(pendingTask != null){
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
		}
		return dialog;
	}

	/**
	 * The dialog's scroll position is captured only while it is showing; otherwise the last value
	 * is kept. Everything onCreate restores is written here.
	 */
	@Override public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(pendingItem != null){
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null){
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null){
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The list position is saved on every pause, so it survives leaving the screen.
	 */
	@Override
	public void onPause(){
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onRestoreInstanceState(Bundle state){
		super.onRestoreInstanceState(state);
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		switch(id){
			case 2:
				// Fills each section from the track-info fields. An empty field hides its heading,
				// line and text together, and the title falls back to track_has_no_title.
				if(showingTrackInfo && trackInfoView != null){
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv != null){
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(
								R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null){
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(tv != null){
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null){
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(tv != null){
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null){
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(tv != null){
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null){
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(tv != null){
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null){
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null){
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null){
								// Posted so the scroll happens after the new text is laid out;
								// restoring earlier would clamp to the old height.
								scrollView.post(new Runnable(){
									@Override public void run(){
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(line != null){
							line.setVisibility(View.GONE);
						}
						if(tv != null){
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			// Starts the info fetch for pendingItem. A live stream with a new URL gets a
			// MetadataFetchTask, and a live stream whose URL matches lastBadHtml goes straight to
			// the dialog with empty metadata. An asset file gets an AssetInfoTask, and any other
			// track a StreamInfoTask.
			case 3:
				final AudioItem item = pendingItem;
				if(item != null){
					if(item.type.isLiveStream()){
						if(isNewHtml(item.url)){
							pendingItem = item;
							Audio622054Closure16 listener = new Audio622054Closure16(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.url});
						}else{
							showTrackInfoDialog(item, TrackMetadata.empty());
						}
					}else{
						pendingItem = item;
						Audio622054Closure17 listener = new Audio622054Closure17(this, item);
						if(item.isAsset()){
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try{
								String path = item.url;
								// Assets are opened under the playlist folder when there is one.
								// Example: folder "music" and URL "a.mp3" give "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder)){
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}catch(IOException e){
								// If the asset cannot be opened, the pending fetch is cleared and
								// a follow-up is posted to the UI thread.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if(handler != null){
									handler.post(new Audio622054Closure18(this, item));
								}
							}
						}else{
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.url});
						}
					}
				}else{
					// Without a pending item, a follow-up is posted to the UI thread instead.
					if(handler != null){
						handler.post(new Audio622054Closure19(this));
					}
				}
		}
	}

	/**
	 * Applies the playback service's broadcasts to the controls. Broadcasts are ignored unless the
	 * service is on this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();
			if(!isServicePlaylistCurrent()){
				return;
			}
			if("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)){
				// The player type extra is read but not used.
				final String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch(playerState){
					// Preparing shows the pause button, stops the blink and resets the progress,
					// before any duration is known.
					case Preparing:
						if(audioService != null){
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					case Playing:
						updateSeekAndTime();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Paused starts the blinking time label that marks the paused state.
					case Paused:
						updatePlayPauseButtons(false);
						if(progressBlinker != null){
							progressBlinker.start();
						}
						break;
						
					// Stopped resets the bar and time and blanks the title, unless the title
					// already shows no_track.
					case Stopped:
						if(seekBar == null){
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))){
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Each position update moves the bar and the time label, but only once the bar has
			// been looked up.
			if("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)){
				if(seekBar != null){
					int pos = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				return;
			}
			// Empty text becomes no_track. While the service is stopped, any real title is
			// blanked, unless the title already shows no_track.
			if("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0){
					text = getString(R.string.no_track);
				}else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped){
					if(statusText != null && !statusText.equals(getString(R.string.no_track))){
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}
			if("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)){
				return;
			}
			// Errors replace the track title; a null message leaves the title as it is.
			if("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)){
				final String error = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if(error != null){
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and later comparisons
	 * still see the latest title.
	 */
	private void setTrackTitle(String text){
		statusText = text;
		if(titleView == null){
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null){
			titleView.setText(text);
		}
	}
}
