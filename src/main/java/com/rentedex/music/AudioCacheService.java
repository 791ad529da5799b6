package com.rentedex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.rentedex.music.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that coordinates the "worker" services AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater and FileDownloader. It keeps
 * a cache map (statuses and paths of downloaded items) for every
 * selected source file, can merge a loaded map into the current one,
 * and saves unsaved changes when the last download finishes or
 * when the service gets destroyed.
 */
public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Stores cache maps collection with an associated key (file name)
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Receives download progress updates and errors
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Receives statuses from {@link AudioCacheSaver} service
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Receives statuses from {@link AudioCacheLoader} service
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Receives broadcasts from {@link AudioCacheUpdater} service
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Utility object that handles app notifications
	 */
	private NotificationManager notificationManager;
	/**
	 * Notification holder, it is used to update progress
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of a file that is currently being loaded,
	 * or empty string if there is no loading operation.
	 */
	private String loadingFileName;
	/**
	 * Name of currently selected loaded file name, for which
	 * cache map could be saved or loaded using {@link AudioCacheService#saveCache(String)}
	 * or {@link AudioCacheService#loadCache(String)} methods
	 */
	String currentFileName = "";
	/**
	 * Name of a file that is currently being saved,
	 * or empty string if there is no saving operation.
	 */
	private String savingFileName;
	/**
	 * Name of a cache file whose load waits until
	 * a running save operation finishes.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Last time when the cache map was changed
	 */
	private long lastActivityTime;
	/**
	 * Time when the last save of the cache map to a file was started
	 */
	private long lastSaveTime;
	/**
	 * Time when the running save was started
	 */
	private long saveStartTime;
	/**
	 * List of download keys which are currently in queue,
	 * until downloaded or error arrives
	 */
	private Set<String> pendingDownloads;
	/**
	 * Local broadcast manager, used to send various messages
	 * and error notifications to the interested parties
	 * (such as user interface)
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * External listener of item status changes
	 */
	private Listener listener;
	/**
	 * Keeps current cache map states, such as
	 * file statuses, downloaded file paths and
	 * pinning information
	 */
	AudioCacheMap cache;
	/**
	 * Counts started downloads; when it drops to zero
	 * the foreground notification gets removed.
	 * See {@link FileDownloaderReceiver#onReceive(Context, Intent)}
	 */
	private int activeDownloads;
	/**
	 * {@link AudioCacheMap} listener
	 */
	private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener() {
		/**
		 * Sends a deleted broadcast, or an error when delete op fails
		 */
		@Override public final void onDeleted(String key, String path, boolean deleted) {
			// When deleted is false, an error carrying the path is sent instead.
			if (deleted) sendDeletedBroadcast(key, path);
			else sendErrorBroadcast(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * See {@link AudioCache.Listener}
	 */
	private Listener cacheCallback = new Listener() {
		/**
		 * see {@link AudioCache.Listener#onStatusChanged(String, Status)}
		 */
		@Override public final void onStatusChanged(String key, Status status) {
			// This stamp is what makes isSaveDue true, so every reported status change leads to a
			// later save.
			lastActivityTime = System.currentTimeMillis();

			Intent i = new Intent();
			{
				// sending key and status to who can listen locally
				i.setAction("com.rentedex.music.AudioCache.broadcast.STATUS_CHANGE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status travels as its enum name, and receivers can turn it back with
				// Status.valueOf.
				i.putExtra("com.rentedex.music.extra.STATUS", status.name());
				i.putExtra("com.rentedex.music.extra.FILE", key);
			}
			broadcastManager.sendBroadcast(i);

			if (listener != null) listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Registers {@code cache} under {@code fileName} in {@link #cacheMaps},
	 * or removes the entry when {@code cache} is null.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cache) {
		// Null or empty names are ignored. ConcurrentHashMap accepts neither null keys nor null
		// values, so a null map removes the entry instead of being stored.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				// Created lazily and static, so registered maps are shared by all instances and
				// outlive a destroyed service.
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cache != null) {
				cacheMaps.put(fileName, cache);
				return;
			}
			cacheMaps.remove(fileName);
		}
	}

	/**
	 * Reads the "not found" flag of a cache file from shared preferences.
	 * @return {@code true} if the file was marked
	 * by {@link #markNotFound(Context, String)}.
	 * @see #markNotFound(Context, String)
	 */
	static boolean wasNotFound(Context context, String fileName) {
		boolean found = false;
		// fileName must not be null. An empty name returns false without reading preferences.
		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				// The preference file name and key prefix must match those used by markNotFound.
				found = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return found;
	}

	/**
	 * Starts {@link AudioCacheSaver} if save is due; {@link #savingFileName}
	 * prevents starting a save of the same file twice.
	 */
	private void saveIfChanged() {
		if (isSaveDue()) startSave(currentFileName, cache);
	}

	/**
	 * Registers the cache map and starts {@link AudioCacheSaver}
	 * as a foreground service with the specified file name.
	 */
	private void startSave(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// A second save of the name already being saved is skipped. savingFileName is cleared
			// when AudioCacheSaverReceiver sees that save end, and it is reset in onCreate and
			// onDestroy.
			if (!fileName.equals(savingFileName)) {
				// The saver intent carries only the file name, so the map is registered under that
				// name first.
				registerCacheMap(fileName, cache);
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				saveIntent.putExtra("com.rentedex.music.extra.FILENAME", fileName);
				// Set before the service starts, so a repeat call made in the meantime is refused.
				savingFileName = fileName;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * Returns a cache map that is already registered
	 * at this class static map collection.
	 * @see #cacheMaps
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) cache = cacheMaps.get(fileName);
		}
		return cache;
	}

	/**
	 * Sets a "not found" flag for {@code fileName} in shared preferences.
	 * @param fileName The name of the audio cache file to remember as not found
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Method allows to check if the cache map
	 * changed after it was last saved.
	 * @return {@code true} if save is due
	 */
	private boolean isSaveDue() {
		// Both times start at 0, so nothing is due until cacheCallback or a load stamps
		// lastActivityTime.
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Utility method that builds a download progress notification
	 * and keeps it ready to update its content every time
	 * when "download in progress" event is received.
	 * @return A {@code NotificationCompat.Builder}; text and progress,
	 * when changed, need a call to {@link NotificationManager#notify(int, Notification)}
	 * @see FileDownloaderReceiver
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id must match the one created in onCreate. setOnlyAlertOnce keeps
			// frequent progress updates silent.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Adds a key to the set of keys of running downloads
	 * of the {@link #cache} ({@link AudioCacheMap}).
	 * Receiver callback events use this data to check download statuses.
	 * @see FileDownloaderReceiver
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Sends an error broadcast with
	 * {@link Intent#CATEGORY_DEFAULT} category and an empty file extra.
	 */
	final void sendErrorBroadcast() {
		Intent i = new Intent();
		{
			i.setAction("com.rentedex.music.AudioCache.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.rentedex.music.extra.FILE", "");
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Saves the current cache map to a file that is associated
	 * with {@code fileName}, unless that file is already being saved.
	 * @see #startSave(String, AudioCacheMap)
	 */
	final void saveCache(String fileName) {
		startSave(fileName, cache);
	}

	/**
	 * Sets the progress data to an audio item with specific {@code key}
	 */
	public final void setProgress(String key, int progress) {
		if (cache != null) cache.setProgress(key, progress);
	}

	/**
	 * Sets the status to an audio item with specific {@code key}
	 */
	public final void setItemStatus(String key, Status status) {
		if (cache != null) cache.setStatus(key, status);
	}

	/**
	 * Sends a downloaded event local broadcast
	 * Intent with downloaded file information.
	 */
	final void sendDownloadedBroadcast(final String from, final String to) {
		Intent i = new Intent();
		{
			i.setAction("com.rentedex.music.AudioCache.broadcast.DOWNLOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// sending key and downloaded file path to who can listen locally
			i.putExtra("com.rentedex.music.extra.FROM_URI", from);
			i.putExtra("com.rentedex.music.extra.TO_PATH", to);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Method selects and switches the cache map of a
	 * specific audio cache file.
	 * @param key Audio cache file name to work with
	 * @param merge If true, an already registered map of {@code key}
	 * gets the current cache map merged into it before being selected.
	 * If no map is registered yet, a new empty one is selected and
	 * loading of the file is started.
	 */
	final void selectFile(String key, boolean merge) {
		AudioCacheMap newCache = getCacheMap(key);
		if (newCache == null) {
			// No map is registered yet. An empty one is selected and registered before loading
			// starts, so a later selectFile of the same key returns this same object.
			cache = new AudioCacheMap(cacheListener);
			// listening to status events from the new cache object
			cache.callback = cacheCallback;
			newCache = cache; // new cache
			registerCacheMap(key, newCache);
			loadCache(key);
		}
		else {
			// preparing to receive updates from the registered cache map
			newCache.listener = cacheListener;
			newCache.callback = cacheCallback;
			// merging statuses and paths from the current cache
			// into the registered map
			if (merge && cache != null) {
				// Skipped when the registered map is already the current one, so a map is never
				// merged into itself.
				if (newCache != cache) {
					newCache.mergeFrom(cache);
				}
			}
			cache = newCache; // selecting a loaded cache object
		}
		// Set after the map switch, so downloads requested before this point no longer match and
		// their results go to AudioCacheUpdater.
		currentFileName = key;
	}

	/**
	 * Starts a download of the item {@code key} of the current {@link #cache}
	 * through {@link FileDownloader} and shows a foreground notification.
	 * Progress and states of downloads are handled by {@link FileDownloaderReceiver}.
	 * @param key Key to determine what resource is this download request
	 * @param overwrite If true, even if file is already downloaded/ready,
	 * it will still be re-downloaded.
	 * @param autoplay Sets whether to signal autoplay when file gets downloaded
	 * @param autoplayIntent A pending intent that will be sent when the file
	 * is downloaded and autoplay is set
	 * @return {@code true} if request was either accepted by file downloader,
	 * already pending, or not needed because the file is already cached
	 */
	public final boolean download(final String key, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
		// A key already in pendingDownloads returns at once, so it is neither requested nor
		// counted twice.
		if (isPendingDownload(key)) return true;
		boolean started = false;
		if (cache != null && key != null && key.length() > 0) {
			if (!overwrite && cache.isCached(key)) {
				String path = cache.getPath(key);
				// A cached entry whose file has since vanished falls through to a fresh download
				// below.
				if (new File(path).exists()) {
					started = true;
					cache.setStatus(key, Status.READY); // to reset any left statuses
					Intent i = new Intent();
					{
						i.setAction("com.rentedex.music.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// sending key to who can listen locally
						i.putExtra("com.rentedex.music.extra.FROM_URI", key);
						// sending path to who can listen locally
						i.putExtra("com.rentedex.music.extra.TO_PATH", path);
					}
					broadcastManager.sendBroadcast(i);
				}
			}
			if (!started) {
				if (NetworkChecker.isConnected()) {
					// Clears the file name that the previous download's progress left in the shared builder.
					final Notification notification = getNotificationBuilder().setContentText("").build();
					// Raised only when FileDownloader is asked, whose result comes back. Each
					// DOWNLOADED, CANCELLED or ERROR result for a counted key lowers it again, and the
					// receivers reset a negative count to zero.
					activeDownloads++;
					// The service enters the foreground before the request is made. stopForeground(true) in
					// the receivers removes this notification once the count reaches zero.
					startForeground(R.id.audio_download_notification, notification);
					cache.setStatus(key, Status.QUEUED); // to reset any left statuses
					new File(cache.getDirectory()).mkdirs(); // creating necessary directories
					// The allocated path is stored in the map and read back for the request, so
					// the map and the downloader agree on the target.
					String path = cache.allocatePath(key);
					cache.setPath(key, path);
					Intent i = new Intent(this, FileDownloader.class);
					i.putExtra("com.rentedex.music.extra.FROM_URI", key);
					i.putExtra("com.rentedex.music.extra.TO_PATH", cache.getPath(key));
					i.putExtra("com.rentedex.music.extra.ACCEPT_HEADER", "audio/*");
					i.putExtra("com.rentedex.music.extra.AUTOPLAY", autoplay);
					// Results are later compared with currentFileName using this name. If another
					// file is selected before the download ends, the result goes to
					// AudioCacheUpdater instead.
					i.putExtra("com.rentedex.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
					i.putExtra("com.rentedex.music.extra.TIMESTAMP", System.currentTimeMillis());
					// if autoplay intent was passed as an argument,
					// then it will be delivered later
					if (autoplayIntent != null) i.putExtra("com.rentedex.music.extra.AUTOPLAY_INTENT", autoplayIntent);
					i.putExtra("com.rentedex.music.extra.OVERWRITE", false); // existing files were checked above
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html"); // not caching html error pages
					i.putStringArrayListExtra("com.rentedex.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(i);
					started = true;
					// Added only after the request is sent. The key leaves the set on a
					// DOWNLOADED, CANCELLED or ERROR result.
					addPendingDownload(key);
				}
			}
		}
		return started;
	}

	/**
	 * Starts {@link AudioCacheLoader} that reads a saved
	 * {@link AudioCacheMap} from the file {@code fileName}.
	 */
	final void loadCache(String fileName) {
		// A load of the name that is already loading is refused until AudioCacheLoaderReceiver
		// clears loadingFileName.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			// A load of the file being saved waits until AudioCacheSaverReceiver sees the save end.
			if (fileName.equals(savingFileName)) {
				pendingLoadFileName = fileName;
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.rentedex.music.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
		}
	}

	/**
	 * Sends an item deletion event locally
	 * @param key The key that was deleted from cache
	 * @param path The path that was deleted from cache directory
	 */
	final void sendDeletedBroadcast(final String key, final String path) {
		Intent i = new Intent();
		{
			i.setAction("com.rentedex.music.AudioCache.broadcast.DELETED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.rentedex.music.extra.FROM_URI", key);
			i.putExtra("com.rentedex.music.extra.TO_PATH", path);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sets pinned property of the specified item to the desired value
	 *
	 * @param key        Unique identifier is key/name of the file (remote source)
	 * @param keepSticky A boolean value to set to pinned property
	 */
	public final void setItemPinned(String key, boolean keepSticky) {
		if (cache != null) cache.setPinned(key, keepSticky);
	}

	/**
	 * Sends an error event locally
	 * @param key The key that has an error
	 * @param error Message that will be sent as error message extra
	 */
	final void sendErrorBroadcast(final String key, String error) {
		Intent i = new Intent();
		{
			i.setAction("com.rentedex.music.AudioCache.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.rentedex.music.extra.ERROR_MESSAGE", error);
			i.putExtra("com.rentedex.music.extra.FILE", key);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Determines whether specific key has a pending request
	 * @param key Resource key to find among {@link #pendingDownloads}
	 * @return {@code true} if this service has started a download
	 * by specified {@code key} that has not finished yet.
	 * @see #download(String, boolean, boolean, PendingIntent)
	 * @see FileDownloaderReceiver
	 */
	final boolean isPendingDownload(String key) {
		// False when the key is null or the set was dropped after emptying.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Downloads item only when it is not already downloaded
	 *
	 * @param key Unique identifier of the item
	 */
	@Override
	public final boolean downloadOverwriteless(String key) {
		return download(key, false, false, null);
	}

	@Override
	public final boolean deleteItem(final String fileName) {
		final String path;
		boolean started = cache != null && fileName != null && fileName.length() > 0;
		// Deletion proceeds only for a cached key; otherwise false is returned and nothing changes.
		if (started) started = cache.isCached(fileName);
		if (started) {
			path = cache.getPath(fileName);
			// true is still returned when the stored path is empty, even though nothing is
			// deleted.
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					final AudioCacheMap itemCache = cache;
					new DeleteFileTask(new DeleteFileTask.Callback() {
						// Runs once DeleteFileTask ends, and updates the map that held the item
						// when the delete began, even if the service was destroyed or another
						// file was selected meanwhile.
						@Override public final void onDeleted(boolean deleted) {
							if (deleted) {
								itemCache.setPinned(fileName, false);
								itemCache.setStatus(fileName, Status.READY);
								sendDeletedBroadcast(fileName, path);
							} else {
								sendErrorBroadcast(fileName, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// A file that is already gone is treated as deleted, but no deleted broadcast
					// is sent.
					cache.setPinned(fileName, false);
					cache.setStatus(fileName, Status.READY);
				}
			}
		}
		return started;
	}

	/**
	 * Returns cache item object of a cache with unique {@code key} value
	 *
	 * @param key Unique key for cache item
	 * @return {@link CacheItem} object associated with the unique key
	 */
	public final CacheItem getItem(String key) {
		// Returns CacheItem.empty() rather than null when no map is selected.
		if (cache != null) return cache.getItem(key);
		else return CacheItem.empty();
	}

	/**
	 * Asks the current cache map whether the item {@code key} is ready
	 * @param key The key/name of the file
	 * @return result of {@link AudioCacheMap#isReady(String)},
	 * or {@code false} if there is no cache map
	 * @see #isItemCached(String)
	 */
	public final boolean isItemReady(String key) {
		if (cache != null) return cache.isReady(key);
		else return false;
	}

	/**
	 * Determines whether cache map contains {@code key} as a key of any item
	 * @param key Unique key/name for the item
	 * @return {@code true} if such item was found
	 * @see AudioCacheMap#isCached(String)
	 */
	public final boolean isItemCached(String key) {
		if (cache != null) return cache.isCached(key);
		else return false;
	}

	/**
	 * Tries to acquire a path of an item with specific key value
	 *
	 * @param key Unique identifier is name of the file (remote source)
	 * @return Local file path to the cached item, or empty string if there is no cache map
	 */
	public final String getItemPath(String key) {
		String path;
		if (cache != null) path = cache.getPath(key);
		else path = "";
		return path;
	}

	/**
	 * Sends a load event local broadcast
	 * Intent with loaded audio cache file information.
	 */
	final void sendLoadedBroadcast(final String key) {
		Intent i = new Intent();
		{
			i.setAction("com.rentedex.music.AudioCache.broadcast.LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.rentedex.music.extra.FILENAME", key);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends a cancelled event local broadcast
	 * Intent with audio cache file information.
	 */
	final void sendCancelledBroadcast(final String fileName) {
		Intent i = new Intent();
		{
			i.setAction("com.rentedex.music.AudioCache.broadcast.CANCELLED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.rentedex.music.extra.FILENAME", fileName);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Service binder to directly access service methods
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned for every bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// initializing local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// initializing app notifications, but not showing them
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26; earlier versions ignore the channel id
		// given to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// hide notification from lockscreen
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// preparing a cache map and receiving its status updates
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			// The shared EMPTY map is replaced too, so callbacks are never attached to it.
			cache = new AudioCacheMap(cacheListener);
		}
		cache.callback = cacheCallback;
		// initializing receiver to listen local broadcasts
		// from "FileDownloader" service
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentedex.music.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.rentedex.music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.rentedex.music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.rentedex.music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.rentedex.music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		// initializing receiver to listen saved events
		// from "AudioCacheSaver" service
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentedex.music.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.rentedex.music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.rentedex.music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}
		// initializing receiver to listen loaded events
		// from "AudioCacheLoader" service
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentedex.music.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.rentedex.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.rentedex.music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.rentedex.music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			// Initialised here because the field starts as null.
			loadingFileName = "";
		}
		// initializing receiver to listen saved events
		// from "AudioCacheUpdater" service
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentedex.music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.rentedex.music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.rentedex.music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// unregistering receiver of "FileDownloader" broadcasts
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// unregistering receiver of "AudioCacheSaver" broadcasts
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged below, so a save still marked as running cannot block
			// the final save.
			savingFileName = "";
		}
		// unregistering receiver of "AudioCacheLoader" broadcasts
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		// unregistering receiver of "AudioCacheUpdater" broadcasts
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// saving unsaved changes
		saveIfChanged();
		// detaching listeners from the cache map, which stays
		// referenced by the static map collection
		if (cache != null) {
			// The map stays in cacheMaps after destruction. Its callbacks are detached so it no
			// longer reaches this instance.
			cache.callback = null;
			cache.listener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// Every start intent must carry an action; a null action throws here.
		if (action.equals("com.rentedex.music.AudioCache.action.START")) {
			// nothing to do here
		}
		else if (action.equals("com.rentedex.music.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
			// A missing name falls back to currentFileName. If both are empty, saveCache does
			// nothing.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
			// isSaveDue.
			boolean saveDue = !intent.getBooleanExtra("com.rentedex.music.extra.ONLY_IF_CHANGED", false) || isSaveDue();
			if (saveDue) saveCache(fileName);
		}
		else if (action.equals("com.rentedex.music.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			loadCache(fileName);
		}
		else if (action.equals("com.rentedex.music.AudioCache.action.SET_ITEM")) {
			// not handled
		}
		else if (action.equals("com.rentedex.music.AudioCache.action.DOWNLOAD")) {
			String fileName = intent.getStringExtra("com.rentedex.music.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.rentedex.music.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.rentedex.music.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.rentedex.music.extra.AUTOPLAY_INTENT");
			download(fileName, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.rentedex.music.AudioCache.action.DELETE")) {
			String fileName = intent.getStringExtra("com.rentedex.music.extra.FROM_URI");
			deleteItem(fileName);
		}
		// The system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	/**
	 * The local broadcast listener, which tracks
	 * download statuses from {@link FileDownloader} local
	 * broadcasts via {@link #broadcastManager}.
	 */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
		/**
		 * Handles local broadcast events from {@link FileDownloader},
		 * updating {@link #cache} ({@link AudioCacheMap}), the progress
		 * notification and the set of pending downloads. When the
		 * last pending download finishes, unsaved changes get saved
		 * and the foreground state is stopped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// the audio cache file name of the download is compared
			// with the current one; downloads of other files are
			// handed to "AudioCacheUpdater"
			String intentFileName = intent.getStringExtra("com.rentedex.music.extra.AUDIO_CACHE_FILENAME");
			// False for a null name. Two empty names compare equal, though, so a request made
			// while no file was selected still counts as current.
			boolean isCurrentCache = intentFileName != null && intentFileName.equals(currentFileName);

			if ("com.rentedex.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.rentedex.music.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Downloads of other files are still tracked when the current map already
					// reports their key as ready.
					if (isCurrentCache || cache.isReady(key)) {
						String path = intent.getStringExtra("com.rentedex.music.extra.TO_PATH");
						cache.setStatus(key, Status.DOWNLOADING);
						addPendingDownload(key);
						// notifying local listeners
						Intent i = new Intent();
						{
							i.setAction("com.rentedex.music.AudioCache.broadcast.DOWNLOADING");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.rentedex.music.extra.FROM_URI", key);
							i.putExtra("com.rentedex.music.extra.TO_PATH", path);
						}
						broadcastManager.sendBroadcast(i);
					}
				}
			}

			if ("com.rentedex.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.rentedex.music.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					boolean relevantUpdate = isCurrentCache || cache.isReady(key);
					if (relevantUpdate) {
						String path = intent.getStringExtra("com.rentedex.music.extra.TO_PATH");
						cache.setPinned(key, true); // sticky
						// Once the map reports this change through cacheCallback, lastActivityTime
						// passes lastSaveTime and saveIfChanged below has something to save.
						cache.setStatus(key, Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.rentedex.music.extra.AUTOPLAY", false)) {
							// signalling the requester that playback can begin
							PendingIntent pendingAutoplay = intent.getParcelableExtra("com.rentedex.music.extra.AUTOPLAY_INTENT");
							if (pendingAutoplay != null) {
								try {
									// A cancelled PendingIntent is ignored, and the download still
									// counts as complete.
									pendingAutoplay.send();
								} catch(PendingIntent.CanceledException ignore) {}
							}
						}
						// only downloads of the current file or ones
						// started by this service are counted
						boolean isQueued = isPendingDownload(key);
						// The membership test must run before the key is removed from
						// pendingDownloads below; otherwise a download this service started for
						// another file would never lower the count.
						boolean dequeueRequired = isCurrentCache || isQueued;
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// An empty set is dropped. addPendingDownload recreates it, and
							// isPendingDownload treats null as empty.
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						sendDownloadedBroadcast(key, path);
						// stopping foreground state when all downloads are done
						if (dequeueRequired) {
							activeDownloads--;
							// The map is saved before leaving the foreground, once the last
							// counted download has ended.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This also runs when the branch above ran: a download for another file whose
					// key is ready in the current map updates both maps.
					if (!isCurrentCache) {
						String path = intent.getStringExtra("com.rentedex.music.extra.TO_PATH");
						// updating the saved cache map of another file
						if (intentFileName != null && !intentFileName.isEmpty()
								&& key != null && !key.isEmpty()
								&& path != null && !path.isEmpty()) {
							Intent saveItem = new Intent("com.rentedex.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras are copied first, including the autoplay ones
							// that AudioCacheUpdaterReceiver reads later. The three extras below
							// then replace any with the same names.
							saveItem.putExtras(intent.getExtras());
							saveItem.putExtra("com.rentedex.music.extra.AUDIO_CACHE_FILENAME", intentFileName);
							saveItem.putExtra("com.rentedex.music.extra.KEY", key);
							saveItem.putExtra("com.rentedex.music.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, saveItem);
						}
					}
				}
			}

			if ("com.rentedex.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.rentedex.music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean relevantUpdate = isCurrentCache || cache.isReady(fromUri);
					if (relevantUpdate) {
						long progress = intent.getLongExtra("com.rentedex.music.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.rentedex.music.extra.TOTAL_BYTES", 0);
						String file = intent.getStringExtra("com.rentedex.music.extra.TO_PATH");
						if (file == null) file = "";
						else {
							// getting short (file name only) of full path
							int i = file.lastIndexOf('/');
							// A backslash is tried only when no slash is found. For example,
							// "/a/b/track.mp3" becomes "track.mp3", and a name with no separator
							// stays as it is.
							if (i < 0) i = file.lastIndexOf('\\');
							if (i >= 0) {
								file = file.substring(i + 1);
							}
						}
						// Byte counts are narrowed to int for the progress bar. The reused builder
						// keeps its title, icon and ongoing flag.
						Notification notification = getNotificationBuilder()
								.setContentText(file)
								.setProgress((int)max, (int)progress, false)
								.build();
						// Using the same id as startForeground replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.rentedex.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.rentedex.music.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.isReady(key)) {
						cache.setStatus(key, Status.CANCELLED);
						boolean dequeueRequired = isCurrentCache || isPendingDownload(key);
						if (dequeueRequired) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.rentedex.music.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.rentedex.music.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.isReady(key)) {
						cache.setStatus(key, Status.ERROR);
						boolean dequeueRequired = isCurrentCache || isPendingDownload(key);
						String error = intent.getStringExtra("com.rentedex.music.extra.ERROR_MESSAGE");
						// Without a message, the generic error broadcast with an empty file extra
						// is sent.
						if (error == null || error.length() == 0) sendErrorBroadcast();
						else sendErrorBroadcast(key, error);
						if (dequeueRequired) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receiver that tracks save statuses from
	 * {@link AudioCacheSaver}.
	 */
	public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.rentedex.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
				// Only the save this service started counts. Results for any other name, or
				// results arriving after savingFileName was reset, are ignored.
				boolean relevantUpdate = file != null && file.equals(savingFileName);
				if (relevantUpdate) {
					// The save counts from its start, so changes made while the saver wrote stay due.
					lastSaveTime = saveStartTime;

					Intent i = new Intent();
					{
						i.setAction("com.rentedex.music.AudioCache.broadcast.SAVED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.rentedex.music.extra.FILENAME", file);
					}
					broadcastManager.sendBroadcast(i);

					// Cleared before the waiting load starts, so a new save of the same file is
					// accepted again.
					savingFileName = "";
					// starting a load that waited for this save
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						// Cleared here as well, because loadCache leaves it set when it refuses a
						// name that is already loading.
						pendingLoadFileName = "";
					}
				}
			}

			else if ("com.rentedex.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
				boolean relevantUpdate = file != null && file.equals(savingFileName);
				if (relevantUpdate) {
					sendCancelledBroadcast(file);
					savingFileName = "";
					// A waiting load starts whether the save succeeded, was cancelled or failed.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			else if ("com.rentedex.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
				boolean relevantUpdate = file != null && file.equals(savingFileName);
				if (relevantUpdate) {
					sendErrorBroadcast();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receiver that tracks events
	 * from {@link AudioCacheLoader} service.
	 */
	public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.rentedex.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
				if (file != null && file.length() > 0) {
					boolean load = false;
					boolean fileNotFound = false;
					boolean isMergeAndDelete = intent.getBooleanExtra("com.rentedex.music.extra.MERGE_AND_DELETE", false);
					if (isMergeAndDelete) {
						// Only a file other than the current one is merged, and its map must
						// already be in cacheMaps; otherwise nothing is merged, deleted or
						// broadcast.
						if (!file.equals(currentFileName)) {
							AudioCacheMap loadedCache = getCacheMap(file);
							if (loadedCache != null) {
								load = true;
								// preparing to receive updates from the loaded cache map
								loadedCache.listener = cacheListener;
								loadedCache.callback = cacheCallback;
								// merging statuses and paths from the current cache
								// into the loaded map
								if (loadedCache != cache && cache != null) {
									loadedCache.mergeFrom(cache);
								}
								cache = loadedCache; // selecting a loaded cache object
								registerCacheMap(currentFileName, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. That copy is deleted because its entries
								// now live in the current map.
								File toDelete = getFileStreamPath(file);
								if (toDelete != null) {
									final String path = toDelete.getAbsolutePath();
									boolean isFile = toDelete.exists();
									if (isFile) {
										new DeleteFileTask(new DeleteFileTask.Callback() {
											@Override
											public void onDeleted(boolean deleted) {
												// result is ignored
											}
										}).execute(path);
									}
								}
								fileNotFound = true;
							}
						}
					}
					// The merged file is flagged in preferences so that wasNotFound reports it as
					// gone.
					if (load) markNotFound(AudioCacheService.this, file);
					// Removing by the merged name leaves the entry registered above under
					// currentFileName, because the two names differ on this path.
					if (fileNotFound) {
						// the merged file is no longer kept in the collection
						if (cacheMaps != null) cacheMaps.remove(file);
					}
					// Stamping lastActivityTime makes the merged map due for a save.
					if (load) {
						lastActivityTime = System.currentTimeMillis();
						sendLoadedBroadcast(file);
					}
					else if (!isMergeAndDelete && file.equals(currentFileName)) {
						// A plain load is applied only when it is for the current file; LOADED for
						// any other file is ignored here. selectFile finds the registered map and
						// merges the current entries into it.
						selectFile(file, true);
						if (file.equals(pendingLoadFileName)) pendingLoadFileName = "";
						lastActivityTime = System.currentTimeMillis();
						sendLoadedBroadcast(file);
						// Clearing loadingFileName lets loadCache accept this name again.
						loadingFileName = "";
					}
				}
			}

			else if ("com.rentedex.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
				boolean relevantUpdate = file != null && file.equals(loadingFileName);
				if (relevantUpdate) {
					sendCancelledBroadcast(file);
					loadingFileName = "";
				}
			}

			else if ("com.rentedex.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.rentedex.music.extra.MERGE_AND_DELETE", false);
				// A missing merge source is remembered and produces no error broadcast.
				if (isMergeAndDelete) markNotFound(AudioCacheService.this, file);
				else {
					boolean relevantUpdate = file != null && file.equals(loadingFileName);
					if (relevantUpdate) {
						sendErrorBroadcast();
						loadingFileName = "";
					}
				}
			}

			else if ("com.rentedex.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.rentedex.music.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.rentedex.music.extra.MERGE_AND_DELETE", false);
				// Errors while loading a merge source are not reported.
				if (!isMergeAndDelete) {
					boolean relevantUpdate = file != null && file.equals(loadingFileName);
					if (relevantUpdate) {
						sendErrorBroadcast();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receiver that tracks events from
	 * {@link AudioCacheUpdater} service.
	 */
	public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.rentedex.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.rentedex.music.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.rentedex.music.extra.PATH");
					if (intent.getBooleanExtra("com.rentedex.music.extra.AUTOPLAY", false)) {
						PendingIntent pendingAutoplay = intent.getParcelableExtra("com.rentedex.music.extra.AUTOPLAY_INTENT");
						if (pendingAutoplay != null) {
							try { pendingAutoplay.send(); }
							catch(PendingIntent.CanceledException ignore) {}
						}
					}
					// only downloads started by this service are counted
					boolean isQueued = isPendingDownload(key);
					// Only keys in pendingDownloads lower the count; the downloaded broadcast and
					// autoplay go out either way.
					if (isQueued) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						sendDownloadedBroadcast(key, path);
						// stopping foreground state when all downloads are done
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else sendDownloadedBroadcast(key, path);
				}
			}
			else if ("com.rentedex.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.rentedex.music.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isQueued = isPendingDownload(key);
					if (isQueued) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.rentedex.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.rentedex.music.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isQueued = isPendingDownload(key);
					if (isQueued) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
