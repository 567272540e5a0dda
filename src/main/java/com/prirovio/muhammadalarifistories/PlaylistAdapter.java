package com.prirovio.muhammadalarifistories;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. The current row is marked with the player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface PlaylistItemClickListener {
    void onPlaylistItemClick(int position);
  }

  public interface PlaylistContextMenuListener {
    void onCreatePlaylistItemMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final PlaylistItemClickListener clickListener;
  private final PlaylistContextMenuListener contextMenuListener;
  private Playlist playlist;

  public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
      PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Null when there is no playlist or the position is out of range.
   */
  public AudioItem getItem(int position) {
    return null != playlist ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return null != playlist ? playlist.getCount() : 0;
  }

  /**
   * A click plays the row; a long press opens the row's context menu, whose choices reach the
   * activity's onContextItemSelected.
   */
  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.audio_list_row, parent, false);
    final RowHolder holder = new RowHolder(view);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != clickListener) {
          clickListener.onPlaylistItemClick(holder.getAdapterPosition());
        }
      }
    });
    view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
          ContextMenu.ContextMenuInfo menuInfo) {
        if (null != contextMenuListener) {
          contextMenuListener.onCreatePlaylistItemMenu(menu, holder.getAdapterPosition());
        }
      }
    });
    return holder;
  }

  /**
   * The current row shows play while playing or preparing and pause while paused; every other
   * row, and the current one when stopped, shows no mark.
   */
  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.titleView.setText(null != item && null != item.title ? item.title : "");
    int icon = 0;
    if (null != playlist && null != playlist.playerState && playlist.isCurrentIndex(position)) {
      switch (playlist.playerState) {
        case Playing:
        case Preparing:
          icon = R.drawable.ic_play_arrow_black_24dp;
          break;
        case Paused:
          icon = R.drawable.ic_pause_black_24dp;
          break;
        default:
          break;
      }
    }
    if (0 != icon) {
      holder.stateView.setImageResource(icon);
      holder.stateView.setVisibility(View.VISIBLE);
    } else {
      holder.stateView.setVisibility(View.GONE);
    }
  }

  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView titleView;
    final ImageView stateView;

    RowHolder(View itemView) {
      super(itemView);
      titleView = (TextView) itemView.findViewById(R.id.row_title);
      stateView = (ImageView) itemView.findViewById(R.id.row_state);
    }
  }
}
