/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each result through a local broadcast. A load reads a
 * file through a PlaylistLoader. An expand rebuilds the static currentPlaylist with tracks from
 * four string-array resources and can then save it. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so other components can query it through readStatus. A
 * cancel intent is acted on in onStartCommand on the main thread, which flags the running loader
 * or expander that the worker thread checks afterwards.
 */
package com.calvonor.ahsanstudio.app354;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587859691_9c722f66b3_PlaylistManager extends IntentService {

	/**
	 * Also the SharedPreferences file name used by saveStatus and readStatus, so both read and
	 * write the same store.
	 */
	private static final String PACKAGE = "com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.calvonor.ahsanstudio.app354.PlaylistManager";

	// Intent actions
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";

	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

	// Intent broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";

	// Params
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance. The load and expand handlers replace it before
	 * they broadcast, so a receiver calling getCurrentPlaylist already sees the new playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent may be using them on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistBuilder expander;

	/**
	 * Mirrored under the key "STATUS" by setStatus; broadcastError and the not-loaded broadcast
	 * send whatever value it holds at that moment.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent and never cleared within this instance, so every later load or
	 * expand that checks it on this instance ends as cancelled.
	 */
	volatile private boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1587859691_9c722f66b3_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only runs when
		// maxAgeMillis > 0.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return(i);
	}

	public Audioplayer_1587859691_9c722f66b3_PlaylistManager() {
		super("Audioplayer_1587859691_9c722f66b3_PlaylistManager");
	}

	/**
	 * Returns null on cancel, abort, stale file, missing file or read error. Cancel leaves the
	 * status untouched, still LOADING; the other failures set their own status. Each
	 * call replaces loader so a cancel reaches the current load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request rather than from when reading finished.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// the load was cancelled or aborted
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(playlist);
				}

				if (maxAgeMillis > 0) {
					// With maxAgeMillis 86400000 and a file stamped 25 hours earlier, age is
					// 90000000 and the result is STALE. A timestamp later than now gives a
					// negative age, which is also treated as STALE.
					long age = currentTimeMillis - loader.timestamp;
					if (age < 0 || age > maxAgeMillis) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
						return(playlist);
					}
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				// valueOf throws on a name that is not a PlaylistStatus constant. Values written
				// by saveStatus always come from name(), so they read back here without error.
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return(status);
	}

	public static String getActionPrefix() {
		// It cuts "action.LOAD" off the end of ACTION_LOAD, which leaves PACKAGE followed by a
		// trailing ".".
		return (ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length()));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if (playlist != null && filename != null && !"".equals(filename)) {
				// Setting SAVING here also keeps onDestroy from cancelling the loader while it
				// writes the file.
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached when the playlist is null, the filename is null or empty, or save threw
		// IOException. All of these report ERROR_SAVING with an error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// saveStatus uses commit, which writes synchronously, so a readStatus from another
		// component after this returns sees the new value.
		saveStatus("STATUS", this.status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status goes out as it is at send time, so every caller sets the failure status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(Audioplayer_1587859691_9c722f66b3_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Unless the status is SAVING, a loader still pending or running is marked cancelled. An
	 * expander still pending or running is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Attempt to stop the PlaylistManager gracefully if the user tries to close the app during loading/expanding
		if (status != PlaylistStatus.SAVING) {
			// During SAVING, loader is the instance that savePlaylist created to write the file,
			// so it is left to finish.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// there is a load or SAVE operation in-progress
					loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// there is an expand operation in-progress
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is saved before the filename is checked, so isLoadingOrExpanding reports
				// true even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86400000 ms (24 hours).
				// createLoadIntent always passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The flag catches a cancel that arrived while loading. The check on loader
					// and expander below catches a cancel from onDestroy, which sets only their
					// state.
					if (this.cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// the user cancelled the load or expand operation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is assigned before the broadcast is sent, so
							// receivers reading it see the loaded playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// When nothing is loaded yet, EXPANDING is recorded and then replaced by
				// ERROR_EXPANDING in the final else, with neither filename nor id in the
				// broadcast.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					Resources resources;
					String playlistId = oldPlaylist.id;
					String filename = null;
					boolean saveAfterExpanding = false;

					// Each of the four IDs must name a string-array resource for the
					// getStringArray calls below to succeed; 0 is used only when the extra is
					// missing.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving follows only when the boolean extra is true and the filename is not
					// empty. A true flag with a missing filename still calls savePlaylist, which
					// then reports ERROR_SAVING.
					if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = true;
					}
					if (this.cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null && (resources = getResources()) != null) {
						this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

							// The builder starts from the old id and title and copies these four
							// fields, so the new playlist keeps the old metadata and only gains
							// the resource tracks.
							expander.sourceUrl = oldPlaylist.sourceUrl;
							expander.artwork = oldPlaylist.artwork;
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;

							newPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}

					// A cancel from onStartCommand or onDestroy while build ran marks the
					// expander, so the newly built playlist is dropped and currentPlaylist stays
					// the old one.
					if (this.expander != null && this.expander.isCancelled()) {
						// the user cancelled the load or expand operation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(oldPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// The expanded broadcast is sent before saving, so listeners learn of the
						// new playlist even if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A save always writes the current shared playlist; this intent carries only the
				// filename.
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing here, cancelled is checked at various points when loading or expanding
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent works through queued intents in order. Handling cancel here lets it reach
		// an operation that is still running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still passed on and queued, where onHandleIntent treats it as a
		// no-op.
		return(super.onStartCommand(intent, flags, startId));
	}
}
