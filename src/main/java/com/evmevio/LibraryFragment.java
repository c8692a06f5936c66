/*
 * Lists the device's music from MediaStore as title, artist and BPM rows, queried once when the
 * view is created. Each row carries its Song as a view tag. A tap reads that tag and opens a
 * dialog: load the song into player A or B and switch to it, or clear the song's cached track data
 * and redraw the list.
 */
package com.evmevio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevio.db.Song;
import com.adjpro.R;

import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends ListFragment {
    private LayoutInflater mInflater;
    private View view;

    public LibraryFragment() {
    }

    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.file_explorer,
                container, false);

        // Used by the adapter's getView to inflate row layouts.
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.getMedia();

        return view;
    }

    private void getMedia() {
        // Keeps only audio rows flagged as music.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA
        };

        // The projection order fixes the column indexes 0–3 read in the loop below: id, title,
        // artist and file path.
        Cursor cursor = getActivity().managedQuery(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                null);

        List<Song> songList = new ArrayList<Song>();

        // A null or empty result sets no adapter and only shows a toast.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Song song = new Song(cursor.getInt(0));
                song.setTitle(cursor.getString(1));
                song.setArtist(cursor.getString(2));
                song.setPath(cursor.getString(3));
                songList.add(song);
            }

            ArrayAdapter<Song> fileList = new ArrayAdapter<Song>(getActivity(),
                    R.layout.file_explorer_row, songList) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row;
                    // Reuses a recycled row when the list supplies one, and inflates a new row
                    // only otherwise.
                    if (convertView == null) {
                        row = mInflater.inflate(R.layout.file_explorer_row, null);
                    }
                    else {
                        row = convertView;
                    }

                    if (this.getCount() > 0) {
                        Song song = this.getItem(position);

                        // onListItemClick reads this tag to find the tapped song, so each bound
                        // row must carry one.
                        row.setTag(song);

                        ((TextView) row.findViewById(R.id.title)).setText(song.getTitle());
                        ((TextView) row.findViewById(R.id.author)).setText(song.getArtist());

                        ((TextView) row.findViewById(R.id.bpm))
                                .setText(Double.toString(song.getFormatedBpm(2)) + "BPM ");
                    }

                    return row;
                }
            };

            setListAdapter(fileList);
        }
        else {
            Toast.makeText(getActivity(),
                    "No music in system library!",
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, int position, long id) {
        final CharSequence[] items = {"Player A", "Player B", "Clean cache"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The song comes from the tapped row's tag, not from the list position.
                Song song = (Song) v.getTag();

                // getActivity can be null if the fragment detached while the dialog was open. In
                // that case the song is still loaded, but no player switch happens.
                AdjActivity a = (AdjActivity) getActivity();
                if (item == 0) {
                    // The player is switched to only when setSong accepts the song.
                    if (Player.getA().setSong(song)) {
                        if (a != null) {
                            a.switchPlayer(Player.A);
                        }
                    }
                }
                else if (item == 1) {
                    if (Player.getB().setSong(song)) {
                        if (a != null) {
                            a.switchPlayer(Player.B);
                        }
                    }
                }
                else if (item == 2) {
                    FmodWrapper.cleanTrackCache(song.getId());
                    // Redraws all visible rows after the cache is cleared, so their BPM text is
                    // read from the Song objects again.
                    l.invalidateViews();
                }
            }
        }).show();
    }
}
