/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Loading reads a file through a Playlist.PlaylistLoader and accepts it only if it is young
 * enough. Expanding builds a fuller playlist from four string-array resources, and saving writes
 * the held playlist back to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers such as readStatus and isLoading can check progress
 * without a service instance. A cancel intent is acted on in onStartCommand, ahead of the queue,
 * by flagging the service and cancelling whichever loader or expander is current.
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

public class Audio621878_PlaylistManager extends IntentService
{
   /**
    * Held statically so it outlives each service instance. It is set by setLoadedPlaylist and by
    * the loaded and expanded broadcasts, and it is the input that EXPAND and SAVE work on.
    */
   private static Playlist loadedPlaylist;

   /**
    * Set only by a cancel intent in onStartCommand and not cleared for the life of this instance.
    * It is volatile because it is written on the main thread and read on the worker thread.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the value last written to preferences. broadcastError and broadcastLoadError report
    * this field, so setStatus must run before them.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Loader of the latest load or save. It is replaced per request and kept after the request
    * ends, so onDestroy and a cancel intent can mark it CANCELLED from another thread.
    */
   private volatile Playlist.PlaylistLoader fileStore;

   /**
    * Expander of the latest EXPAND request, kept afterwards; its cancelled state also counts when
    * a later LOAD checks for cancellation.
    */
   private volatile Playlist.PlaylistExpander expander;

   private LocalBroadcastManager broadcastManager;

