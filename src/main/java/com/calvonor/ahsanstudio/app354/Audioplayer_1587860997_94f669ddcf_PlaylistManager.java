/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand sees every intent on the main
 * thread first, so a cancel request can flag the loader and expander that onHandleIntent is using.
 * Each step records its status both in a volatile field and in private shared preferences, so
 * other components can poll it through the static getStatus helpers. A loaded or expanded playlist
 * is stored in the static sharedPlaylist before its broadcast goes out, so receivers can fetch it
 * with getSharedPlaylist.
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

public class Audioplayer_1587860997_94f669ddcf_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.action.SAVE";
	public static final String ACTION_ERROR = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.PLAYLIST_ID";

	private final static String ACTION_PREFIX = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.";
	private final static String PREF_NAME = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager";
	private final static String PREF_STATUS   = "STATUS";

	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
	 * is never reset, so it lasts for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Copy of the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader from the latest load or save, so cancel requests and onDestroy can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives this service instance; expand requests read their input from it, and
	 * the loaded and expanded broadcasts replace it.
	 */
	private static Playlist sharedPlaylist;

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a playlist loaded through this
	 * intent is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587860997_94f669ddcf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Uses commit rather than apply, so the status is written before the next step runs and the
	 * static readers see it in order.
	 */
	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	public Audioplayer_1587860997_94f669ddcf_PlaylistManager() {
		super("Audioplayer_1587860997_94f669ddcf_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one at a time, so a cancel that waited in
		// the queue could only act after the current job ended; checking here on the main thread
		// lets it reach a job that is still running.
		if  (intent != null) {
			final String action = intent.getAction();
			if  (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel loading the playlist.
					loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}

				if (expander != null) {
					// Cancel expanding the playlist.
					expander.cancel();
				}

				// No need to continue.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if  (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; intents from createLoadIntent
				// always carry 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);
				} else {
					Playlist playlist = loadPlaylist(filename,  maxAgeMillis);
					// A cancelled load returns null and leaves the status at LOADING, so
					// cancellation has to be checked here before null is taken to mean not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING, and
						// that status goes out with the broadcast.
						if (playlist == null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(result);
						} else {
							broadcastPlaylistLoaded(playlist, filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist that an earlier load or expand already placed in
				// sharedPlaylist.
				Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldPlaylistId = oldPlaylist.id;

					// A missing resource id defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING
					// for it.
					boolean shouldSave = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the old id and title, so receivers see the same
							// EXTRA_PLAYLIST_ID after expanding.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id,  oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = oldPlaylist.author;
								expander.artwork = oldPlaylist.artwork;
								expander.description = oldPlaylist.description;
								expander.sourceUrl = oldPlaylist.sourceUrl;

								expandedPlaylist = expander.addTracks(files,  titles,  descriptions,  trackTypes).build();
							}
						}
					}

					// A cancel sent during addTracks or build marks the builder, and that is
					// checked before the result is used.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called before broadcastPlaylistExpanded swaps in the new playlist, so it
						// gets the old one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);

						// Saving runs after the expanded broadcast, so receivers hear of the
						// expansion first and of the save separately.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or moves to ERROR_SAVING, so this line only marks
				// the time before that check.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	/**
	 * Updates the field and the preference together, so the broadcasts and the static readers
	 * report the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS,  status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * The save runs through a PlaylistLoader built around the playlist, and it is stored in the
	 * shared loader field, so later cancel requests and onDestroy see the save rather than an
	 * earlier load.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					  loader.save(this, filename);

					  setStatus(PlaylistStatus.SAVED);
					  broadcastSaved(filename);
				} catch (IOException e) {
					  e.printStackTrace();

					  setStatus(PlaylistStatus.ERROR_SAVING);
					  broadcastError(filename,  null);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.load(this,  filename);

				// A cancelled load leaves the status unchanged; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// The loader was cancelled or failed.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillis = now - loader.timestamp;
					// Example: with maxAgeMillis 1000 and a timestamp 1500 ms before now, the age
					// 1500 exceeds 1000 and the playlist is STALE; a timestamp after now gives a
					// negative age, which is also STALE; maxAgeMillis 0 or less skips the check.
					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only after the staleness check passes, so stale
						// data never becomes a Playlist.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// Just return a null playlist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before sending, so receivers can read it at once through getSharedPlaylist.
			sharedPlaylist = playlist;
			result.putExtra(EXTRA_FILENAME, filename);
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(result);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);

			// Replaces the playlist that was expanded.
			sharedPlaylist = playlist;
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(result);
		}
	}

	private void broadcastSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);

		result.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(result);
	}

	private void broadcastError(String filename,  String playlistId) {
		Intent result = new Intent();
		result.setAction(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers tell error kinds apart, such as cancelled versus failed, only through this
		// status name.
		result.putExtra(EXTRA_STATUS,  status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
		}

		localBroadcastManager.sendBroadcast(result);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}

		// The builder is cancelled in any status when it is still pending or running.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
}
