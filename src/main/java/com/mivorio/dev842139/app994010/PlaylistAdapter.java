/*
 * Binds a Playlist to a RecyclerView. The row count and row contents are read from the playlist at
 * bind time, so changes to it show only after setPlaylist or a notify call. Each row inflates
 * rowLayout, whose R.id.title, R.id.description and R.id.state views the binding uses. The
 * ViewHolder passes taps and context-menu requests to the listeners with the adapter position, and
 * skips rows that have no position.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track (title, description); the current track is marked with
 * the playlist's player state. A tap calls onItemClick, a long press opens the context menu
 * through onItemContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; the list is then empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since no per-row changes are worked out.
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, or null for a bad position. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Positions come from getItemCount, so the item is non-null as long as the playlist hasn't
		// changed since the last notify.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A null or empty description is hidden instead of being shown as empty text.
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
		boolean current = playlist.isCurrentIndex(position);
		// The activated flag marks the current row, so the row's background styling can show it.
		holder.itemView.setActivated(current);
		if (current) {
			// Paused shows the pause icon and any other state shows the play icon; the content
			// description is the state's name, such as Paused.
			holder.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			holder.state.setContentDescription(playlist.playerState.name());
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// Recycled holders that once showed the marker are reset here.
			holder.state.setVisibility(View.GONE);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
			state = (ImageView) view.findViewById(R.id.state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION occurs while a row is being removed or before layout; the tap is then
			// dropped, as it is when no listener was given.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null) clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The same position check applies to long presses, so the menu listener never gets
			// NO_POSITION.
			if (position != RecyclerView.NO_POSITION && menuListener != null) menuListener.onItemContextMenu(menu, position);
		}
	}
}
