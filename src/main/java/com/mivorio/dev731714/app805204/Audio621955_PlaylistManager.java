/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and checks its age. EXPAND builds a playable playlist from the static current
 * playlist and four string-array resources. SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so static
 * helpers such as getStatus and isLoading can read it from any component without a service
 * instance. Results go out as local broadcasts, and CANCEL is acted on in onStartCommand on the
 * main thread, so it can reach work that is already running.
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

public class Audio621955_PlaylistManager extends IntentService {

	public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    public static final String ACTION_LOAD =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24*60*60*1000 is 86,400,000 ms. It is the maximum age used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long ONE_DAY = 24*60*60*1000;
    private static final String STATUS_PREFS_FILENAME =
            "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
	/**
	 * Shared by every instance and by other classes through getCurrentPlaylist and
	 * setCurrentPlaylist. EXPAND and SAVE read it as their input, and LOAD and EXPAND replace it
	 * before broadcasting.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. A save also puts its loader in this field.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean _cancelled;
    private LocalBroadcastManager _broadcastManager;
	
	//Must provide a constructor with no args:
	public Audio621955_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super(Audio621955_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		//A maximum age of zero accepts a saved copy of any age:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
			try {
                // Time is taken before the load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                _loader.load(this, filename);
                // A cancelled or failed load changes no status here, so the status stays LOADING
                // and null is returned.
                if (!_loader.isCancelled() && !_loader.hasFailed()) {
                    // With maxAgeMillis of ONE_DAY, a copy saved 25 hours ago has an age of
                    // 90,000,000, which is over 86,400,000, so it is STALE. A timestamp in the
                    // future gives a negative age and is also STALE. A maxAgeMillis of 0 skips the
                    // check.
                    final long age = now - _loader.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        //Saved copy was found, but is too old to use:
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        //Recently expanded copy was found:
                        playlist = _loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException notAProblem) {
                //Recently expanded copy not found:
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch (final IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}

	/**
	 * Reads the last status persisted by setStatus, and a missing key gives UNKNOWN. A stored
	 * string matching no PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILENAME,
                MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			result = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return result;		
	}

	/**
	 * Shared start of the ACTION_ and BROADCAST_ names. The EXTRA_ names use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621955.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
     * an error broadcast. An IOException ends the same way after its stack trace is printed.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wrapping the playlist goes into _loader, which is why onDestroy leaves
			// _loader alone while the status is SAVING.
			_loader = new Playlist.PlaylistLoader(playlist);
	    	if (_loader != null) {
				try {
    				_loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);	
					broadcastPlaylistSaved(filename);
					error = false;
		    	}
				catch (final IOException e) {
					e.printStackTrace();
				}
    	    }
        }
        if (error) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field first, then commits synchronously to preferences, so getStatus called from
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		_status = status;
		putStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);  
	    intent.putExtra(EXTRA_FILENAME, filename);
	    _broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(final String key, final PlaylistStatus status) {
		String value = status.name();
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value);
				editor.commit();
			}
		}
	}
	
    /**
     * The status extra is read from _status, so callers set the error status before calling this.
     * A null filename or playlist id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, _status.name());
	    if (filename != null) {
		    intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    _broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
        super.onCreate();
		// Created before any intent reaches onStartCommand or onHandleIntent, so the broadcast
		// helpers can use it. LocalBroadcastManager delivers only inside this app's process.
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is not cancelled, so a save in progress goes on. A
	 * pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
        //If loading:
        if (_status != PlaylistStatus.SAVING && _loader != null
                && (_loader.isPending() || _loader.isRunning())) {
            //Cancel loading:
            _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }        
        //If expanding:
        if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
            //Cancel expanding:
            _expander.cancel();
        }        
		super.onDestroy();
	}    

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status stays LOADING until loadPlaylist or a later branch replaces it.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age falls back to ONE_DAY, whereas createLoadIntent sends 0 to
				// accept a copy of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                Playlist playlist = null;
				if (filename != null && !"".equals(filename)) { 
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                // Cancellation is checked after loading, so a load cancelled midway reports
                // CANCELLED_LOADING even if a playlist came back. A cancelled expander left from
                // an earlier EXPAND on this instance also counts.
                if (_cancelled || (_loader != null && _loader.isCancelled())
                        || (_expander != null && _expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
                    //Recently expanded copy was found; current playlist is required:
                    if (playlist != null) {
						final Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the loaded playlist.
						currentPlaylist = playlist;
					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    _broadcastManager.sendBroadcast(broadcastIntent);
                    }
				}
				else {
					final Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
				    // ERROR_LOADING, or LOADING when the loader failed without an exception.
				    broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    _broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion starts from whatever playlist LOAD or setCurrentPlaylist stored last.
				// With none, the status becomes ERROR_EXPANDING and an error is broadcast with no
				// id.
				final Playlist template = currentPlaylist;
                if (template != null) {
					final String templatePlaylistId = template.id;
					// Each resource id extra defaults to 0 when absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filenameAfterSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filenameAfterSave)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
	                else if (template != null) {
		                final Resources resources = getResources();
		                if (resources != null) {
							// The expander takes the template's id and title and copies its
							// description, image URL, author and link. expand then fills it from
							// the four string arrays, and build produces the new playlist.
							_expander = new Playlist.PlaylistExpander(template.id, template.title);
		            		if (_expander != null) {
			            		final String[] files = resources.getStringArray(filesResId);
			            		final String[] titles = resources.getStringArray(titlesResId);
			            		final String[] descriptions = resources.getStringArray(
										descriptionsResId);
			                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    _expander.description = template.description;
			            		_expander.imageUrl = template.imageUrl;
			            		_expander.author = template.author;
		                        _expander.link = template.link;
		            			//Expand the playlist ready for playing the items:
				            	expandedPlaylist = _expander.expand(files, titles, descriptions, trackTypes).build();
			            	}    		            
		                }        		            
	                }        		            
                    // An expander that reports itself cancelled leads to CANCELLED_EXPANDING.
                    // Otherwise a null result leads to ERROR_EXPANDING.
                    if (_expander == null || !_expander.isCancelled()) {
                        if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the template playlist, before currentPlaylist
                            // is switched to the expanded one.
                            AudioService.onPlaylistExpanded(template);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templatePlaylistId);
							return;
						}

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    _broadcastManager.sendBroadcast(broadcastIntent);
	                    }

						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameAfterSave);
						}
					}
					else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
						return;
					}
                } 
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and treats a null current playlist or filename as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand():
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is busy with earlier work. The cancel intent is still queued by super, and it
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                _cancelled = true;
                //If loading:
                if (_loader != null) {
                    //Cancel loading:
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                //If expanding:
                if (_expander != null) {
                    //Cancel expanding:
                    _expander.cancel();
                }
		        // Stops the service, which leads to onDestroy and its own cancellation checks.
		        stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
