/*
 * Shows two song sections from Realm results: the built-in songs (bbmSongs) first, then the custom
 * songs. Each section is preceded by a header row when it is not empty. Both getItemViewType and
 * onBindViewHolder work from section sizes that count the header, so changes to that layout must
 * be kept in step in both places. Clicks and long clicks pass the Song to an optional listener.
 */
package com.belmerex.mbccommon.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belmerex.mbccommon.R2
import com.belmerex.mbccommon.model.Song
import io.realm.RealmResults

class SongAdapter(private val context: Context, private val bbmSongs: RealmResults<Song>, private val customSongs: RealmResults<Song>
                  , val listener: OnSongClickListener?)
    :RecyclerView.Adapter<RecyclerView.ViewHolder>()  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_HEADER) {
            val v = LayoutInflater.from(parent.context).inflate(R2.layout.item_header_song_list, parent, false)
            holder = HeaderViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R2.layout.item_song_list, parent, false)
            holder = SongViewHolder(v)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_SONG) {
            // With 3 built-in and 2 custom songs, bbmSize is 4. Positions 1 to 3 map to bbmSongs 0
            // to 2. Position 5 maps to customSongs[5-4-1] = customSongs[0]. With no built-in
            // songs, position 1 maps to customSongs[0].
            val song = if (bbmSize > 0 && position < bbmSize) bbmSongs[position - 1]
            else customSongs[position - bbmSize - 1]
            holder.itemView.findViewById<TextView>(R2.id.songTitle).text = song.name
            holder.itemView.setOnClickListener {
                this@SongAdapter.listener?.onSongClick(song)
            }
            holder.itemView.setOnLongClickListener {
                this@SongAdapter.listener?.onSongLongClick(song)
                // Returning true consumes the long press, so a click is not also delivered.
                true
            }
        }
        else {
            // Only the header at position 0 with built-in songs present gets the built-in title;
            // any other header belongs to the custom section.
            if (bbmSize > 0 && position == 0)
                holder.itemView.findViewById<TextView>(R2.id.headerTitle).text = context.getString(R2.StringRes.musique_babymoov_selection_text)
            else
                holder.itemView.findViewById<TextView>(R2.id.headerTitle).text = context.getString(R2.StringRes.musique_user_selection_text)
        }
    }

    // Each non-empty section starts with a header row
    override fun getItemViewType(position: Int): Int = when {
        bbmSongs.size > 0 && position == 0 -> TYPE_HEADER
        // The custom header comes after the built-in header and songs, at bbmSongs.size + 1. With
        // no built-in songs it is at position 0.
        customSongs.size > 0 && bbmSongs.size > 0 && position == bbmSongs.size + 1 || bbmSongs.size == 0 && position == 0 -> TYPE_HEADER
        else -> TYPE_SONG
    }

    // Section sizes include their header row
    val bbmSize: Int
        get() = if (bbmSongs.size > 0) bbmSongs.size + 1 else 0

    val customSize: Int
        get() = if (customSongs.size > 0) customSongs.size + 1 else 0

    /**
     * Two empty result sets give 0 rows and no headers.
     */
    override fun getItemCount(): Int = bbmSize + customSize

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_SONG = 1
    }

    class SongViewHolder(view: View): RecyclerView.ViewHolder(view)
    class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view)

    interface OnSongClickListener {
        fun onSongClick(song: Song)
        fun onSongLongClick(song: Song)
    }
}
