/*
 * Handles playlist requests one at a time on the service's worker thread: it loads a playlist file
 * under an age limit, expands the current playlist from string-array resources, and saves it to a
 * file. Each step records a status in a volatile field and in private shared preferences, so the
 * static helpers can report progress from any context without a service instance. Results go out
 * as local broadcasts that carry the filename, the playlist id or the status name. The playlist
 * that was loaded or expanded is kept in a static field, and later expand and save requests read
 * that field, so they only have data after a load or a call to setCurrentPlaylist. A cancel
 * request marks the running loader or expander as cancelled.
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

public class Audio621967_PlaylistManager extends IntentService {
  
  /**
   * Every action and broadcast name below starts with this prefix, and getActionPrefix appends
   * "PlaylistManager." so its result matches the leading part of each of them.
   */
  public static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621967." ;
  public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD" ;
  public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE" ;
  public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND" ;
  public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL" ;
  
  public static final String ERROR_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR" ;
  public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED" ;
  public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
  public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
  public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED" ;

  public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME" ;
  /**
   * This is the age limit in milliseconds for a loaded playlist; zero or a negative value accepts
   * a file of any age.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
  public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS" ;
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID" ;
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID" ;
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID" ;
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
  /**
   * The flag is ignored when EXTRA_FILENAME is an empty string; a missing filename still reaches
   * savePlaylist, which then reports ERROR_SAVING.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
  
  private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621967.PlaylistManager" ;
  private static final String PREF_STATUS = "STATUS" ;

  /**
   * The field is static so the playlist outlives each intent; a successful load or expand writes
   * it, and getCurrentPlaylist reads it.
   */
  private static Playlist currentPlaylist ;
  /**
   * These fields are volatile because the cancel path in onStartCommand and onDestroy runs on the
   * main thread, while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader ;
  private volatile Playlist.PlaylistExpander playlistExpander ;
  /**
   * This class sets the flag on a cancel and never clears it, so later load or expand requests
   * handled by the same instance report as cancelled.
   */
  private volatile boolean cancelled ;
  private LocalBroadcastManager broadcastManager ;
  /**
   * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
  
  public Audio621967_PlaylistManager() {
    super("Audio621967_PlaylistManager");
  }
  
  /**
   * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old it
   * is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio621967_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename) ;
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
    return intent;
  }
  
  /**
   * Reads the status that setStatus saved and falls back to UNKNOWN before anything is stored; the
   * stored string is always an enum name written by saveStatus, which valueOf requires.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE) ;
    if (prefs != null && prefs.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status ;
  }
  
  public static String getActionPrefix() { return ACTION_PREFIX + "PlaylistManager." ; }
  
  /**
   * Lets other code set the playlist that expand and save requests work on, without a load.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist ;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be created before onHandleIntent runs, because every result path sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // During a save the loader wraps the playlist being written, so it is left alone, while the
    // expander is cancelled in every state.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel() ;
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return ;
    String action = intent.getAction() ;
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING) ;
      String filename = intent.getStringExtra(EXTRA_FILENAME) ;
      // The one-day default applies only when the extra is absent, and createLoadIntent always
      // supplies 0.
      long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24) ;
      // A missing or empty filename fails before any loader is created.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING) ;
        broadcastError(filename, null) ;
      } else {
        Playlist playlist = loadPlaylist(filename, maxage) ;
        // Cancellation is checked after loading ends, so a cancel that arrives during the load
        // reports CANCELLED_LOADING even if the file was read.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING) ;
          broadcastError(filename, null) ;
        } else {
          // A null playlist reaches the else branch with whatever status loadPlaylist left, such
          // as STALE, NOT_FOUND or ERROR_LOADING, and that status name goes into the broadcast.
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent() ;
              broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST) ;
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
              // The playlist is stored before the broadcast, so receivers that call
              // getCurrentPlaylist see the new one.
              currentPlaylist = playlist ;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename) ;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id) ;
              broadcastManager.sendBroadcast(broadcastIntent) ;
            }
          } else {
            Intent broadcastIntent = new Intent() ;
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST) ;
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
            broadcastIntent.putExtra(EXTRA_STATUS, status.name()) ;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename) ;
            broadcastManager.sendBroadcast(broadcastIntent) ;
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING) ;
      Playlist playlist = currentPlaylist ;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING) ;
        broadcastError(null, null) ;
      } else {
        String playlistId = playlist.id ;
        // All four array ids are passed unchanged to getStringArray, and each defaults to 0 when
        // the extra is absent.
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
        String filename = intent.getStringExtra(EXTRA_FILENAME) ;
        boolean saveAfterExpand = !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;
        Playlist expandedPlaylist = null ;
        // A pending cancel is honoured before any resource is read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
          broadcastError(null, playlist.id) ;
          return;
        }
        else if (playlist != null) {
          Resources resources = getResources() ;
          if (resources != null) {
            // The expander is stored in the field so onStartCommand and onDestroy can cancel it
            // while expand runs.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title) ;
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId) ;
              String[] titles = resources.getStringArray(titlesResId) ;
              String[] descs = resources.getStringArray(descriptionsResId) ;
              String[] types = resources.getStringArray(trackTypesResId);
              // The metadata is copied from the current playlist so the expanded one keeps its
              // description, image, author and link.
              playlistExpander.description = playlist.description ;
              playlistExpander.imageUrl = playlist.imageUrl;
              playlistExpander.author = playlist.author ;
              playlistExpander.link = playlist.link;
              expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build() ;
            }
          }
        }
        // Cancellation wins even when a playlist was already built before the cancel was seen.
        if ((playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
          broadcastError(null, playlistId) ;
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED) ;
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent() ;
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST) ;
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
            // Replacing the current playlist means a later plain save writes the expanded version.
            currentPlaylist = expandedPlaylist ;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id) ;
            broadcastManager.sendBroadcast(broadcastIntent) ;
          }
          // The save runs on the same worker thread, so within this request the status moves from
          // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpand) {
            savePlaylist(expandedPlaylist, filename) ;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING) ;
          broadcastError(null, playlistId) ;
        }
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING) ;
      String filename = intent.getStringExtra(EXTRA_FILENAME) ;
      // Saves whatever the static field holds; if nothing was loaded, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, filename) ;
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here so it is not queued behind the work in progress
    if (intent != null && Audio621967_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      // The loader and expander are marked directly, so the checks that onHandleIntent makes after
      // load and expand see the cancel.
      cancelled = true ;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel() ;
      }
      stopSelf() ;
    }
    // The cancel intent still goes to the superclass, and onHandleIntent ignores it because it
    // matches no action branch.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist only when the load succeeded, was not cancelled and is within maxage;
   * every other outcome returns null and leaves a status that says why.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxage) {
    Playlist playlist = null ;
    playlistLoader = new Playlist.PlaylistLoader() ;
    if (playlistLoader != null) {
      try {
        // The current time is taken before load, so the age is measured from when this request
        // began.
        long now = System.currentTimeMillis() ;
        playlistLoader.load(this, playlistFileName);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long age = now - this.playlistLoader.timestamp ;
          // Example: with maxage 86,400,000 and a timestamp 90,000,000 ms before now, age is
          // 90,000,000, so the result is STALE; a future timestamp makes age negative and is also
          // STALE unless maxage is 0 or less.
          if (maxage <= 0 || (age >= 0 && age <= maxage)) {
            playlist = playlistLoader.getPlaylist(this);
            // FRESH is set only when the playlist was within the age limit; a cancelled load leaves
            // the status at LOADING.
            setStatus(PlaylistStatus.FRESH) ;
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE) ;
          }
        } else if (!playlistLoader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING) ;
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND) ;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING) ;
      }
    }
    return playlist ;
  }

  /**
   * Success returns early after the saved broadcast; a null playlist, a null or empty filename, or
   * an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING) ;
      // Replacing the loader field lets onDestroy see a loader during SAVING and leave it alone.
      playlistLoader = new Playlist.PlaylistLoader(playlist) ;
      if (playlistLoader == null) {
        return ;
      }
      try {
        playlistLoader.save(this, filename) ;
        setStatus(PlaylistStatus.SAVED) ;
        broadcastPlaylistSaved(filename) ;
        return ;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING) ;
    broadcastError(filename, null) ;
  }
  
  /**
   * Memory and preferences are updated together so the field and getStatus agree.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status ;
    saveStatus(PREF_STATUS, status) ;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent() ;
    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST) ;
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent) ; 
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE) ;
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit() ;
      if (editor != null) {
        editor.putString(key, status.name()) ;
        // commit blocks until the write finishes, and each caller of setStatus runs on the worker
        // thread.
        editor.commit() ;
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent() ;
    broadcastIntent.setAction(ERROR_BROADCAST) ;
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
    // Callers set the status first, because its name is read here.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent) ; 
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist ;
  }

  /**
   * These helpers read the persisted status instead of the service field, so they work from any
   * context.
   */
  static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING ; }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context) ;
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context) ;
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
  }
}
