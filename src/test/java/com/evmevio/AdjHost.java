/*
 * Starts AdjActivity under Robolectric with native graphics, against a content provider that is
 * registered for the media store authority and backed by an in-memory SQLite table. clickTrack
 * writes WAV files into the app's files directory for the provider's rows to point at. launch
 * builds the activity from a launcher intent. The test then clicks each screen button in turn,
 * runs the main looper and saves the window as a PNG. The other tests reuse MediaLibrary,
 * clickTrack and launch, installing the provider before the app starts so that the library query
 * finds it.
 */
package com.evmevio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.adjpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, not a test: starts AdjActivity under Robolectric the way the launcher does,
 * with a stand-in media library of two click tracks, and saves a screenshot of each screen under
 * target/screens/. Run it with: mvn test -Dtest=AdjHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjHost {

	/**
	 * Stand-in for the device's media store: rows in an in-memory SQLite table, queried with the
	 * caller's projection and selection.
	 */
	public static class MediaLibrary extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// An in-memory database, so its rows live only as long as this provider instance.
			db = SQLiteDatabase.create(null);
			// The columns carry the MediaStore names, so the app's projection and selection work
			// unchanged against this table.
			db.execSQL("CREATE TABLE audio (" + MediaStore.Audio.Media._ID + " integer primary key, "
					+ MediaStore.Audio.Media.TITLE + " text, " + MediaStore.Audio.Media.ARTIST + " text, "
					+ MediaStore.Audio.Media.DATA + " text, " + MediaStore.Audio.Media.IS_MUSIC + " integer)");
			return true;
		}

		public static MediaLibrary install() {
			// Registers the provider for the media store authority, so resolver queries on media
			// URIs are answered by query below.
			return Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		}

		/**
		 * Returns this so that rows can be chained. The music flag is stored as 1 or 0, which lets
		 * a selection on IS_MUSIC leave out rows such as ringtones.
		 */
		public MediaLibrary add(int id, String title, String artist, File file, boolean music) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Audio.Media._ID, id);
			row.put(MediaStore.Audio.Media.TITLE, title);
			row.put(MediaStore.Audio.Media.ARTIST, artist);
			row.put(MediaStore.Audio.Media.DATA, file.getPath());
			row.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
			db.insert("audio", null, row);
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The URI is ignored: every query is answered from the one audio table.
			return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
		}

		/**
		 * Type lookups and writes change nothing and return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * A mono 16-bit WAV file at 44100 Hz with a 10 ms, 1 kHz click on every beat.
	 */
	public static File clickTrack(String name, double bpm, int seconds) throws IOException {
		int rate = 44100;
		int frames = rate * seconds;
		// 44 header bytes plus two bytes per 16-bit mono frame.
		ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the
		// data.
		b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
		// PCM format chunk: 16 bytes long, format 1, one channel, the rate, rate * 2 bytes per
		// second, 2 bytes per frame and 16 bits per sample.
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
				.putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(frames * 2);
		// Frames per beat, kept fractional: 120 bpm gives 22050. The click lasts 441 frames, which
		// is 10 ms.
		double beat = 60.0 * rate / bpm;
		int click = rate / 100;
		for (int i = 0; i < frames; i++) {
			double t = i % beat;
			// A 1 kHz sine fades linearly to silence over the click and is scaled by 30000 to stay
			// within a short. When a beat is no longer than the click, as at 6000 bpm where both
			// are 441 frames, every frame falls inside a click and the file is a steady tone.
			double v = t < click ? Math.sin(2 * Math.PI * 1000 * t / rate) * (1 - t / click) : 0;
			b.putShort((short) (v * 30000));
		}
		// The file goes in the app's own files directory, and its path is what the library row
		// stores.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
		return file;
	}

	/**
	 * Starts AdjActivity with the launcher's intent.
	 */
	public static ActivityController<AdjActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), AdjActivity.class.getName());
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(AdjActivity.class, launcher).setup();
	}

	static void screenshot(View root, String name) throws IOException {
		// The view must already be laid out, since its size sets the bitmap's size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws IOException {
		MediaLibrary.install()
				.add(1, "Click 120", "Host", clickTrack("click120.wav", 120, 30), true)
				.add(2, "Click 128", "Host", clickTrack("click128.wav", 128, 30), true);
		AdjActivity activity = launch().get();
		int[] buttons = { R.id.show_library, R.id.show_deck_a, R.id.show_deck_b, R.id.show_mixer,
				R.id.show_fx_a, R.id.show_fx_b };
		String[] names = { "library", "deck_a", "deck_b", "mixer", "fx_a", "fx_b" };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// Runs the work the click posted before the screen is drawn.
			shadowOf(activity.getMainLooper()).idle();
			screenshot(activity.getWindow().getDecorView(), names[i]);
		}
	}
}
