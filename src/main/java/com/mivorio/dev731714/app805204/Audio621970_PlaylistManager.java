/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the Intent action, and reports each outcome as a local broadcast. The working playlist
 * lives in a static field: a successful load or expand replaces it, and EXPAND and SAVE read from
 * it, so those actions need a playlist set first by a load or by setCurrentPlaylist. Each status
 * change is written to SharedPreferences, so other components can poll it through getStatus and
 * the is* helpers. A CANCEL intent is caught in onStartCommand, before it is queued, so it can
 * mark the loader or expander that is currently running.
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

/**
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio621970_PlaylistManager extends IntentService
{
	/**
	 * Holds the most recent loader, created by either loadPlaylist or savePlaylist; volatile
	 * because onStartCommand and onDestroy run on the main thread and mark it cancelled while the
	 * worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true here, so once a CANCEL arrives, a later LOAD or EXPAND handled by this
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrored into SharedPreferences by setStatus; every error and not-loaded broadcast carries
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance and callers can read it through
	 * getCurrentPlaylist without binding.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;


	public Audio621970_PlaylistManager()
	{
		super( "Audio621970_PlaylistManager" );
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}


	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled; an expander is always cancelled.
		if( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( true == loader.isPending() || true == loader.isRunning() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( ( expander != null ) && ( true == expander.isPending() || true == expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.LOAD".equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				final String fileName = intent.getStringExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME" );
				// Without the extra, the maximum age is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

				// A null file name passes through to broadcastError, which then leaves out the
				// FILENAME extra.
				if( ( fileName == null ) || ( "".equals( fileName ) ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
					return;
				}

				final Playlist playlist = loadPlaylist( fileName, maxAgeMillis );

				// && binds tighter than ||, so any one of the three cancel flags wins, and even a
				// non-null playlist is reported as CANCELLED_LOADING.
				if( ( true == cancelled ) || ( loader != null ) && ( true == loader.isCancelled() ) || ( ( expander != null ) && ( true == expander.isCancelled() ) ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( fileName, null );
				}
				else if( playlist != null )
				{
					broadcastPlaylistLoaded( fileName, playlist );
				}
				else
				{
					// Reached when no playlist came back: status is whatever loadPlaylist left,
					// which is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
					// reported failure without throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( Audio621970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name() );
					broadcastIntent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName );
					localBroadcastManager.sendBroadcast( broadcastIntent );
				}
			}
			else if( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// The playlist to expand is taken from the static field, not from the Intent extras
				Playlist playlist = null;
				// Read the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expand.
				final Playlist initialPlaylist = currentPlaylist;

				if( initialPlaylist != null )
				{
					// Each id must name a string-array resource; the default 0 is not a valid
					// resource id, so getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					final String saveFileName = intent.getStringExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME" );

					// A null file name also passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean isSaveAfterExpanding = ( ( false == "".equals( saveFileName ) ) && ( true == intent.getBooleanExtra(
							"com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) );

					if( true == cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, initialPlaylist.id );
						return;
					}
					else if( ( initialPlaylist != null ) && ( initialPlaylist != null ) )
					{
						final Resources res = getResources();

						if( res != null )
						{
							expander = new Playlist.PlaylistExpander( initialPlaylist.id, initialPlaylist.title );

							if( expander != null )
							{
								final String[] files = res.getStringArray( filesResId );
								final String[] titles = res.getStringArray( titlesResId );
								final String[] descriptions = res.getStringArray( descriptionsResId );
								final String[] trackTypes = res.getStringArray( trackTypesResId );

								// The expander constructor takes only id and title, so the
								// remaining descriptive fields are copied over before building.
								expander.author = initialPlaylist.author;
								expander.description = initialPlaylist.description;
								expander.imageUrl = initialPlaylist.imageUrl;
								expander.link = initialPlaylist.link;

								// The four arrays are handed over as parallel lists of file,
								// title, description and track type.
								playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Cancellation is checked only after expand returns, so a cancelled expander
					// wins over any playlist that was built.
					if( ( expander != null ) && ( true == expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, initialPlaylist.id );
					}
					else if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is given the original playlist; the broadcast on the next
						// call is what replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded( initialPlaylist );

						broadcastPlaylistExpanded( initialPlaylist, playlist );

						// The save runs after the EXPANDED broadcast, so listeners hear
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if( true == isSaveAfterExpanding )
						{
							savePlaylist( playlist, saveFileName );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, initialPlaylist.id );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, ( initialPlaylist != null ? initialPlaylist.id : null ) );
				}

			}
			else if( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.SAVE".equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				Playlist playlist = null;

				if( currentPlaylist != null )
				{
					playlist = currentPlaylist;
				}

				final String fileName = intent.getStringExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME" );

				// A null currentPlaylist or a missing file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist( playlist, fileName );
			}
			else if( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.CANCEL".equals( action ) )
			{
			}
		}
	}


	/**
	 * IntentService calls this on the main thread before queueing, so CANCEL takes effect at once
	 * instead of waiting behind the running request; the intent is still passed to super and
	 * queued.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.CANCEL".equals( action ) )
			{
				cancelled = true;

				if( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}


	private Playlist loadPlaylist( final String fileName, final long maxAgeMillis )
	{
		Playlist playlist = null;
		// Stored in the field so that a CANCEL or onDestroy can reach the loader while load runs.
		loader = new Playlist.PlaylistLoader();

		if( loader != null )
		{
			try
			{
				// The clock is read before load starts, so the file age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();

				loader.load( this, fileName );
				if( ( false == loader.isCancelled() ) && ( false == loader.hasFailed() ) )
				{
					final long fileAge = ( now - loader.timestamp );

					// Example with maxAgeMillis 86400000: a timestamp 25 hours old gives fileAge
					// 90000000, which is more than the maximum, so the status is STALE and null is
					// returned; a timestamp in the future gives a negative age and is also STALE.
					if( ( maxAgeMillis > 0 ) && ( ( fileAge < 0 ) || ( fileAge > maxAgeMillis ) ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService is told only about playlists that passed the age check.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}

		}

		return playlist;
	}


	private void savePlaylist( final Playlist playlist, final String fileName )
	{
		if( ( playlist == null ) || ( fileName == null ) || ( "".equals( fileName ) ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		// Replaces the loader field, so a CANCEL during the save marks this save loader as
		// cancelled.
		loader = new Playlist.PlaylistLoader( playlist );

		if( loader == null )
		{
			return;
		}

		try
		{
			loader.save( this, fileName );
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( fileName );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}


	private void broadcastPlaylistLoaded( final String fileName, final Playlist playlist )
	{
		if( playlist != null )
		{
			final Intent intent = new Intent();
			intent.setAction( Audio621970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );

			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;

			intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName );
			intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

			localBroadcastManager.sendBroadcast( intent );
		}
	}


	private void broadcastPlaylistSaved( final String fileName )
	{
		final Intent intent = new Intent();
		intent.setAction( Audio621970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName );

		localBroadcastManager.sendBroadcast( intent );
	}


	/**
	 * The parameter shadows the static field, which is why the assignment below names the class.
	 */
	private void broadcastPlaylistExpanded( final Playlist currentPlaylist, final Playlist expandedPlaylist )
	{
		if( expandedPlaylist != null )
		{
			final Intent intent = new Intent();
			intent.setAction( Audio621970_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );

			Audio621970_PlaylistManager.currentPlaylist = expandedPlaylist;

			intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );

			localBroadcastManager.sendBroadcast( intent );
		}
	}


	/**
	 * The status extra comes from the status field, so callers call setStatus before this; the
	 * file name and id extras are added only when non-null.
	 */
	private void broadcastError( final String fileName, final String currentPlaylistId )
	{
		final Intent intent = new Intent();
		intent.setAction( Audio621970_PlaylistManager.getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name() );

		if( fileName != null )
		{
			intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName );
		}
		if( currentPlaylistId != null )
		{
			intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId );
		}

		localBroadcastManager.sendBroadcast( intent );
	}


	private void saveStatus( final String key, final PlaylistStatus value )
	{
		final SharedPreferences prefs = this.getSharedPreferences( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager", MODE_PRIVATE );
		if( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( key, value.name() );
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows.
				editor.commit();
			}
		}
	}


	private void setStatus( final PlaylistStatus value )
	{
		status = value;
		saveStatus( "STATUS", value );
	}


	// ===================
	// Static
	// ===================

	static Intent createLoadIntent( final Context context, final String playlistFilename )
	{
		final Intent intent = new Intent( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.LOAD" );
		intent.setClass( context, Audio621970_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", playlistFilename );
		intent.putExtra( "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

		return intent;
	}


	/**
	 * Every broadcast action is this prefix plus "broadcast." and a name, for example
	 * broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.";
	}


	static PlaylistStatus getStatus( final ContextWrapper contextWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager", MODE_PRIVATE );
		if( ( prefs != null ) && ( true == prefs.contains( "STATUS" ) ) )
		{
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// saveStatus only ever stores name() values.
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return result;
	}


	static boolean isExpanding( final ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Reads the persisted status, not the field, so it works from any component with a Context.
	 */
	static boolean isSavingOrExpanding( final ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = getStatus( contextWrapper );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}


	static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = getStatus( contextWrapper );
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}
}
