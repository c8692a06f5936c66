/*
 * Loads and builds the visualization rows of one song, all in the table named "song" plus the
 * song's id. find reads a page of stored rows with the highest id first. set turns the parallel
 * arrays of a VisualizationData into unsaved Visualization objects, which the inherited save
 * writes.
 */
package com.evmevio.db;

import android.database.Cursor;

public class VisualizationCollection extends DbObjectCollection {
	Song song;

	public VisualizationCollection(Song sng) {
		super(new VisualizationTable(sng));
		this.song = sng;
	}

	public VisualizationCollection find(int offset, int len) {
		open();
		// For song id 5, find(20,10) runs "SELECT * FROM song5 ORDER BY id DESC LIMIT 10 OFFSET
		// 20". Rows are appended to data, so repeated calls add to the list.
		Cursor cursor = this.getDB().rawQuery(
				"SELECT * FROM " + getTable().name() + " ORDER BY "
						+ getTable().primary() + " DESC LIMIT " + len
						+ " OFFSET " + offset, null);
		set(cursor);
		cursor.close();
		close();
		return this;
	}

	public VisualizationCollection set(VisualizationData data) {
		// The loop count comes from the max-value array, so every other array must be at least
		// this long or indexing throws ArrayIndexOutOfBoundsException.
		int count = data.getMaxValues().length;
		for (int i = 0; i < count; i++) {
			Visualization v = new Visualization();
			((VisualizationTable) v.getTable()).setName("song"
					+ String.valueOf(this.song.getId()));
			v.set(((VisualizationTable) this.getTable()).KEY_MAXVAL,
					Integer.valueOf(data.getMaxValues()[i]));
			v.set(((VisualizationTable) this.getTable()).KEY_MINVAL,
					Integer.valueOf(data.getMinValues()[i]));
			v.set(((VisualizationTable) this.getTable()).KEY_LOWFREQ,
					Integer.valueOf(data.getLowFrequencies()[i]));
			v.set(((VisualizationTable) this.getTable()).KEY_MIDFREQ,
					Integer.valueOf(data.getMidFrequencies()[i]));
			v.set(((VisualizationTable) this.getTable()).KEY_HIFREQ,
                                  Integer.valueOf(data.getHiFrequencies()[i]));
			add(v);
		}
		return this;
	}
}
