/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts and a status saved in shared preferences. A load reads a file
 * through a Playlist.PlaylistStore, may reject it as too old, and on success publishes it as the
 * static current playlist. An expand rebuilds the current playlist from four string-array
 * resources through a Playlist.PlaylistExpander and can then save it. A cancel intent is caught in
 * onStartCommand on the main thread and flags the running store or expander, which the worker
 * thread checks afterwards.
 */
package com.solretia.songs.bryou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585251762_62966329c2_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of the action and broadcast names, also returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.solretia.songs.bryou.Audioplayer_1585251762_62966329c2.PlaylistManager.";

	/**
	 * Name of the preferences file that holds the last status, so other components can read it
	 * through getStatus without binding to the service.
	 */
	private static final String PREFERENCES_NAME = "com.solretia.songs.bryou.Audioplayer_1585251762_62966329c2.PlaylistManager";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";    //  key of 'load playlist' action
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";    //  key of 'expand playlist' action
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";    //  key of 'save playlist' action
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";    //  key of 'cancel save/load/expand' action

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.solretia.songs.bryou.PlaylistManager.extra.FILENAME";    //  key of extra that holds filename where to save or from where to load playlist
	static final String EXTRA_STATUS = "com.solretia.songs.bryou.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.solretia.songs.bryou.PlaylistManager.extra.PLAYLIST_ID";    //  id of broadcasted playlist
	/**
	 * Long extra in milliseconds; 0 or less disables the age check, and an intent without it gets
	 * a default of one day in onHandleIntent.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.solretia.songs.bryou.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four int extras are resource ids of string arrays read during expansion; a missing
	 * extra becomes 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.solretia.songs.bryou.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.solretia.songs.bryou.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solretia.songs.bryou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.solretia.songs.bryou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solretia.songs.bryou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it is volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can reach
	 * the operation the worker thread is running.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;


	/**
	 * Static, so it outlives each service instance; it is set by a successful load or expand
	 * broadcast or by setCurrentPlaylist, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last setStatus call; error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Passes 0 as max age, so the file loads whatever its age, unlike a load intent without that
	 * extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585251762_62966329c2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		//  max age parameter (0 = no constraint)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates an IntentService.
	 */
	public Audioplayer_1585251762_62966329c2_PlaylistManager() {
		super("Audioplayer_1585251762_62966329c2_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because queued intents run one at a time, so
		// a cancel queued behind a running load would arrive only after it ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent then does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		//  stop playlist file loading/storing operation
		if (status != PlaylistStatus.SAVING && (playlistStore != null)) {
			if (playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING || playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		//  stop playlist expanding operation
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel overrides the result, even when the playlist was fully loaded.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						//  cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// setStatus must come before broadcastError, which copies the status name
						// into the broadcast.
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							//  playlist loaded and broadcast success message
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							//  error
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					// A null or empty filename fails without touching the store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist already published by a load, an expand or
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					//  nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// With filename "" this is false whatever the flag says; a null filename
					// passes here and is then rejected by savePlaylist with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				//  create the expanded playlist from the current playlist
				Playlist extendedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand runs, so a cancel arriving meanwhile
						// can reach it.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (playlistExpander != null) {
							final String[] paths = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.coverPath = playlist.coverPath;
							playlistExpander.genre = playlist.genre;

							extendedPlaylist = playlistExpander.expand(paths, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is read from the expander itself, since the cancel flag may be set
				// after the check above.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// On success the order is: status EXPANDED, AudioService notified, broadcast
					// that also replaces the current playlist, then the optional save, which moves
					// the status on to SAVED or ERROR_SAVING.
					if (extendedPlaylist != null) {
						//  playlist extended successfully
						setStatus(PlaylistStatus.EXPANDED);

						//  notify audio service that the playlist has been expanded
						AudioService.onPlaylistExpanded(extendedPlaylist);

						//  broadcast success message containing extended playlist
						broadcastPlaylistExpanded(extendedPlaylist);

						//  save expanded playlist if requested
						if (saveAfterExpanding) {
							savePlaylist(extendedPlaylist, filename);
						}
					} else {
						//  broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; with no current playlist savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//  cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Receivers get only the filename and id; the playlist itself is reached through
	 * getCurrentPlaylist, which this method sets.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why the load gave nothing, for example STALE, NOT_FOUND
		// or ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Filename and playlist id are added only when known, so receivers must allow for either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Load playlist from given file
	 *
	 * @param filename file to load playlist from
	 * @param maxAge   maximum age in milliseconds, 0 or less for no constraint
	 * @return loaded playlist, null if loading failed
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
					final long age = currentTimeMillis - playlistStore.savedAtMillis;
					//  if age is not available or older than maximum age, mark playlist as stale, otherwise continue
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Any failed precondition or an IOException falls through to the ERROR_SAVING tail below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error report that every other path reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting the status lets getStatus answer for callers in other components.
		putStatus(PREF_STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS_KEY)) {
			String statusStr = sp.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
