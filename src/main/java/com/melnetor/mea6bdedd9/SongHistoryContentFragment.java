/*
 * Shows the song history list. onCreateView binds an adapter to the songs list, and every onResume
 * fetches "History" on a background thread, splits each track's "Artist - Song" title and swaps
 * the results into songs on the UI thread. Artwork URLs are kept only when ConfigSingleton reports
 * live; big artwork and time stay empty.
 */
package com.melnetor.mea6bdedd9;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    public SongHistoryContentFragment() {
    }

    View rootView;
    /**
     * Set in onAttach; getHistory needs it to hand results to the UI thread.
     */
    Activity activity;
    /**
     * The list the adapter was given; it is refilled in place and never replaced, so the adapter
     * sees each change.
     */
    ArrayList<Song> songs = new ArrayList<Song>();
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            this.activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Loads on every resume, so coming back to this screen refreshes the list.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView lvMain = rootView.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            public void run() {
                // A null result leaves the shown list as it was.
                JSONObject mResult = APIManager.getDataFromServer("History");
                final ConfigSingleton configSingleton = ConfigSingleton.getInstance();
                if (mResult != null) {
                    try {
                        JSONArray tracks = mResult.getJSONArray("tracks");
                        // Filled here and swapped in on the UI thread, where the adapter reads it.
                        final ArrayList<Song> loaded = new ArrayList<Song>();
                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject t = tracks.getJSONObject(i);
                            String song;
                            String artist;


                            // Same split as the poller: "A - B" gives song "B" and artist "A"; a
                            // title without the separator becomes the song with an empty artist.
                            if (!t.getString("title").contains(" - ")) {
                                song = t.getString("title");
                                artist = "";
                            } else {
                                String[] parts = t.getString("title").split(" - ", -1);
                                song = parts[1];
                                artist = parts[0];
                            }

                            // The artwork URL is kept only when live; time and big artwork stay
                            // empty.
                            if (configSingleton.getLive())
                                loaded.add(new Song(song, artist, t.getString("artwork_url"),"",""));
                            else
                                loaded.add(new Song(song, artist, "","",""));
                        }

                        // The list is cleared before refilling so repeated resumes do not
                        // duplicate rows. Adapter changes must be made on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        // One bad track aborts the whole load before the UI update, so the old
                        // rows stay.
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }
}
