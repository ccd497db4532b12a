/*
 * Supplies a list view with one row per Song from the caller's list, which is held by reference,
 * so later changes to that list show in counts and rows. getView reuses or inflates a song_item
 * row, fills its title, artist and time, and passes the image URL to the adapter's own
 * ImageLoader.
 */
package com.melnetor.mea6bdedd9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    public ImageLoader imageLoader;
    ArrayList<Song> objects;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        // Each new adapter clears its loader's cache once at construction.
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id moves whenever items are inserted or removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // Out-of-range positions or null songs return the row untouched.
        if(position < (getCount())){
            Song p = getSong(position);
            if(p != null){
                ((TextView) view.findViewById(R.id.songTitle)).setText(p.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(p.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(p.time);
                imageLoader.DisplayImage(p.imageUrl, view.findViewById(R.id.songImage),
                        R.drawable.avatar);
            }
        }

        return view;
    }

    // песня по позиции
    Song getSong(int position) {
        // Casts getItem's Object back to Song.
        return ((Song) getItem(position));
    }

}
