/*
 * Holds an audio screen's tracks, its current index and play modes, together with the two helpers
 * that produce a playlist. PlaylistExpander builds one from parallel resource arrays, fetching
 * each podcast RSS feed and putting its episodes in its place. PlaylistLoader saves a playlist as
 * JSON in the app's files dir and restores it. setCurrentIndex keeps the index at -1 or at a valid
 * position, and moveToNext and moveToPrevious move it according to repeatMode. The expander and
 * loader record their progress in volatile state fields, so another thread can cancel them.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen in play order, with the current index and the play modes.
 * Assets are stored under the playlist's folder: an asset's path is folder + "/" + uri.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * One shared Random serves every shuffle.
	 */
	private static final Random random = new Random();

	public String id;
	public String title;
	public String folder;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means there is no current track; it is the start value and the value setCurrentIndex
	 * stores for any index out of range.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Example: on a 3-track playlist, setCurrentIndex(3) and setCurrentIndex(-2) both store
		// -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by isSameItem, so another AudioItem object for the same track is found; the
			// first match wins.
			if (items.get(i).isSameItem(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri returns -1 without scanning; otherwise the first exact match wins.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Playlists with null ids are never the same, not even as each other.
		return other != null && id != null && id.equals(other.id);
	}

	/** Marks the start of a comparison with isIdentical; it holds no state. */
	public static void beginComparison() {
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean isIdentical(Playlist other) {
		return isSamePlaylist(other) && hasSameOrder(other);
	}

	public boolean hasSameOrder(Playlist other) {
		// Order counts: the same tracks in a different order give false.
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameItem(other.items.get(i))) return false;
		}
		return true;
	}

	/** Reorders the tracks at random; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		// The current item is found again by equals after the permutation, so currentIndex follows
		// the same track rather than staying on the same slot.
		if (current != null) currentIndex = items.indexOf(current);
	}

	/**
	 * Moves to the next track. At the end ALL_TRACKS starts again at the first track and OFF
	 * stays; ONE_TRACK keeps the current track when it ended and otherwise moves as ALL_TRACKS.
	 * Returns false when there is no track to play next.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		// With no current track, the first track is chosen in any mode, even ONE_TRACK.
		if (currentIndex == -1) {
			currentIndex = 0;
			return true;
		}
		// A COMPLETED track under ONE_TRACK keeps its index and returns true, so the same track
		// plays again.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) return true;
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// Example: with 3 tracks at index 2, OFF returns false and the index stays 2, while
		// ALL_TRACKS (or a manual skip under ONE_TRACK) goes to 0.
		if (repeatMode == RepeatMode.OFF) return false;
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track; at the first track it wraps only while repeating. */
	public boolean moveToPrevious() {
		if (items.isEmpty()) return false;
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		// At index 0, any repeat mode wraps to the last track.
		if (currentIndex == 0 && repeatMode == RepeatMode.OFF) return false;
		// This also runs when there is no current track (-1): with 3 tracks it jumps to index 2 in
		// every mode.
		currentIndex = items.size() - 1;
		return true;
	}

	/** Whether the resource playlist holds a podcast feed, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		// Stops at the shorter array; a podcast entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from four parallel arrays (files, titles, descriptions, types). Podcast
	 * feed entries are fetched over HTTP and replaced by their episodes; build() returns null when
	 * a feed cannot be fetched or parsed, or when cancel() was called. The name is the playlist's
	 * title and its assets folder.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String imageUrl;
		public String author;
		public String link;

		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		/**
		 * Volatile, so a cancel() from another thread is seen by build() between entries and by
		 * the parse loop between events.
		 */
		private volatile State state = State.PENDING;
		/**
		 * Set only while readFeed runs, so cancel() can disconnect a fetch that is blocked on the
		 * network.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.name = title;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The arrays are kept as given and must line up: build reads types[i], and titles[i]
			// and descriptions[i], for each position in files.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public Playlist build() {
			// A cancel before build starts gives null without any work.
			if (state == State.CANCELLED) return null;
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = name;
			// The name serves as both the title and the assets folder.
			playlist.folder = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			for (int i = 0; i < files.length; i++) {
				AudioItem.Type type = AudioItem.Type.fromString(types[i]);
				if (type == AudioItem.Type.PODCAST) {
					try {
						// Episodes are appended at the feed's position. Example: files [a.mp3,
						// feed, b.mp3] give a.mp3, then the episodes, then b.mp3.
						readFeed(files[i], playlist);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						// A failure caused by cancel() leaves the state CANCELLED rather than
						// DONE, so isCancelled still reports it.
						if (state != State.CANCELLED) state = State.DONE;
						return null;
					}
					// parseFeed stops quietly when cancelled, so this check discards a partly read
					// feed.
					if (state == State.CANCELLED) return null;
				} else {
					playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			if (state == State.CANCELLED) return null;
			state = State.DONE;
			return playlist;
		}

		/**
		 * Adds the feed's episodes (each item's enclosure url, title and description) to the
		 * playlist, and fills its description, image url, author and link from the channel.
		 */
		private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
			HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			// The connection is published before the cancel check. A cancel that comes before this
			// line is caught by the check; one that comes after finds the connection and
			// disconnects it.
			connection = conn;
			if (state == State.CANCELLED) {
				conn.disconnect();
				throw new IOException("cancelled");
			}
			// Allows up to 15000 ms to connect and 15000 ms between reads.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			try {
				// Any status other than 200 aborts the whole build.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				parseFeed(parser, playlist);
			} finally {
				// Disconnecting in finally also runs on errors. Clearing the field stops a later
				// cancel() from touching a finished connection.
				conn.disconnect();
				connection = null;
			}
		}

		private void parseFeed(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException {
			// Without a <channel> element the feed fails at the end, even if items were read.
			boolean sawChannel = false;
			// Non-null only between <item> and </item>; it decides whether a title or description
			// goes to an episode or to the channel.
			AudioItem item = null;
			// Holds "image" while inside a channel-level <image> that has no href, so its <url>
			// child becomes imageUrl.
			String parent = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("channel".equals(tag)) {
						sawChannel = true;
					} else if ("item".equals(tag)) {
						// Each episode starts as a FILE with no uri.
						item = new AudioItem(null, null, null, AudioItem.Type.FILE);
					} else if ("image".equals(tag) && item == null) {
						// <itunes:image href="..."/> or <image><url>...</url></image>
						String href = parser.getAttributeValue(null, "href");
						// An href image fills imageUrl only when it is still null, while an
						// <image><url> below always overwrites it.
						if (href == null) parent = tag;
						else if (playlist.imageUrl == null) playlist.imageUrl = href;
					} else if ("enclosure".equals(tag) && item != null) {
						item.uri = parser.getAttributeValue(null, "url");
					} else if (item != null && ("title".equals(tag) || "description".equals(tag))) {
						// nextText leaves the parser on this element's END_TAG, so the next()
						// below moves past it. An element with child elements throws here, and
						// build returns null.
						String text = parser.nextText().trim();
						if ("title".equals(tag)) item.title = text; else item.description = text;
					} else if (item == null && "image".equals(parent) && "url".equals(tag)) {
						playlist.imageUrl = parser.nextText().trim();
					} else if (item == null && parent == null && ("description".equals(tag) || "link".equals(tag)
							|| "author".equals(tag))) {
						// An empty one, such as <atom:link href="..."/>, keeps what was read before.
						String text = parser.nextText().trim();
						if (text.length() > 0) {
							if ("description".equals(tag)) playlist.description = text;
							else if ("link".equals(tag)) playlist.link = text;
							else playlist.author = text;
						}
					}
				} else if (event == XmlPullParser.END_TAG) {
					if ("item".equals(parser.getName()) && item != null) {
						// An episode without an enclosure url is dropped.
						if (item.uri != null) playlist.items.add(item);
						item = null;
					} else if ("image".equals(parser.getName())) {
						// Any closing image tag clears parent, including that of an href image.
						parent = null;
					}
				}
				event = parser.next();
			}
			// Example: an HTML page or a feed with no <channel> fails here, and build returns
			// null.
			if (!sawChannel) throw new XmlPullParserException("not an RSS feed");
		}

		/** Stops an expansion under way; build() then returns null. */
		public void cancel() {
			// The state is set before disconnecting, so the IOException from the dropped
			// connection is read by build as a cancel.
			state = State.CANCELLED;
			// Copied to a local because readFeed may clear the field between the null check and
			// the call.
			HttpURLConnection conn = connection;
			if (conn != null) conn.disconnect();
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Writes a playlist with its save time to a file in the app's files dir, and reads it back.
	 * The file is a JSON object: timestamp (ms), the playlist's properties and modes, the current
	 * index and an items array (uri, title, description, artist, album, year, type).
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Public and volatile, so another thread may set CANCELLED. open then reads nothing, and
		 * the final LOADED, FAILED and SAVED steps of open and write don't overwrite it.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		/**
		 * The playlist to write; readPlaylist replaces it with what it read, so a later write
		 * saves that.
		 */
		private Playlist playlist;
		/**
		 * Kept from open for readPlaylist; it stays null until a file parses.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, unreadable contents make hasFailed true. */
		public void open(Context context, String filename) throws IOException {
			if (state == LoadState.CANCELLED) return;
			state = LoadState.LOADING;
			String text;
			try (FileInputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				text = out.toString("UTF-8");
			}
			try {
				json = new JSONObject(text);
				// getLong throws for a missing or non-numeric timestamp, so such a file counts as
				// failed even if the rest is valid.
				timestamp = json.getLong("timestamp");
				if (state != LoadState.CANCELLED) state = LoadState.LOADED;
			} catch (JSONException e) {
				e.printStackTrace();
				if (state != LoadState.CANCELLED) state = LoadState.FAILED;
			}
		}

		/** The playlist read by open, or null when nothing was read. */
		public Playlist readPlaylist(Context context) {
			if (json == null) return null;
			try {
				Playlist result = new Playlist();
				// write omits keys whose value was null, and optString with a null fallback reads
				// them back as null.
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.author = json.optString("author", null);
				result.link = json.optString("link", null);
				// An unknown enum name makes valueOf throw IllegalArgumentException, which is
				// caught below and fails the whole load.
				result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
				result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject itemJson = array.getJSONObject(i);
					// Every item needs a uri: getString throws when it is missing, and that fails
					// the whole playlist.
					AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title", null),
							itemJson.optString("description", null), AudioItem.Type.fromString(itemJson.optString("type")));
					item.artist = itemJson.optString("artist", null);
					item.album = itemJson.optString("album", null);
					item.year = itemJson.optString("year", null);
					result.items.add(item);
				}
				// Set after the items are added so that setCurrentIndex can check it; an index out
				// of range becomes -1.
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				playlist = result;
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				state = LoadState.FAILED;
				return null;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void write(Context context, String filename) throws IOException {
			if (playlist == null) throw new IOException("no playlist");
			state = LoadState.SAVING;
			String text;
			try {
				JSONObject root = new JSONObject();
				// The same time goes into the file and into this loader's timestamp.
				timestamp = System.currentTimeMillis();
				root.put("timestamp", timestamp);
				root.put("id", playlist.id);
				root.put("title", playlist.title);
				root.put("folder", playlist.folder);
				root.put("description", playlist.description);
				root.put("imageUrl", playlist.imageUrl);
				root.put("author", playlist.author);
				root.put("link", playlist.link);
				root.put("source", playlist.source.name());
				root.put("shuffleMode", playlist.shuffleMode.name());
				root.put("repeatMode", playlist.repeatMode.name());
				root.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("uri", item.uri);
					itemJson.put("title", item.title);
					itemJson.put("description", item.description);
					itemJson.put("artist", item.artist);
					itemJson.put("album", item.album);
					itemJson.put("year", item.year);
					itemJson.put("type", item.type.name().toLowerCase(java.util.Locale.US));
					array.put(itemJson);
				}
				root.put("items", array);
				text = root.toString();
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier contents of the file.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes("UTF-8"));
			}
			if (state != LoadState.CANCELLED) state = LoadState.SAVED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			// True during either kind of work, loading or saving.
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}
	}
}
