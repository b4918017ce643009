package com.mivorio.dev681525.app842056;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, in display order, with a cursor (current index) that moves in play
 * order. The id is the playlist id "AudioNNNNNN/playlist_K", which is also the asset folder.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum CreateMode { AUTOMATIC }

	/**
	 * Why the cursor moves on: a user's request, or the end of the current track (where
	 * ONE_TRACK repeats the track).
	 */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	private static final Random random = new Random();

	public String id;
	/** Asset folder; equals the id. */
	public String folder;
	public String title;
	public String ownerClassName;
	public CreateMode createMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String description;
	public String author;
	public String artwork;
	public String imageUrl;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Shuffled play order (indices into items), or null until shuffle() builds one. */
	private int[] shuffledOrder;

	Playlist(String id, List<AudioItem> tracks) {
		this.id = id;
		this.folder = id;
		if (tracks != null) {
			items.addAll(tracks);
		}
	}

	public int size() {
		return items.size();
	}

	/**
	 * The item at index, or null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when there is no current item. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** The uri at index, or null when out of range. */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			String itemUri = items.get(i).uri;
			if ((itemUri != null) && itemUri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same playlist: other is non-null and has the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/** Same object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Same play order: the same object, which holds one order. */
	public boolean hasSameOrder(Playlist other) {
		return this == other;
	}

	/**
	 * Moves the cursor to the next track in play order. At the end, ALL_TRACKS wraps and the
	 * other modes stay; at the end of a track ONE_TRACK stays on it. With no current track it
	 * moves to the first in play order.
	 *
	 * @return whether there is a track to play at the cursor
	 */
	public boolean next(AdvanceReason reason) {
		return move(reason, 1);
	}

	/**
	 * Moves the cursor to the previous track in play order; ALL_TRACKS wraps at the start.
	 *
	 * @return whether there is a track to play at the cursor
	 */
	public boolean previous() {
		return move(AdvanceReason.MANUAL, -1);
	}

	private boolean move(AdvanceReason reason, int step) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		int[] order = getPlayOrder();
		int position = -1;
		for (int i = 0; i < count; i++) {
			if (order[i] == currentIndex) {
				position = i;
			}
		}
		if (position == -1) {
			position = (step > 0) ? 0 : count - 1;
		} else if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK)) {
			return true;
		} else {
			position += step;
			if ((position < 0) || (position >= count)) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				position = (position + count) % count;
			}
		}
		currentIndex = order[position];
		return true;
	}

	private int[] getPlayOrder() {
		if ((shuffleMode == ShuffleMode.SHUFFLE)
				&& ((shuffledOrder == null) || (shuffledOrder.length != items.size()))) {
			shuffle();
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffledOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * Builds a new shuffled play order; the list order is kept.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffledOrder = new int[order.size()];
		for (int i = 0; i < shuffledOrder.length; i++) {
			shuffledOrder[i] = order.get(i);
		}
	}

	/**
	 * Whether the track types hold a "playlist" entry, which the manager expands.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		for (String type : context.getResources().getStringArray(typesId)) {
			if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before the same-object check; there is no shared state to bring in line.
	 */
	public static void checkConsistency() {
	}

	/**
	 * Builds a playlist from the four track arrays. On the screen it builds in place (from
	 * resources, or a track-less skeleton); in a manager it also expands each "playlist" entry
	 * into the remote tracks of the M3U at its URL. build() returns null on failure or cancel.
	 */
	public static class PlaylistExpander {
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		public String id;
		public String title;
		public String ownerClassName;
		public CreateMode createMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String artwork;
		public String imageUrl;

		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile int stage = PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
				int descriptionsId, int typesId) {
			return expand(context.getResources().getStringArray(filesId),
				context.getResources().getStringArray(titlesId),
				context.getResources().getStringArray(descriptionsId),
				context.getResources().getStringArray(typesId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public Playlist build() {
			stage = RUNNING;
			try {
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				int count = (files != null) ? files.length : 0;
				for (int i = 0; i < count; i++) {
					if (cancelled) {
						return null;
					}
					AudioItem.Type type = AudioItem.Type.parse(at(types, i));
					if (type == AudioItem.Type.PLAYLIST) {
						List<AudioItem> entries = fetchM3u(files[i], at(descriptions, i));
						if (entries == null) {
							return null;
						}
						tracks.addAll(entries);
					} else {
						tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
				if (cancelled) {
					return null;
				}
				Playlist playlist = new Playlist(id, tracks);
				playlist.title = title;
				playlist.ownerClassName = ownerClassName;
				playlist.createMode = createMode;
				playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
				playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
				playlist.description = description;
				playlist.author = author;
				playlist.artwork = artwork;
				playlist.imageUrl = imageUrl;
				return playlist;
			} finally {
				stage = DONE;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return stage == PENDING;
		}

		public boolean isRunning() {
			return stage == RUNNING;
		}

		private static String at(String[] values, int index) {
			return ((values != null) && (index < values.length)) ? values[index] : null;
		}

		/**
		 * One remote track per entry of the M3U at url: title from #EXTINF, else the file name.
		 * Null when the list cannot be fetched.
		 */
		private List<AudioItem> fetchM3u(String url, String description) {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			HttpURLConnection connection = null;
			try {
				URL base = new URL(url);
				connection = (HttpURLConnection) base.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() / 100 != 2) {
					return null;
				}
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String extinfTitle = null;
				String line;
				while ((line = reader.readLine()) != null) {
					if (cancelled) {
						return null;
					}
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						extinfTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					} else if ((line.length() > 0) && !line.startsWith("#")) {
						String entry = new URL(base, line).toString();
						String name = entry.substring(entry.lastIndexOf('/') + 1);
						String entryTitle = ((extinfTitle != null) && (extinfTitle.length() > 0))
							? extinfTitle : name;
						entries.add(new AudioItem(entry, entryTitle, description, AudioItem.Type.REMOTE));
						extinfTitle = null;
					}
				}
				reader.close();
				return entries;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files dir. Loading takes two steps on the
	 * manager's worker thread: load() reads the file and its saved timestamp, createPlaylist()
	 * hands over the playlist. Setting state to CANCELLED (from any thread) cancels a load.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when it is absent, IOException when it cannot be
		 * read or parsed.
		 */
		public void load(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			String text;
			try {
				FileInputStream in = context.openFileInput(filename);
				try {
					text = readAll(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			}
			finish(LoaderState.FINISHED);
		}

		private void finish(LoaderState value) {
			if (state != LoaderState.CANCELLED) {
				state = value;
			}
		}

		/** The playlist read by load(), or null. */
		public Playlist createPlaylist(Context context) {
			return (state == LoaderState.FINISHED) ? playlist : null;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			timestamp = System.currentTimeMillis();
			byte[] bytes;
			try {
				JSONObject json = toJson(playlist);
				json.put("timestamp", timestamp);
				bytes = json.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Cannot write playlist " + filename, e);
			}
			try {
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
			finish(LoaderState.FINISHED);
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private static String readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("folder", playlist.folder);
			json.put("title", playlist.title);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("createMode", (playlist.createMode != null) ? playlist.createMode.name() : null);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playbackState", playlist.playbackState.name());
			json.put("currentIndex", playlist.currentIndex);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("artwork", playlist.artwork);
			json.put("imageUrl", playlist.imageUrl);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.key);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
					string(track, "description"), AudioItem.Type.parse(string(track, "type")));
				item.artist = string(track, "artist");
				item.album = string(track, "album");
				item.year = string(track, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(string(json, "id"), items);
			playlist.folder = string(json, "folder");
			playlist.title = string(json, "title");
			playlist.ownerClassName = string(json, "ownerClassName");
			String createMode = string(json, "createMode");
			playlist.createMode = (createMode != null) ? CreateMode.valueOf(createMode) : null;
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			playlist.description = string(json, "description");
			playlist.author = string(json, "author");
			playlist.artwork = string(json, "artwork");
			playlist.imageUrl = string(json, "imageUrl");
			return playlist;
		}

		private static String string(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
