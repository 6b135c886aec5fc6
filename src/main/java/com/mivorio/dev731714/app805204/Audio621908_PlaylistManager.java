/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each
 * request records its progress as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. A CANCEL is acted on in
 * onStartCommand and reaches the running loader or expander through volatile fields.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621908_PlaylistManager extends IntentService
{
	/**
	 * Prefix for both incoming action names and outgoing broadcast actions; senders and receivers
	 * must use the exact concatenated strings.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions, without the Audio621908 segment.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621908.PlaylistManager";

  private LocalBroadcastManager broadcastManager;
	/**
	 * Copy of the last status written by setStatus; onDestroy and the PLAYLIST_NOT_LOADED
	 * broadcast read this field, while the static checks read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only the CANCEL branch of onStartCommand sets this, and nothing clears it, so every later
	 * LOAD or EXPAND on the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

  static public String getActionPrefix() { return ACTION_PREFIX; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  /**
   * EXPANDING counts as both saving and loading, so during an expansion this and isLoading both
   * return true.
   */
  static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
  static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
  
	public Audio621908_PlaylistManager()
  {
    super("Audio621908_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
	  super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
		// A save in progress is left alone so that destroying the service does not mark its loader
		// cancelled; pending or running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
	  super.onDestroy();
  }
  
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
  private void putStatus(String key, PlaylistStatus value)
  {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus on another thread right afterwards
				// sees the new value.
				editor.commit();
			}
		}
  }
  
	/**
	 * Returns the playlist only when the load finished without cancellation or failure and within
	 * maxAge, otherwise null; the reason is stored as STALE, NOT_FOUND or ERROR_LOADING, while a
	 * cancelled or failed load leaves the caller's LOADING status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
	  Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		try
		{
			// Taken before the load, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) // cancelled or error
			{
				// With the one-day default of 86,400,000 ms, a file stamped 30 hours earlier has
				// age 108,000,000 and is STALE; a timestamp ahead of now gives a negative age and
				// is also STALE; a maxAge of 0 or less skips the check.
				long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge))
					setStatus(PlaylistStatus.STALE);
				else
				{
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		// Only the exception paths set the local status; the success and STALE paths already
		// stored theirs, so UNKNOWN here means there is nothing more to record.
		if (status != PlaylistStatus.UNKNOWN)
			setStatus(status);
		return result;
	}

	/**
	 * Null or empty input, or an IOException, ends as ERROR_SAVING with an ERROR broadcast that
	 * carries fileName; success ends as SAVED with a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (playlist == null || fileName == null || "".equals(fileName))
			status = PlaylistStatus.ERROR_SAVING;
		else
		{
			// SAVING is stored before the write, so isSaving reports true and onDestroy leaves
			// this loader uncancelled while it saves.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
			}
		}
		if (status != PlaylistStatus.UNKNOWN)
		{
			setStatus(status);
			broadcastError(status, fileName, null);
		}
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * STATUS is always set, but FILENAME and PLAYLIST_ID are added only when non-null, so receivers
   * must expect either to be absent.
   */
  private void broadcastError(PlaylistStatus status, String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
    if (fileName != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
    if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
			  setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent puts
				// 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);	// defaults to 1 day
				if (fileName == null || "".equals(fileName))
			  {
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(PlaylistStatus.ERROR_LOADING, fileName, null);
			  }
				else
				{
					final Playlist result = loadPlaylist(fileName, maxAge);
					// Checked after the load returns, so a cancel that arrives mid-load overrides
					// whatever loadPlaylist produced.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(PlaylistStatus.CANCELLED_LOADING, fileName, null);
					}
					else if (result == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This reads the field rather than a local, so receivers get the reason
						// loadPlaylist stored, such as STALE or NOT_FOUND, or LOADING when the
						// loader was cancelled or failed without an exception.
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver reacting to PLAYLIST_LOADED
						// can already read it through getCurrentPlaylist.
						setCurrentPlaylist(result);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
			  setStatus(PlaylistStatus.EXPANDING);
			  final Playlist playlist = currentPlaylist;
				if (playlist == null)
			  {
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(PlaylistStatus.ERROR_EXPANDING, null, null);
			  }
				else
				{
					// All four ids default to 0, and each must name a string-array resource,
					// because getStringArray throws Resources.NotFoundException for an unknown id.
					final int aliasesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					final int trackdescResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A missing FILENAME extra is null, which passes the empty-string test, so
					// with SAVE_AFTER_EXPANDING set, savePlaylist gets null and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					Playlist result = null;
					// A CANCEL already received by this instance skips the expansion and returns
					// early.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(PlaylistStatus.CANCELLED_EXPANDING, null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								final String[] capstrings = resources.getStringArray(aliasesResId);
								final String[] downloadTitles = resources.getStringArray(titlesResId);
								final String[] downloadDescs = resources.getStringArray(trackdescResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								result = playlistExpander.expand(capstrings, downloadTitles, downloadDescs, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes precedence over any result it built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(PlaylistStatus.CANCELLED_EXPANDING, null, playlist.id);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// a later SAVE writes the expanded version.
						setCurrentPlaylist(result);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						  savePlaylist(result, fileName);
					}
					else
					{
					  setStatus(PlaylistStatus.ERROR_EXPANDING);
					  broadcastError(PlaylistStatus.ERROR_EXPANDING, null, playlist.id);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
			  // Set here as well, so a null playlist or file name still passes through SAVING
			  // before savePlaylist records ERROR_SAVING.
			  setStatus(PlaylistStatus.SAVING);
			  final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The max age is set to 0, so loads started with this intent never come back STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio621908_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
		// IntentService queues each intent behind the one being handled, so a CANCEL is acted on
		// here, on the caller's thread, where the volatile fields let it reach the running work;
		// it is still passed on and reaches onHandleIntent as a no-op.
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
	  return super.onStartCommand(intent, flags, startId);
  }
}
