/*
 * Runs a track-list screen that plays audio through a bound AudioService, mirrors that service's
 * state in a control bar, and reconciles the list with an AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks the Audio621913_PlaylistManager
 * service to load or expand it. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list and hands it to the player. onStart binds
 * both services and registers four local receivers, and onStop unbinds and unregisters them in the
 * same pairs. Most player commands go out as startService intents to AudioService, and state,
 * position and title updates return through AudioServiceReceiver. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto the local and the service playlist; per-item context
 * actions cover ringtone setting behind a permission chain, sharing, a track-info dialog fed by
 * background metadata tasks, and cache downloads.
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
 * Serves as the click listener for the control-bar buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back with a playlist index.
 */
public class Audio621913 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	private static boolean defaultEnabled = true;
	/**
	 * Resource id handed to ActivityIndex.getTitle to build fallback share text when a track
	 * yields no now-playing text; -1 is passed through as is.
	 */
	int listeningToFallbackResId = -1;

	private boolean alarmEnabled = true;
	/**
	 * Context-menu group id (1, 2 or 3) that waits on a permission dialog or on the system
	 * write-settings screen; -1 means nothing is pending, and every completion or cancel path sets
	 * it back to -1.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index that goes with pendingPermissionRequest across the asynchronous permission
	 * steps; -1 when nothing is pending.
	 */
	private int pendingPermissionItem = -1;
	/**
	 * Color for play/pause, the time labels, the title and the active shuffle or repeat indicator;
	 * the starting value is replaced by applyToolbarColors during onCreate.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Color for inactive shuffle and repeat indicators, derived from accentColor and the toolbar
	 * theme in applyToolbarColors.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Set in onServiceConnected from the binder's serviceRef and set to null in onDestroy, so
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Latest cache reconciliation task, started when the cache service connects or the list is
	 * refreshed, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created with the activity, so it posts to the main thread; metadata callbacks use it to run
	 * dialog changes there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitle, saved in the instance state so the title survives
	 * recreation.
	 */
	private String statusText;
	/**
	 * True only on a fresh launch that did not come from a notification; consumed by the first
	 * refreshList or service connection that sees a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; reset to -1 once acted
	 * on, whether or not playback actually started.
	 */
	private int autoPlayTrack = -1;
	private int toolbarSwatchColor;
	/**
	 * The trackInfo fields hold the text the track-info dialog displays. showTrackInfo fills them,
	 * and onCreate restores them so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private Toast defaultToast = null;
	/**
	 * A URL equal to this value skips the live-stream metadata fetch (see isNewHtml). It is saved
	 * in the instance state, and volatile makes a write from any thread visible to the main thread
	 * that reads it.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean instanceRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Replaced in onStart with the value stored by PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Builds "title (album, artist, year) url" and wraps it in the listening_to string. Missing
	 * parts are skipped together with their comma: for example title "Song", no album, artist
	 * "Bob", year "1999" and no URL gives "Song (Bob, 1999)". Without a title only the URL is
	 * used, with no brackets. A null item gives an empty argument, and the formatted resource is
	 * still returned.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket is opened only when at least one of album, artist and year is
				// non-empty, so a bare title never gets "()".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	/**
	 * Static entry point that forwards to the private showTrackInfo of the given activity.
	 */
	static void showStreamMetadata(Audio621913 activity, AudioItem item, TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	/**
	 * Clears the running task and the pending item on the calling thread right away, then posts
	 * the UI work to the main thread. That work closes the progress dialog, rebuilds the dialog
	 * text from the item and the metadata, and opens the track-info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingContextItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(METADATA_FETCHING_DIALOG);
					trackInfoTitle = "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					trackInfoDescription = "";
					// TrackMetadata.empty() is compared by reference as a sentinel for "no
					// metadata", which takes the same path as null and shows only the item's
					// title.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line
						// and the song title, for example "Station" + eol + eol + "Artist - Song";
						// an empty song title leaves just the item title.
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? (item.title + eol + eol + metadata.getSongTitle()) : item.title;
						// A non-zero status reads as online. The block lists the current and
						// unique listeners, the peak, the maximum and the bitrate, one per line.
						trackInfoShoutcast = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners, metadata.currentListeners,
									metadata.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoDescription = item.description;
					// A freshly fetched description starts at the top rather than at a scroll
					// position kept from an earlier track.
					trackInfoScrollY = 0;
					// Must be set before showDialog, because onPrepareDialog fills the views only
					// while this flag is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}
	/**
	 * In SHUFFLE the drawable stays as it is and only the accent filter is applied. SEQUENTIAL and
	 * any other value reset the shuffle icon with the tint color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicatorShuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicatorShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Applies the mode to the local playlist and the service playlist, updates the indicator,
	 * stores the mode and optionally shows a toast. Choosing SEQUENTIAL only changes the field and
	 * leaves the current order in place.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled when there is no local playlist, or when its
				// order differs from the local one; a list whose order already matches the freshly
				// shuffled local list is left untouched.
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored as the enum name, which readShuffleModePref turns back with valueOf.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so a getShuffleModeOrDefault call right after sees
				// the new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both in
	 * accentColor; OFF and any other value use the plain icon in tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null) {
			switch (repeatMode) {
				case OFF:
					indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					// The next setColorFilter replaces this filter, so ALL_TRACKS ends up tinted
					// with accentColor.
					indicatorRepeatButton.setColorFilter(primaryColor);
					indicatorRepeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Pushes the mode to the service through its setter and to the local playlist field, then
	 * updates the indicator, stores the enum name and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Both buttons share one click listener that tells them apart by the which argument. The
	 * cancel listener covers back presses and outside touches, where no button is clicked.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Context-menu group ids. Each menu entry's group is its action and its item id is the
	 * playlist index, and onContextItemSelected switches on the group. Values 1 to 3 also serve as
	 * permission request codes.
	 */
	private static final int CONTEXT_MENU_RINGTONE_1 = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_1 = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_1 = 3;
	private static final int CONTEXT_MENU_SHARE_1 = 4;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO_1 = 6;
	private static final int CONTEXT_MENU_INSTANT_PLAY_1 = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_1 = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_1 = 13;
	private static final int CONTEXT_MENU_PLAY_ACTIVITY_1 = 14;
	private static final int CONTEXT_MENU_PLAY_1 = 15;
	private static final int CONTEXT_MENU_PAUSE_1 = 16;
	private static final int CONTEXT_MENU_STOP_1 = 17;
	private static final int CONTEXT_MENU_RESTART_1 = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE_1 = 19;
	/**
	 * Dialog ids for showDialog and onCreateDialog; they form a separate number space from the
	 * context-menu groups, although 2 appears in both.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int METADATA_FETCHING_DIALOG = 3;
	/**
	 * True while the track-info dialog is meant to be visible; the OK button and cancel set it
	 * false, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Flags that decide which entries onCreateItemContextMenu adds.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls whether onCreateOptionsMenu keeps the share item or removes it.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that a spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean refreshSpinning;
	/**
	 * The list shown by the adapter. It is replaced by the service's own instance when both are
	 * the same playlist, and by the manager's list when a load or expand finishes.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Item whose metadata is being fetched; it is saved as a Parcelable so the fetch can restart
	 * after recreation.
	 */
	AudioItem pendingContextItem;
	/**
	 * Background fetch feeding the track-info dialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Toggled on each blinkTimer tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Evaluates to "audio_event".
	 */
	private static final String getEventName() {
		return "Audio"
				.toLowerCase() + "_event";
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621913_activity_title);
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
	/**
	 * Maps a RingtoneManager type to its label. Any value other than the three handled types
	 * throws IllegalArgumentException, so callers pass only those constants.
	 */
	private String getSetTypeLabel(int setType) {
		String setTypeLabel;
		switch (setType) {
		case RingtoneManager.TYPE_RINGTONE:
			setTypeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			setTypeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			setTypeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + setType);
		}
		return setTypeLabel;
	}

	/**
	 * Second step of setting a sound, after write-settings access. The request is stored first,
	 * because the permission answer arrives later in onRequestPermissionsResult using requestCode
	 * as the request code. Without WRITE_EXTERNAL_STORAGE the method asks (after a rationale
	 * dialog if the platform wants one) and returns. With it, the matching setRingtone call runs
	 * at once and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio621913.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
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
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		// A code outside the three sound groups does nothing here, but the pending fields are
		// still cleared below.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE_1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND_1:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND_1:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for the ringtone type, telephony. Each failure shows its own long toast. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the type, and its outcome
	 * comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int itemIndex, int setType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				// An out-of-range index, including -1, yields null and the "could not get selected
				// item" toast rather than an exception.
				AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", setType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * First step of setting a sound when the app may not change system settings. After the
	 * dialog's OK the system write-settings screen opens, and onActivityResult picks the flow up
	 * again with the stored request and index. Negative or cancel clears both.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the settings screen for this package; the result returns
								// through onActivityResult with WRITE_SETTINGS_REQUEST.
								intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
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
	 * Before Android M the permission is granted at install time, so this always reports true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}
	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
	 * manager counts as present. The result hides the ringtone entry and blocks the ringtone type
	 * in setRingtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Only MEDIA_MOUNTED passes; read-only media, for example, reports a different state and
	 * fails.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * Creates one Toast lazily and reuses it, so rapid toggles update its text instead of queuing
	 * separate toasts.
	 */
	private Toast defaultToast() {
		if (defaultToast == null) {
			defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		return defaultToast;
	}
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			Toast toast = defaultToast();
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * Present only while the menu keeps a refresh item; null otherwise, which makes show and hide
	 * fall back to the refreshSpinning flag.
	 */
	private MenuItem refreshMenuItem;
	// Without a refresh item yet, the spinner is started once the options menu is created.
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	/**
	 * Passes the playlist through the static setCurrentPlaylist slot rather than inside the
	 * intent; the intent carries only the SAVE action and the JSON file name.
	 */
	private void savePlaylistState() {
		Intent managerIntent = new Intent("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.action.SAVE", null, 
				this, Audio621913_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621913_playlist.json");
		Audio621913_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}
	/**
	 * Builds an empty playlist carrying the stored modes and id, puts it in the manager's static
	 * slot, and sends the resource ids of the file, title, description and type arrays.
	 * SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio621913_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio621913/playlist_40";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		// The class name is also the id given to the resource-built playlist in onCreate, so both
		// ways of building the list produce the same id.
		expander.playlistId = getClass().getName();
		Audio621913_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621913_track_files);
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621913_track_titles);
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621913_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621913_track_types);
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621913_playlist.json");
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshSpinner();
	}
	/**
	 * Asks the manager to read the saved JSON list, passing maxAgeMillisecs as the age limit. The
	 * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent managerIntent = new Intent("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.action.LOAD", null,
				this, Audio621913_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621913_playlist.json");
		managerIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(managerIntent);
	}
	/**
	 * Whether the resource arrays describe a list that must be built by the manager service rather
	 * than directly; restored from the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Adds entries only for a valid index. The header uses the item's title when there is one, and
	 * the track-info entry appears only in that case. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			final AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_SHOW_TRACK_INFO_1, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE_1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_1, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND_1, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE_1, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * The item id carries the playlist index; -1 marks an entry not built with an index, which
	 * goes to the superclass. Unknown groups go there too, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int selectedIndex = menuItem.getItemId();
		if (selectedIndex != -1) {
			AudioItem selectedItem;
			Intent intent;
			String nowPlayingText;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			// The three sound groups share a chain: write-settings access first, then the storage
			// permission through setRingtoneWithPermission.
			case CONTEXT_MENU_RINGTONE_1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_RINGTONE_1, selectedIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_RINGTONE_1, selectedIndex);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND_1:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND_1, selectedIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND_1, selectedIndex);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND_1:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND_1, selectedIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_ALARM_SOUND_1, selectedIndex);
					}
				}
				break;
			// Shares the selected track's text as plain text. When the formatted text is empty,
			// the activity title named by listeningToFallbackResId is used instead.
			case CONTEXT_MENU_SHARE_1:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null) {
							nowPlayingText = getNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// fetch. The order matters, because onPrepareDialog reads pendingContextItem.
			case CONTEXT_MENU_SHOW_TRACK_INFO_1:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						pendingContextItem = selectedItem;
						showDialog(METADATA_FETCHING_DIALOG);
					}
				}
				break;
			// Both play groups start the track through playTrackAt, which also refreshes or binds
			// the player.
			case CONTEXT_MENU_PLAY_ACTIVITY_1:
			case CONTEXT_MENU_PLAY_1:
				playTrackAt(selectedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Live streams and non-downloadable items are skipped. A bound cache service is called
			// directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
			case CONTEXT_MENU_DOWNLOAD_1:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null && selectedItem.isDownloadable()) {
						if (!selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.url);
							} else {
								intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
								intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Needs a bound cache service; without one nothing happens.
			case CONTEXT_MENU_CANCEL_DOWNLOAD_1:
				if (playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			// Downloads the track and plays it afterwards. A PendingIntent to AudioService's PLAY
			// action carries the index, the playlist id, the manager prefix, the title and a
			// nested PendingIntent that reloads the saved playlist, so playback can be set up even
			// if this activity is gone. The cache service fires it after downloading.
			case CONTEXT_MENU_INSTANT_PLAY_1:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null && selectedItem.isDownloadable()) {
						if (!selectedItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator
							// because Android treats PendingIntents that differ only in extras as
							// the same one; reusing a code would return an earlier intent.
							int cancelShowCode = IdGenerator.next();
							Playlist list = playlist;
							String title = selectedItem.title;
							Intent showActivityIntent = new Intent(
									"com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
							showActivityIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", selectedIndex);
							showActivityIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
							if (list != null) {
								showActivityIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", list.id);
							}
							showActivityIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621913_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								showActivityIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio621913_PlaylistManager.createLoadIntent(this, "Audio621913_playlist.json");
							showActivityIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
									IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent activityPendingIntent = PendingIntent.getService(this, cancelShowCode, showActivityIntent, 0);
							if (activityPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(selectedItem.url, false, true, activityPendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
									intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", activityPendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Pause and stop act only when the selected row is the current track of the playlist
			// the service is playing; the intent then goes through startService like the buttons
			// do.
			case CONTEXT_MENU_PAUSE_1:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP_1:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// On the service's current track this seeks to 0 and also clears the saved progress
			// when the cache is bound; on any other track it clears the saved progress only. The
			// adapter redraws only when something changed.
			case CONTEXT_MENU_RESTART_1:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUrl(selectedIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUrl(selectedIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly through a bound cache service, or through a DELETE
			// intent when it is not bound.
			case CONTEXT_MENU_DELETE_CACHE_1:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
							startService(intent);
						} else {
							audioCacheService.deleteCached(selectedItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}
	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Each tick flips the current-time label's visibility, which makes it blink while playback is
	 * paused. It is started on the Paused state, and stopTimeBlink stops it and leaves the label
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});
	/**
	 * True between onServiceConnected and onStop, or until the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private PlaylistLoader cacheBinding;
	/**
	 * When the player connects, the UI is refreshed first and the blink starts if the player is
	 * paused on this playlist. Then the playlists are reconciled: an empty service list receives
	 * the local one, and a service list with the same playlist replaces the local instance so both
	 * share one object. Finally any pending autoplay is resolved.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// If the player is paused, start the blink timer
			if (audioService != null && isServicePlaylistCurrent()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty or missing service list receives ours, with autoplay off so handing it
				// over does not start playback.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					boolean mine = playlist.isSamePlaylist(serviceList);
					if (mine) {
						// From here on the activity and the service share one Playlist, so index
						// and state changes made by either side show up in both.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// Playback may start only while the service is preparing, or while it is paused on
				// a different playlist; for example, a service paused on this same list stays
				// paused.
				boolean mayPlay = audioService.isPreparing() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrackAt(autoPlayTrack);
					}
					// The request is used up even when mayPlay is false, so a later reconnect does
					// not start the track unexpectedly.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			// The indicators come from the stored preferences, which take precedence over the
			// playlist's own modes.
			updateShuffleIndicator(getShuffleModeOrDefault());
			updateRepeatIndicator(getRepeatModeOrDefault());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connection the cache switches to the shared audio_cache.dat, merges in this screen's own
	 * data file, and then starts a reconciliation pass against the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio621913_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio621913.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Keys for onSaveInstanceState and onCreate; renaming one loses that value after recreation.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Polls the player position and reposts itself every 1000 ms on the seek bar while the player
	 * is playing. The chain ends once playback stops or the seekBar field becomes null, which
	 * onStop ensures. A position of -1 shows "0:00", and the seek bar clamps the -1 to its
	 * minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
        public void run() {
    		if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
    		}
        }
    };
	/**
	 * Order matters: the control layout must be inflated before the buttons are looked up, and the
	 * recycler must exist before refreshList is reached. Saved state is restored before the
	 * playlist source is chosen because the restored flags change how old a cached list may be.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio621913_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups by R.id.music_controls still
			// find the controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			View root = musicControlsStub.inflate();
			// Hides the stub when inflation returns no view, so nothing is left showing where the
			// controls would be.
			if (root == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
        ImageButton previous = (ImageButton) findViewById(R.id.prev);
		if (previous != null) {
			previous.setOnClickListener(this);
		}
        ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// Assumes the layout contains R.id.recycler; later code uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		boolean gettingMetadata;
        if (savedInstanceState != null) {
			// A restored track-info dialog or a restored pending item forces a fresh playlist load
			// further down.
			gettingMetadata = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = gettingMetadata;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingContextItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingContextItem != null) {
				gettingMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			gettingMetadata = false;
		}
		boolean autoplayRestored = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra counts only on a fresh launch. A launch marked
			// fromNotification turns off the automatic start of track 0.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoplayRestored = intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayOnStart = savedInstanceState == null && !autoplayRestored;
        // While the manager is already loading, no new request is sent; its broadcast will deliver
        // the list. The expandable flags are computed only on a fresh start because otherwise they
        // came back from the instance state.
        if (Audio621913_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio621913_track_types, R.array.Audio621913_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio621913_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
        } else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio621913_track_types, R.array.Audio621913_track_files);
			if (playlistExpandable) {
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age of the
				// saved list.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingMetadata) {
					// 0 is passed as the age limit when a track-info dialog or fetch is being
					// restored.
					maxAge = 0;
				}
				needRefreshAction = true;
				loadPlaylist(maxAge);
			} else {
				// A list that is not expandable is built synchronously from the resource arrays
				// without the manager service, and is shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio621913/playlist_40";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                               R.array.Audio621913_track_files,
                               R.array.Audio621913_track_titles,
                               R.array.Audio621913_track_descriptions,
                               R.array.Audio621913_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleModeOrDefault();
				resourceExpander.repeatMode = getRepeatModeOrDefault();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
        }
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take its colors from the toolbar theme.
		applyToolbarColors(-1);
	}
	/**
	 * Name of the preferences file holding the shuffle and repeat modes, separate from the
	 * activity's own getPreferences file used for the scroll position.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev731714.app805204.AudioActivity";
	/**
	 * The preference wins. Because readShuffleModePref falls back to SEQUENTIAL whenever a
	 * preferences object exists, the playlist, service and SEQUENTIAL fallbacks below matter only
	 * when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = readShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Same precedence as the shuffle lookup, with OFF as the default both in the preference read
	 * and at the end.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = readRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
	}
	private Playlist.RepeatMode readRepeatModePref() {
		Playlist.RepeatMode RepeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// RepeatMode constant.
			RepeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return RepeatMode;
	}
	private Playlist.ShuffleMode readShuffleModePref() {
		Playlist.ShuffleMode ShuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			ShuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return ShuffleMode;
	}
	/**
	 * Scrolls to the first fully visible row that saveListState stored, or to row 0 when none was
	 * saved.
	 */
	private void restoreListIndex() {
		int firstVisibleItem = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			firstVisibleItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	/**
	 * NO_POSITION, returned when no row is fully visible, is stored as 0. The playlist's player
	 * state and current index are written alongside the scroll position.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Creates the adapter once and afterwards only swaps its playlist. The scroll position is then
	 * restored, and a new cache sync starts if the cache is bound. With a player available, a
	 * pending autoplay runs under the same rule as onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621913));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		// A playlist that arrives after the cache service connected is synced here.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio621913.this;
			cacheSyncTask.execute();
		}
		// Without a playlist or a player the autoplay requests stay pending for the service
		// connection to handle.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !mine)) {
					playTrackAt(autoPlayTrack);
				} 
				autoPlayTrack = -1;
			} else if (!autoPlayOnStart) {
				return;
			} else {
				boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !mine)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}
	/**
	 * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A color other than -1 becomes the accent. With -1 the accent comes from the primary color of
	 * R.attr.toolbar_theme, or stays as it is when the theme attribute resolves to 0. Since opaque
	 * white, 0xFFFFFFFF, is also -1 as an int, passing it takes the theme path.
	 */
	private void applyToolbarColors(int color) {
		if (color != -1) {
			accentColor = color;
		} else {
			int wantedTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (wantedTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, wantedTheme));
			}
		}
		// The tint starts equal to the accent and becomes the theme's secondary color whenever a
		// toolbar theme exists.
		tintColor = accentColor;
		int wantedTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (wantedTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, wantedTheme), accentColor);
		}
		ImageView accented = (ImageView) findViewById(R.id.play);
		if (accented != null) {
			accented.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		accented = (ImageView) findViewById(R.id.pause);
		if (accented != null) {
			accented.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// This local variable shadows the titleView field, so the field's cached view is neither
		// used nor updated here.
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView toolbarButton = (ImageView) findViewById(R.id.prev);
		if (toolbarButton != null) {
			toolbarButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		toolbarButton = (ImageView) findViewById(R.id.next);
		if (toolbarButton != null) {
			toolbarButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		toolbarButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (toolbarButton != null) {
			toolbarButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		toolbarButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (toolbarButton != null) {
			toolbarButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
	}

	/**
	 * A background of -1 leaves the control bar's background alone; the primary color goes
	 * straight to applyToolbarColors, where -1 again means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
		if (bgColor != -1) {
			toolbarSwatchColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	/**
	 * The empty body means nothing from a superclass version of this method runs.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the scroll position and the current track every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		instanceRetained = false;
	}
	/**
	 * Writes an expandable list back unless a save is already running, cancels the cache sync, and
	 * unbinds and unregisters in pairs with onStart. Clearing the cached views means they are
	 * looked up again, and a null seekBar also ends the progressUpdater chain.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio621913_PlaylistManager.isSaving(this)) {
			savePlaylistState();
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
		stopTimeBlink();
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	/**
	 * Supplies the layout the superclass installs; the stub and view ids used in onCreate come
	 * from it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Each dialog is built once per id until removeDialog. The track-info view is kept in
	 * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
	 * position.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
        case METADATA_FETCHING_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next showDialog builds a new one and onPrepareDialog starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingContextItem = null;
						removeDialog(METADATA_FETCHING_DIALOG);
					}
				}
			});
			dialog = progressDialog;
			break;
        default:
        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Runs before each display. For the track-info dialog, every field's heading, divider and text
     * appear only when that field is non-empty, and otherwise they are GONE. For the progress
     * dialog it starts the metadata fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case TRACK_INFO_DIALOG:
    		if (showingTrackInfo && trackInfoView != null) {
    			final View view = trackInfoView;
    			TextView trackInfoTitleText = (TextView) view.findViewById(R.id.title_text);
    			if (trackInfoTitleText != null) {
    				// An empty or null title shows the track_has_no_title text instead.
    				trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
    						? trackInfoTitle : getString(R.string.track_has_no_title));
    			}
    			View trackInfoArtistHeading = view.findViewById(R.id.artist_heading);
    			View trackInfoArtistLine = view.findViewById(R.id.artist_line);
    			TextView trackInfoArtistText = (TextView) view.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (trackInfoArtistHeading != null) {
    					trackInfoArtistHeading.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoArtistLine != null) {
    					trackInfoArtistLine.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoArtistText != null) {
    					trackInfoArtistText.setText(trackInfoArtist);
    					trackInfoArtistText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoArtistHeading != null) {
    					trackInfoArtistHeading.setVisibility(View.GONE);
    				}
    				if (trackInfoArtistLine != null) {
    					trackInfoArtistLine.setVisibility(View.GONE);
    				}
    				if (trackInfoArtistText != null) {
    					trackInfoArtistText.setVisibility(View.GONE);
    				}
    			}
    			View trackInfoAlbumHeading = view.findViewById(R.id.album_heading);
    			View trackInfoAlbumLine = view.findViewById(R.id.album_line);
    			TextView trackInfoAlbumText = (TextView) view.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (trackInfoAlbumHeading != null) {
    					trackInfoAlbumHeading.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoAlbumLine != null) {
    					trackInfoAlbumLine.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoAlbumText != null) {
    					trackInfoAlbumText.setText(trackInfoAlbum);
    					trackInfoAlbumText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoAlbumHeading != null) {
    					trackInfoAlbumHeading.setVisibility(View.GONE);
    				}
    				if (trackInfoAlbumLine != null) {
    					trackInfoAlbumLine.setVisibility(View.GONE);
    				}
    				if (trackInfoAlbumText != null) {
    					trackInfoAlbumText.setVisibility(View.GONE);
    				}
    			}
    			View trackInfoYearHeading = view.findViewById(R.id.year_heading);
    			View trackInfoYearLine = view.findViewById(R.id.year_line);
    			TextView trackInfoYearText = (TextView) view.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (trackInfoYearHeading != null) {
    					trackInfoYearHeading.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoYearLine != null) {
    					trackInfoYearLine.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoYearText != null) {
    					trackInfoYearText.setText(trackInfoYear);
    					trackInfoYearText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoYearHeading != null) {
    					trackInfoYearHeading.setVisibility(View.GONE);
    				}
    				if (trackInfoYearLine != null) {
    					trackInfoYearLine.setVisibility(View.GONE);
    				}
    				if (trackInfoYearText != null) {
    					trackInfoYearText.setVisibility(View.GONE);
    				}
    			}
    			View trackInfoShoutcastHeading = view.findViewById(R.id.shoutcast_heading);
    			View trackInfoShoutcastLine = view.findViewById(R.id.shoutcast_line);
    			TextView trackInfoShoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (trackInfoShoutcastHeading != null) {
    					trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoShoutcastLine != null) {
    					trackInfoShoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoShoutcastText != null) {
    					trackInfoShoutcastText.setText(trackInfoShoutcast);
    					trackInfoShoutcastText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoShoutcastHeading != null) {
    					trackInfoShoutcastHeading.setVisibility(View.GONE);
    				}
    				if (trackInfoShoutcastLine != null) {
    					trackInfoShoutcastLine.setVisibility(View.GONE);
    				}
    				if (trackInfoShoutcastText != null) {
    					trackInfoShoutcastText.setVisibility(View.GONE);
    				}
    			}
    			View trackInfoDescriptionHeading = view.findViewById(R.id.description_heading);
    			View trackInfoDescriptionLine = view.findViewById(R.id.description_line);
    			TextView trackInfoDescriptionText = (TextView) view.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (trackInfoDescriptionHeading != null) {
    					trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoDescriptionLine != null) {
    					trackInfoDescriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (trackInfoDescriptionText != null) {
    					trackInfoDescriptionText.setText(trackInfoDescription);
    					trackInfoDescriptionText.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// Posted so the scroll happens after the text is laid out; before
    						// layout the ScrollView has no content height to scroll into.
    						scrollView.post(new Runnable() {
    							@Override
    							public void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
    			} else {
    				if (trackInfoDescriptionHeading != null) {
    					trackInfoDescriptionHeading.setVisibility(View.GONE);
    				}
    				if (trackInfoDescriptionLine != null) {
    					trackInfoDescriptionLine.setVisibility(View.GONE);
    				}
    				if (trackInfoDescriptionText != null) {
    					trackInfoDescriptionText.setVisibility(View.GONE);
    				}
    			}
    		}
    		break;
    	// A live stream whose URL equals lastBadHtml is shown with empty metadata and no fetch.
    	// Other live streams use MetadataFetchTask, bundled assets use AssetInfoTask, and other
    	// remote files use StreamInfoTask, each reporting back through a callback object.
    	case METADATA_FETCHING_DIALOG:
    		final AudioItem item = pendingContextItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
        			if (isNewHtml(item.url)) {
            			pendingContextItem = item;
            			Audio621913Closure16 callback = new Audio621913Closure16(this, item);
    					MetadataFetchTask streamTask = new MetadataFetchTask(callback);
    					metadataTask = streamTask;
    					streamTask.execute(new String[] { item.url });
        			} else {
        				showTrackInfo(item, TrackMetadata.empty());
        			}
    			} else {
        			pendingContextItem = item;
        			Audio621913Closure17 assetCallback = new Audio621913Closure17(this, item);
        			if (item.isAsset()) {
        				AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
        				metadataTask = assetTask;
        				try {
        					String title = item.url;
        					String folder = playlist != null ? playlist.folder : null;
        					// The playlist folder is joined with the item URL: folder "tracks" and
        					// URL "a.mp3" open "tracks/a.mp3", while a null or empty folder opens
        					// "a.mp3".
        					String path = folder != null && !"".equals(folder) ? folder + "/" + title : title;
        					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
        				} catch (IOException e) {
        					e.printStackTrace();
        					metadataTask = null;
        					pendingContextItem = null;
        					if (handler != null) {
        						handler.post(new Audio621913Closure18(this, item));
        					}
        				}
        			} else {
        				StreamInfoTask remoteTask = new StreamInfoTask(assetCallback);
        				metadataTask = remoteTask;
        				remoteTask.execute(new String[] { item.url });
        			}
    			}
    		} else {
    			if (handler != null) {
					handler.post(new Audio621913Closure19(this));
    			}
    		}
    		break;
    	}
    }
    /**
     * A null URL is never treated as new.
     */
    private boolean isNewHtml(String url) {
    	return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The request code is the context-menu group saved by setRingtoneWithPermission. A grant
     * continues with the stored index, a denial does nothing visible, and the pending fields are
     * cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND_1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND_1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
	 */
	static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * The result code is ignored and access is checked again with canWriteSettings. On success the
	 * stored request continues to the storage-permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
						pendingPermissionItem != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gate for UI updates driven by the service: true only when a service is connected and it
	 * plays this screen's playlist.
	 */
	private boolean isServicePlaylistCurrent() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playback is running on this
	 * playlist, and play shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean accurate = playing && isServicePlaylistCurrent(); 
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (accurate) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (accurate) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Ignores all broadcasts while the service plays another playlist. A state change updates the
	 * title, buttons, seek bar and blink, then redraws the list so rows reflect the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlayerState.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// A stop clears the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeDisplay = TimeFormatter.format(seekPosition);
					setCurrentTime(timeDisplay);
				}
			} else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// A non-empty text that arrives while the player is stopped is replaced by ""
					// unless the title currently reads no_track; for example, after a stop the
					// title stays blank instead of showing the last track.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Registered in onStart for cache STATUS_CHANGE broadcasts; its empty body means they change
	 * nothing on screen.
	 */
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
			} else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call because onStop clears it. When the service plays
	 * this list, the bar is enabled and the current, total, title and progress polling are
	 * refreshed from the player; otherwise every control is reset to its empty no_track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylistCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					String timeDisplay;
					// The service text replaces the title only when there is no title view yet, no
					// status, or the status still reads no_track, so an error message or current
					// title is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeDisplay = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeDisplay = "0:00";
					}
					setCurrentTime(timeDisplay);
					duration = audioService.getDuration();
					timeDisplay = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(timeDisplay);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh. Only user touches act: the player
				// seeks only if it plays this playlist, but the time label follows the thumb in
				// every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isServicePlaylistCurrent()) {
								audioService.seekTo(value);
							}
							String timeDisplay = TimeFormatter.format(value);
							setCurrentTime(timeDisplay);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Needs a bound cache service and a non-empty file name. The service turns the name into a
	 * path, which is then checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly. It brings cache
	 * records in line with the files on disk and with the player's current track, and returns true
	 * when any record changed. onPostExecute then redraws the list on the main thread unless the
	 * task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio621913 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				String url;
				CacheItem cacheItem;
				if (audioService != null) {
					boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// current track.
					AudioItem currentItem = mine ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							url = trackItem.url;
							boolean current = trackItem.matches(currentItem);
							if (activity.audioCacheService.containsItem(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record flagged as cached loses the flag when caching is off or
								// its file is gone.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState newState = cacheItem.state;
								// With auto-download on, queued downloadable non-live tracks are
								// started. A PLAYING or STREAMING record that is not the player's
								// current track of this list is marked STOPPED.
								if (downloadEnabled && newState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.url);
									}
								} else if ((newState == CacheItem.CacheState.PLAYING ||
										newState == CacheItem.CacheState.STREAMING) && (!mine || !current)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record is set to STREAMING, PLAYING or PAUSED
							// from the live player, and a stopped player leaves it alone.
							if (mine && current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected player only the file checks are done, and playback
					// states are left as stored.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							url = trackItem.url;
							if (activity.audioCacheService.containsItem(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean present = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!present) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean present = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (present) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService activeFileService = activity.audioCacheService;
			}
			return changed;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boolean on every path, so the cast and unboxing are safe
			// whenever this runs.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binds the player with a START intent and the cache with its own START intent;
	 * BIND_AUTO_CREATE creates a service that is not running. The four local receivers are created
	 * only when null, mirroring onStop, which unregisters them and sets them to null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Sets the controls to the no_track state until onServiceConnected refreshes them again
		// with live data.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any metadata fetch and drops the pending item and the service reference before the
	 * superclass tears down.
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
	 * Loads a content ad into the same container as onCreate once the delayed load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Answered by the shared static helper using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	// Hands the reloaded playlist to the service, keeping its current track and player state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a connected service or a new list, nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service still holds a list equal to the current local one, no index is
				// carried over and only the player state is copied.
				if (!serviceList.isEqualTo(playlist)) {
					// A service list for a different playlist is left in place and the new list is
					// not handed over.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceListIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only if it points at the item being played.
					// Otherwise the playing item is looked up in the new list, first as an item
					// and then by URL; for example, a track at index 4 that moved to index 2 after
					// reloading is found at 2.
					if (serviceListIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(serviceListIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceListIndex = newPlaylist.indexOf(item);
							if (serviceListIndex == -1) {
								serviceListIndex = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							serviceListIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceListIndex)) {
						newPlaylist.setCurrentIndex(serviceListIndex);
					}
				}
				// Copies the player state so rows drawn from the new list show the right playing
				// or paused marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * On load or expand, the manager's list replaces the local one, takes the stored modes and is
	 * handed to the player; NOT_LOADED falls back to expanding. An ERROR with status
	 * ERROR_EXPANDING stops the spinner, and valueOf throws on an unknown status name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before the local playlist is replaced: true when the service
				// has no list or plays the old local one, and false without a service.
				boolean mine = audioService != null
						? audioService.getPlaylist() == null ? true
							: audioService.getPlaylist().isSamePlaylist(playlist) : false;
				Playlist.RepeatMode newRepeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode newShuffleMode = getShuffleModeOrDefault();
				Playlist managerList = Audio621913_PlaylistManager.getCurrentPlaylist();
				if (managerList != null) {
					playlist = managerList;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					// Writes the freshly loaded list back with the current modes applied.
					savePlaylistState();
					if (mine) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isServicePlaylistCurrent() &&
								audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean mine = audioService != null
						? audioService.getPlaylist() == null ? true
							: audioService.getPlaylist().isSamePlaylist(playlist) : false;
				Playlist.RepeatMode newRepeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode newShuffleMode = getShuffleModeOrDefault();
				Playlist managerList = Audio621913_PlaylistManager.getCurrentPlaylist();
				if (managerList != null) {
					playlist = managerList;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					if (mine) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the spinner even when the manager returns no list.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Stores the text even when no view is found, so refreshPlaybackUi and onSaveInstanceState
	 * still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	private void setCurrentTime(String timeDisplay) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeDisplay);
		}
	}
	private void setTotalTime(String timeDisplay) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeDisplay);
		}
	}
	/**
	 * Does nothing if the time view was never looked up.
	 */
	private void stopTimeBlink() {
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
	/**
	 * Moves the local cursor first, so the adapter and the service see the new index. Playback
	 * needs a connected service and an item at that index. If the connection has dropped, the same
	 * play intent is used to bind again; otherwise the UI refreshes at once.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces setTrackTitle to look the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
        }
    }
	/**
	 * The share item is pinned to the action bar with its icon, or removed. The refresh item stays
	 * only when needRefreshAction is set, and a spinner requested before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	/**
	 * Checks the submenu entry that matches the stored modes; any shuffle mode other than
	 * SEQUENTIAL checks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int menuId = getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = shuffleModeSubMenu.findItem(menuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int menuId = repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single 
						: (repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
				MenuItem subItem = repeatModeSubMenu.findItem(menuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * goto_current_track only shows the no_current_track toast. Repeat choices need a playlist,
	 * and the shuffle choices leave handled false, so the superclass also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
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
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.share:
				String nowPlayingText = "";
				// With a loaded track the share text is the service's now-playing text plus the
				// item URL. Otherwise it is built from the local current item, with the same
				// activity-title fallback as the context menu.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so the rebuilt list opens at the same
			// row.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Only expandable lists react here: an EXPANDED status triggers a new expansion, and a SAVED
	 * status reloads with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio621913_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll offset is written only while the dialog is showing; otherwise the key is absent
	 * and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingContextItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingContextItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Play hands over the local list and sends its current index, or 0 without a list. Previous
	 * and next go to the service when it plays this list; otherwise they only move the local
	 * cursor and redraw, without starting playback. The repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
	    if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlaylistCurrent()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                case OFF:
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                	break;
                case ONE_TRACK:
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                	break;
                case ALL_TRACKS:
                	setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                	break;
                default:
                	break;
                }
            }
	    }
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