   /**
    * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a saved
    * playlist of any age. Without this extra, onHandleIntent would fall back to STALE_TIME_MILLIS.
    */
   static Intent createLoadIntent(final Context parent, final String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, parent, Audio621878_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Lets callers outside the service check progress, returning UNKNOWN when no status has ever
    * been written. valueOf needs an exact constant name, which setStatus always stores via name().
    */
   static PlaylistStatus readStatus(final ContextWrapper wrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences pref = wrapper.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
      if (pref != null && pref.contains(STATUS))
      {
         status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   public Audio621878_PlaylistManager()
   {
      super("Audio621878_PlaylistManager");
   }

   private static final String SHARED_PREF = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager";
   private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.broadcast.ERROR";

   private static final String STATUS = "STATUS";
   public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the max age used by a LOAD intent that
    * carries no EXTRA_MAX_AGE_MILLISECS.
    */
   private static final long STALE_TIME_MILLIS = 24 * 60 * 60 * 1000;

   /**
    * Every ACTION_ and BROADCAST_ constant in this class begins with this string.
    */
   public static String getPrefix()
   {
      return "com.mivorio.dev731714.app805204.Audio621878.PlaylistManager.";
   }

   static void setLoadedPlaylist(final Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   /**
    * Returns the playlist only when the file loads, the loader is neither cancelled nor failed,
    * and the file's timestamp is within maxAge. Otherwise it returns null with status set to
    * STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING after a cancel.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge)
   {
      Playlist playlist = null;
      PlaylistStatus outStatus = null;
      fileStore = new Playlist.PlaylistLoader();
      if (fileStore != null)
      {

         try
         {
            // The time is taken before loading so that the load's own duration does not add to the
            // file's age.
            final long now = System.currentTimeMillis();
            fileStore.load(this, filename);
            if (!fileStore.isCancelled() && !fileStore.hasFailed())
            {
               // a non-positive maxAge accepts a saved playlist of any age
               final long age = now - fileStore.timestamp;
               // Example: with the one-day default of 86,400,000 ms, a file saved 90,000,000 ms
               // ago is STALE and null is returned. A timestamp later than now gives a negative
               // age, which is also STALE unless maxAge is non-positive.
               if (maxAge <= 0 || (age >= 0 && age <= maxAge))
               {
                  playlist = fileStore.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // The service is told of the new playlist here, before onHandleIntent checks for
                  // cancellation.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (fileStore.hasFailed())
            {
               outStatus = PlaylistStatus.ERROR_LOADING;
            }
         }
         catch (final FileNotFoundException fnfe)
         {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            outStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (final IOException ioe)
         {
            ioe.printStackTrace();
            outStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Status is overwritten on an exception or a failed open. A cancelled open without one
         // leaves status as LOADING.
         if (outStatus != null)
         {
            setStatus(outStatus);
         }
      }
      return playlist;
   }

   /**
    * Saving needs a non-null playlist and a non-empty filename. When either is missing, or the
    * write throws, status becomes ERROR_SAVING and an error broadcast goes out, carrying the
    * filename when it is not null.
    */
   private void savePlaylist(final Playlist input, final String filename)
   {
      PlaylistStatus outStatus = null;
      if (input != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         fileStore = new Playlist.PlaylistLoader(input);
         if (fileStore != null)
         {

            try
            {
               fileStore.save(this, filename);
               // SAVED is committed before the broadcast, so receivers that call readStatus see
               // the final state.
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            }
            catch (final IOException ioe)
            {
               ioe.printStackTrace();
               outStatus = PlaylistStatus.ERROR_SAVING;
            }
         }
      }
      else
      {
         outStatus = PlaylistStatus.ERROR_SAVING;
      }

      if (outStatus != null)
      {
         setStatus(outStatus);
         broadcastError(filename, null);
      }
   }

   /**
    * Writes the field and the preference together. commit is synchronous, so static readers see
    * the new value as soon as this returns.
    */
   private void setStatus(final PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatus(STATUS, newStatus);
   }

   private void broadcastSaved(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Stores the enum's name under key in the same private preferences file that readStatus reads.
    */
   private void saveStatus(final String key, final PlaylistStatus value)
   {
      SharedPreferences pref = null;
      SharedPreferences.Editor editor = null;
      pref = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
      if (pref != null)
      {
         editor = pref.edit();
         if (editor != null)
         {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }

   /**
    * Reports the current status field rather than a passed value, attaching the filename or
    * playlist id only when non-null. Receivers tell load, expand and save failures apart by
    * EXTRA_STATUS.
    */
   private void broadcastError(final String filename, final String id)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (id != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   static boolean isExpanding(final ContextWrapper wrapper)
   {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and also as saving in isSaving; an expand request may also
    * save its result.
    */
   static boolean isLoading(final ContextWrapper wrapper)
   {
      final PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(final ContextWrapper wrapper)
   {
      final PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // The manager must exist before any intent is handled, because every broadcast goes through
      // it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader that is still pending or running is marked CANCELLED unless a save is under way,
      // so a save in progress is not flagged.
      if (status != PlaylistStatus.SAVING && fileStore != null
            && (fileStore.isPending() || fileStore.isRunning()))
      {
         fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; createLoadIntent always supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  STALE_TIME_MILLIS);

            if (filename != null && !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked first, so a cancel that arrives after a successful read
               // still reports CANCELLED_LOADING instead of broadcasting the playlist.
               if (cancelled || (fileStore != null && fileStore.isCancelled())
                     || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  broadcastLoadedPlaylist(filename, playlist);
               }
               else
               {
                  // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the
                  // broadcast passes that status on as EXTRA_STATUS.
                  broadcastLoadError(filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            Playlist expandedPlaylist = null;
            String playlistId = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the statically held playlist. With none held, the request fails with
            // ERROR_EXPANDING and a null id.
            final Playlist playlist = loadedPlaylist;

            if (playlist != null)
            {
               playlistId = playlist.id;
               // These four extras name string-array resources holding the item files, titles,
               // descriptions and track types; each defaults to 0.
               final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descID = intent.getIntExtra(
                     EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesID = intent.getIntExtra(
                     EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean save = false;
               // Saving after expanding is requested through EXTRA_SAVE_AFTER_EXPANDING and is
               // skipped for an empty filename; savePlaylist itself rejects a null one.
               if (!"".equals(filename))
               {
                  save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
               }

               // A cancel received before the expander is created stops the request here, before
               // any resources are read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  final Resources res = getResources();
                  if (res != null)
                  {
                     expander = new Playlist.PlaylistExpander(
                           playlist.id, playlist.title);
                     if (expander != null)
                     {
                        final String[] itemFiles = res
                              .getStringArray(filesID);
                        final String[] itemTitles = res
                              .getStringArray(titlesID);
                        final String[] itemDescriptions = res
                              .getStringArray(descID);
                        final String[] itemTypes = res
                              .getStringArray(typesID);

                        // The expanded playlist keeps the source playlist's description, image
                        // URL, author and link.
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expandedPlaylist = expander.expand(itemFiles,
                              itemTitles, itemDescriptions, itemTypes)
                              .build();
                     }
                  }
               }

               // An expander that was cancelled during expand takes precedence over any result it
               // returned.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  broadcastExpandedPlaylist(expandedPlaylist);
                  // The save runs only after the expanded broadcast, so receivers learn of the
                  // expansion first. A failed save then sends its own error broadcast.
                  if (save)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Writes whatever playlist is currently held statically, which may come from either a
            // load or an expand.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags,
         final int startId)
   {
      // The cancel is handled here on the main thread instead of waiting behind the running
      // request in the queue. It flags the service, cancels the current loader and expander, and
      // stops the service. onHandleIntent has no branch for ACTION_CANCEL, so the intent does
      // nothing if it reaches that method.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (fileStore != null)
         {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   private void broadcastLoadedPlaylist(final String filename,
         final Playlist playlist)
   {
      if (playlist != null)
      {
         final Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // Assigned before sending, so a receiver that calls getLoadedPlaylist gets this playlist.
         loadedPlaylist = playlist;
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastLoadError(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastExpandedPlaylist(final Playlist playlist)
   {
      if (playlist != null)
      {
         final Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The expanded playlist replaces the held one, so a later SAVE writes the expanded
         // version.
         loadedPlaylist = playlist;
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }
}
