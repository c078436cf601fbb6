/*
 * Serves rows from the current playlist to a list view in the platform's two-line layout, and a
 * row's id is its position. Setting a new playlist tells the list to redraw. A null playlist gives
 * zero rows and null items.
 */
package men.couinati.muslim;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

// The rows of the track list: a track's title and description, the current track in bold
public class TrackListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Playlist playlist;

    public TrackListAdapter(Context context, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (playlist != null) ? playlist.getItemCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Inflating with attachToRoot false leaves adding the
        // row to the list view.
        View row = (convertView != null) ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(item.getTitle());
        // The typeface is set on every bind, not only for the current track, so a recycled row
        // that was bold turns normal again.
        title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        return row;
    }
}
