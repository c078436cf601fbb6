/*
 * Keeps the audio cache's entries in insertion order, keyed by remote URI, and implements
 * CacheBackend on them. Getters never add an entry: a missing URI gives a fresh empty CacheItem,
 * so its defaults come back. Setters create the entry on first use, and only status changes reach
 * the listener. The map is parcelled as a count followed by six fields per entry, which CREATOR
 * reads back in the same order; AudioCacheSaver and AudioCacheLoader store it in that form.
 */
package men.couinati.muslim;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

// The cache entries by URI; the listener is not parcelled
public final class AudioCacheMap implements CacheBackend, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	// The entry for the URI, added when missing
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The assignment inside put creates and stores the item in one step, so later setters on
		// the same URI edit this same object.
		if (item == null) items.put(fromUri, item = new CacheItem());
		return item;
	}

	@Override// CacheBackend
	public String getCacheDirPath() {
		return Environment.getExternalStorageDirectory() + "/Android/data/men.couinati.muslim/cache";
	}

	@Override// CacheBackend
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The empty item is not stored, so writes to the returned object are lost and hasItem
		// stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override// CacheBackend
	public void setSize(String fromUri, int size) {
		entry(fromUri).size = size;
	}

	@Override// CacheBackend
	public void setEntry(String fromUri, int size, CacheStatus status) {
		// Status is set last, so when the listener is told, the new size is already stored.
		setSize(fromUri, size);
		setStatus(fromUri, status);
	}

	@Override// CacheBackend
	public void setPath(String fromUri, String toPath) {
		entry(fromUri).path = toPath;
	}

	@Override// CacheBackend
	public void setStatus(String fromUri, CacheStatus status) {
		entry(fromUri).status = status;
		if (listener != null) listener.onStatusChanged(fromUri, status);
	}

	@Override// CacheBackend
	public void setPinned(String fromUri, boolean pinned) {
		entry(fromUri).pinned = pinned;
	}

	@Override// CacheBackend
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override// CacheBackend
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override// CacheBackend
	public boolean isCached(String fromUri) {
		// Reports the pinned flag, not whether the status is DOWNLOADED.
		return getItem(fromUri).pinned;
	}

	@Override// CacheBackend
	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override// CacheBackend
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/**
	 * For example, a URI ending in /a.mp3 gives its hash code in hex, a dash and a.mp3; a URI with
	 * no path segment gives the text null after the dash.
	 */
	@Override// CacheBackend
	public String getFileName(String fromUri) {
		// The hash keeps apart URIs that end alike
		return Integer.toHexString(fromUri.hashCode()) + "-" + Uri.parse(fromUri).getLastPathSegment();
	}

	@Override// CacheBackend
	public String generatePath(String fromUri) {
		return getCacheDirPath() + "/" + getFileName(fromUri);
	}

	@Override// Parcelable
	public int describeContents() {
		return 0;
	}

	@Override// Parcelable
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first so CREATOR knows how many six-field records follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			out.writeInt(item.size);
			// The status is written by name and read back with valueOf, so renaming a CacheStatus
			// constant stops older saved data from loading.
			out.writeString(item.status.name());
			out.writeInt(item.pinned ? 1 : 0);
			out.writeInt(item.position);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Entries go through entry(), so a URI repeated in the parcel fills one entry twice
			// instead of adding two.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.size = in.readInt();
				item.status = CacheStatus.valueOf(in.readString());
				item.pinned = in.readInt() != 0;
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
