/*
 * Runs playlist work on the IntentService's single worker thread. A LOAD intent reads a playlist
 * file and checks its age, EXPAND fills the shared current playlist with tracks from string-array
 * resources, and SAVE writes that playlist to a file. Each step records a status in a field and in
 * private SharedPreferences, so static helpers can query progress from any Context without a
 * service instance. Results go out as local broadcasts carrying filename, playlist id or status
 * extras, and loaded or expanded playlists also go to AudioService and into a static field. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the loader and expander
 * the worker is using.
 */
package com.brameto.laguiklimoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding or saving a playlist.
 */
public class Audio595165_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each short-lived service instance; LOAD and EXPAND replace it before
	 * broadcasting, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written from the main thread in onStartCommand and read on the worker thread, hence
	 * volatile; nothing clears it, so once set, every later intent handled by the same instance
	 * takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts report its name, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	/**
	 * Shared by load and save: loadPlaylist and savePlaylist each replace it, so onDestroy and
	 * CANCEL act on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed up labels the worker thread that runs onHandleIntent.
     */
    public Audio595165_PlaylistManager() {
		super("Audio595165_PlaylistManager");
	}

	/**
	 * Used by the app to build the intent that launches this IntentService
	 * and loads the given playlist file
	 */
	static Intent buildLoadIntent(Context context, String filename) {

		Intent intent = new Intent(context, Audio595165_PlaylistManager.class);
		intent.setAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.LOAD");
		intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
		// a file of any age; the one-day default applies only when this extra is missing
		// altogether.
		intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when loading was cancelled, failed, found the file
	 * stale or missing, or hit an I/O error; every case but cancel and a silent loader failure
	 * also sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The start time is taken before reading so the age is measured against when the
				// load began, not when it finished.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = loadStartTime - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before the start,
					// fileAge is 90000000, above the limit, so the status is STALE and null is
					// returned; a negative age, meaning a timestamp later than the start, also
					// counts as stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell the service about it
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, so receivers can tell it from a
				// general load error by the STATUS extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Lets other code seed the shared playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so callers see the last state written by any instance; with
	 * nothing stored it returns UNKNOWN, and a stored name that matches no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref =
				contextWrapper.getSharedPreferences("com.brameto.laguiklimoffline.Audio595165.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			String statusStr = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * commit blocks the worker thread until the write finishes, so the stored value is in place
	 * before the next step or broadcast.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref =
				getSharedPreferences("com.brameto.laguiklimoffline.Audio595165.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field is set first, then the preferences, so broadcasts built afterwards report the same
	 * status that was stored.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

    /**
     * These checks use only the stored status, so they reflect the last step written, not whether
     * a worker thread is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained once per instance; LocalBroadcastManager delivers only to receivers registered
		// inside this app.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled on teardown, except while saving, when
		// the loader field holds the save in progress and is not cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the worker queue, so a
		// CANCEL can reach a load or expansion already running there, which a queued intent could
		// not.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}
		}
		// The super call still queues a CANCEL intent; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This matches the action and broadcast names only. Extra keys use the
	 * "com.brameto.laguiklimoffline.PlaylistManager.extra." prefix instead.
	 */
	public static String getPrefix() {
		return "com.brameto.laguiklimoffline.Audio595165.PlaylistManager.";
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first; filename and
	 * playlist id extras are added only when non-null, so receivers must allow for either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Handle the load, expand and save actions in the provided background
	 * thread with the provided parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// passes briefly through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAge =
						intent.getLongExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// Verify and do the loading
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Error - no file name given.
					broadcastError(filename, null);
				} else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, and it also looks at an
                    // expander left from an earlier EXPAND in this instance, so a cancelled
                    // expansion turns this load into CANCELLED_LOADING too.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Report a playlist that was not loaded OK.
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(localIntent);
                    } else if (playlist != null) {
                        // Broadcast the loaded playlist
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast so receivers calling
                        // getCurrentPlaylist get the new playlist; only its id travels in the
                        // intent.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared static playlist, so a LOAD or setCurrentPlaylist
                // must come first; without one the outer else reports ERROR_EXPANDING with neither
                // filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Callers must supply all four resource ids: a missing extra defaults to 0,
                    // which names no resource, so getStringArray below would throw
                    // Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.brameto.laguiklimoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.brameto.laguiklimoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME");
                    // Example: an empty filename disables saving, but a missing (null) one passes
                    // this check, so with the flag set savePlaylist still runs and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                /*
                 * Handle expanding the playlist in this thread with the
                 * provided parameters. First check if we should even proceed.
                 */
                    if (cancelled) {
                        // A cancel seen before any work starts ends the intent here, with no
                        // expander built and the shared playlist left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                if ((expander =
                                        new Playlist.PlaylistExpander(
                                                playlist.id, playlist.title))
                                        != null) {
                                    String[] files =
                                            res.getStringArray(filesResId);
                                    String[] tracks =
                                            res.getStringArray(titlesResId);
                                    String[] details =
                                            res.getStringArray(
                                                    descriptionsResId);
                                    String[] trackTypes =
                                            res.getStringArray(trackTypesResId);
                                    // The expander starts from only id and title, so the other
                                    // metadata is copied across by hand; a field not copied here
                                    // is lost from the expanded playlist.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.coverImage = playlist.coverImage;
                                    // build() yields a new playlist object that replaces the local
                                    // one; the shared field keeps the unexpanded playlist until
                                    // the success branch below.
                                    playlist = expander.expand(files,
                                            tracks, details, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // A cancel arriving while expand runs is caught here, after the work, and
                    // takes precedence over a built playlist.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Status becomes EXPANDED before AudioService is told and before the
                        // broadcast, and moves on only if saving was requested.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the service about expansion
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast the expanded playlist
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Save the expanded playlist if desired.
                        if (saveAfterExpanding) {
                            // Saving runs within the same intent, so the status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME");
                // SAVE always writes the shared playlist; savePlaylist reports ERROR_SAVING when
                // there is none.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.CANCEL".equals(action)) {
                // This won't happen here; it happens in onStartCommand()
            }
        }
	}

	/**
	 * Replaces the shared loader with one wrapping the playlist and writes through it; success
	 * returns early, and every other path, including a null playlist or a null or empty filename,
	 * falls through to ERROR_SAVING. Example: filename "" gives ERROR_SAVING and an error intent
	 * whose FILENAME extra is "".
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && ((filename != null)
				&& !"".equals(filename))) {
			// SAVING is set again here because the EXPAND path reaches this method without passing
			// the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(Audio595165_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					// An IOException is only logged; control leaves the if blocks and reaches the
					// error status below.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sent only after SAVED is stored, and carries just the filename, with no STATUS extra, unlike
	 * the error broadcast.
	 */
	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(localIntent);
	}
}
