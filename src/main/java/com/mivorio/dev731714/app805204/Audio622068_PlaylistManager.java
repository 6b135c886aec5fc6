/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A LOAD intent reads a named file
 * through Playlist.PlaylistLoader. An EXPAND intent rebuilds the static currentPlaylist from four
 * string-array resources with Playlist.PlaylistExpander, and a SAVE intent writes currentPlaylist
 * to a file, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or setCurrentPlaylist having
 * filled it. Each status change goes both to the volatile status field and, through a synchronous
 * commit, to private SharedPreferences, which the static readStatus helpers query from other
 * components. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * instance and stops the active loader or expander while the worker is busy.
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

public class Audio622068_PlaylistManager extends IntentService {

   /**
    * Private preferences file holding the last status under STATUS_KEY, shared by the service
    * instance and the static readStatus helpers.
    */
   private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";

   private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.broadcast.ERROR";

   private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Mirrors the stored status; broadcastError and the not-loaded broadcast send its name, so it
    * must be set before those broadcasts go out.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL intent in onStartCommand on the main thread and read on the worker thread,
    * hence volatile.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;

   /**
    * Hold the most recent loader and expander so onStartCommand and onDestroy can cancel work that
    * is running on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Static, so the playlist outlives single intents and service instances in the process; LOAD
    * and EXPAND replace it, EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;


   public Audio622068_PlaylistManager() {
      super("Audio622068_PlaylistManager");
   }

   /**
    * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no staleness check,
    * unlike the one-day default used when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String playlistName) {
      final long noMaxAge = 0;

      Intent intent = new Intent(ACTION_LOAD, null, context, Audio622068_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, noMaxAge);

      return intent;
   }

   /**
    * Returns the loaded playlist, or null when loading is cancelled, fails, finds no file or finds
    * a copy that is too old; every null path except cancellation records its reason in status. Age
    * is the gap between the load start and the loader's timestamp.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();

      if (loader != null) {
         try {
            long loadStart = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
               // Cancelled or failed loading
               playlist = null;
               // A cancelled load leaves status unchanged here; onHandleIntent sets
               // CANCELLED_LOADING afterwards.
               if (!loader.isCancelled()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            } else {
               long ageOfPlaylist = (loadStart - loader.timestamp);

               // Example: loadStart 10000 and timestamp 4000 give age 6000, stale for maxAge 5000
               // but fresh for 7000; a timestamp later than loadStart gives a negative age, also
               // stale, and a maxAge of 0 or below skips the check.
               if (maxAgeMillis > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis)) {
                  // Stale
                  playlist = null;
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is notified here, before onHandleIntent stores currentPlaylist
                  // and sends the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException fnfe) {
            // FileNotFoundException extends IOException, so this catch must come first for a
            // missing file to report NOT_FOUND instead of ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
         }
      }

      return playlist;
   }


   /**
    * Writes playlist to filename on the calling worker thread and broadcasts SAVED on success; a
    * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
    * broadcast carrying the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);

         // Replacing the loader field means onDestroy sees this saving loader while status is
         // SAVING and leaves it alone.
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               broadcastPlaylistSaved(filename);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      } else {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The only writer of the status field, keeping it and the stored preference in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(STATUS_KEY, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();

         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call made right after this sees the new
            // value.
            editor.commit();
         }
      }
   }

   /**
    * Sends BROADCAST_ERROR with the current status name as the reason; filename and playlist id
    * are added only when non-null, so receivers must handle either extra being absent.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)   intent.putExtra(EXTRA_FILENAME, fileName);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////


   static PlaylistStatus readStatus(ContextWrapper context) {
      // Returns UNKNOWN when nothing has been stored yet; stored names come from status.name() in
      // saveStatus, so valueOf maps them back to the enum.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (settings != null && settings.contains(STATUS_KEY)) {
         String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }

      return status;
   }

   /**
    * Returns the shared start of every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a
    * different prefix and do not match it.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev731714.app805204.Audio622068.PlaylistManager.";
   }

   /**
    * Lets other components supply the playlist that EXPAND and SAVE operate on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      Audio622068_PlaylistManager.currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return Audio622068_PlaylistManager.currentPlaylist;
   }

   /**
    * These checks read the persisted status, so they work from any ContextWrapper without a
    * reference to the running service.
    */
   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before onHandleIntent runs, since every broadcast goes through it; these
      // broadcasts stay within the app's process.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, a running or pending loader is left alone; in any other state it is marked
      // CANCELLED, and an active expander is cancelled either way.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
         final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

               // Any cancellation source takes precedence over the load result, so even a playlist
               // that did load is dropped and reported as CANCELLED_LOADING.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        Audio622068_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  } else {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // status carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE
                     // or ERROR_LOADING.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
				} else {
               // A null or empty filename fails without creating a loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
			} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = currentPlaylist;
            Playlist expandedPlaylist = null;

            String playlistId = null;
            int filesResId  = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
				int trackTypesResId = 0;
            String filename = null;
				boolean save = false;

            // With no current playlist, expansion aborts with ERROR_EXPANDING and an error
            // broadcast that has neither filename nor id.
            if (playlistToExpand != null) {
               playlistId = playlistToExpand.id;

               // Resource ids absent from the intent default to 0.
               filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
					// that is not empty; savePlaylist itself still rejects a null one.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            // A CANCEL that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistToExpand.id);
               expandedPlaylist = null;
               return;
            } else if (playlistToExpand != null) {
               Resources resources = getResources();

					if (resources != null) {
                  // The expander is stored in the field before expand runs, so a CANCEL arriving
                  // on the main thread during expand can reach it.
                  expander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.title);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Metadata not passed to the constructor is copied from the current
							// playlist onto the expander before building.
							expander.author = playlistToExpand.author;
							expander.link = playlistToExpand.link;
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
            }

            // A cancel during expand takes precedence over any playlist that was built.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else {
               if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlistToExpand);

                  if (expandedPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // The expanded playlist replaces currentPlaylist before the broadcast, and a
                     // requested save then writes that same playlist.
                     Audio622068_PlaylistManager.currentPlaylist = expandedPlaylist;

                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  if (save) {
                     savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when
            // it is null.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // NOP
         }
		}
	}

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
      // effect while an earlier intent is still being handled rather than waiting its turn; the
      // queued CANCEL itself does nothing in onHandleIntent.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;

         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (expander != null) {
            expander.cancel();
         }

         // stopSelf asks the service to stop, after which onDestroy repeats the loader and
         // expander cancellation checks.
         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }



}
