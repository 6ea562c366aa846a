/*
 * Describes one playlist track as a parcelable value whose type decides how it is opened: assets
 * are read from the app's files, and http(s) FILE items count as downloadable. Two items are the
 * same track when uri, type and title match; description and the artist, album and year tags are
 * ignored. Parceling writes the six strings and then the type name, and CREATOR reads them back in
 * that same order.
 */
package com.mivorio.dev842139.app994010;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The type comes from the screen's *_track_types array:
 * "stream" (live stream), "file" (remote audio file), "asset" (a path inside the app's assets,
 * relative to the playlist's folder) or "podcast" (a feed that the playlist manager expands).
 */
public class AudioItem implements Parcelable {
	public enum Type {
		STREAM, FILE, ASSET, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The *_track_types arrays name the types in lower case. */
		public static Type fromString(String name) {
			// Locale.US keeps upper-casing the same whatever the device language, so "stream"
			// always becomes STREAM; a name that matches no constant makes valueOf throw
			// IllegalArgumentException.
			return valueOf(name.toUpperCase(Locale.US));
		}
	}

	/**
	 * One shared instance with public, writable fields, so a caller that sets a field on it
	 * changes it for every holder of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that isSameItem never matches. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file that is not a live stream. */
	public boolean isDownloadable() {
		return type == Type.FILE && hasShareableUri();
	}

	/** A web address. */
	public boolean hasShareableUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameItem(AudioItem other) {
		// A null uri never matches. Titles are compared with TextUtils.equals, so two null titles
		// match.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null a with a non-null b differs, and so does a non-null
		// a with a null b, through isSameItem.
		return a == null ? b == null : a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must stay in step with createFromParcel; the type is written by its
		// constant name.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The first three reads fill the constructor's uri, title and description; type waits
			// until after the three tags because it was written last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
