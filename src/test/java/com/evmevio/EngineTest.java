/*
 * Tests loading, BPM analysis, the song cache, deck sync and the beat grid by driving the app
 * through AppDriver over a media library installed with AdjHost. Before each test, library()
 * installs four songs: 120 and 128 BPM click tracks, a path with no file behind it, and a text
 * file named like a WAV. A test can install its own library instead, and then list rows refer to
 * that list. Tests load a list row onto PLAYER_A or PLAYER_B, then check views by R.id, the Player
 * and Song getters, and the SongTable and visualization rows. Timed steps rely on app.idle, and
 * waits for a shown state use app.waitUntil.
 */
package com.evmevio;

import android.app.Dialog;
import android.widget.EditText;

import com.adjpro.R;
import com.evmevio.db.DbObject;
import com.evmevio.db.DbObjectCollection;
import com.evmevio.db.Song;
import com.evmevio.db.SongTable;
import com.evmevio.db.VisualizationCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Loading, analysis and its cache, sync and the beat grid.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	AdjHost.MediaLibrary library;

	@Before
	public void library() throws Exception {
		// The file has a .wav name but holds plain text with no RIFF header, so loading it must
		// fail. List row 3 in two of the tests refers to it.
		File noWav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "text.wav");
		FileOutputStream out = new FileOutputStream(noWav);
		out.write("no sound here".getBytes());
		out.close();
		// Row order follows the add calls: row 0 is song 1 and row 1 is song 2, as the Song(2)
		// checks after load(1) show. Song 2 has a null artist, and song 3 points at a file that
		// does not exist.
		library = AdjHost.MediaLibrary.install()
				.add(1, "Click 120", "Host", AdjHost.clickTrack("click120.wav", 120, 8), true)
				.add(2, "Click 128", null, AdjHost.clickTrack("click128.wav", 128, 8), true)
				.add(3, "Gone", "Host", new File("gone.wav"), true)
				.add(4, "Text", "Host", noWav, true);
	}

	@Test
	public void loadedSongShowsTitleLengthAndAnalyzedBpm() throws Exception {
		// This replaces the library, so row 0 in this test is the 132 BPM click track.
		AdjHost.MediaLibrary.install()
				.add(6, "Click 132", "Host", AdjHost.clickTrack("click132.wav", 132, 8), true);
		AppDriver app = AppDriver.start();
		double bpm = app.load(0, AppDriver.PLAYER_A).getSong().getBpm();
		assertNotNull(app.view(R.id.play));
		assertEquals("Click 132", app.text(R.id.title));
		// The click track is eight seconds long, so the total time reads 00:08.
		assertEquals("00:08", app.text(R.id.totaltime));
		assertEquals(132, bpm, 1);
		// The label rounds to two decimals. For example, 131.987 gives round(13198.7) = 13199,
		// which is shown as 131.99.
		assertEquals(String.valueOf(Math.round(bpm * 100) / 100.0), app.text(R.id.originalbpm));
	}

	@Test
	public void libraryReadsCachedBpmAndCleaningMakesTheNextLoadAnalyzeAgain() throws Exception {
		AppDriver app = AppDriver.start();
		app.load(1, AppDriver.PLAYER_B);
		// After restart, the row's BPM can only come from the cache that the load above filled.
		app.restart();
		String bpm = app.rowText(1, R.id.bpm);
		// The row text starts with the number followed by "BPM", for example "128.0BPM ". Only
		// that leading number is parsed.
		assertEquals(128, Double.parseDouble(bpm.substring(0, bpm.indexOf("BPM"))), 1);
		// The song has no artist, and the cache keeps none.
		assertNull(new DbObject(2, new SongTable()).getString("artist"));

		app.choose(1, AppDriver.CLEAN_CACHE);
		// Once the cache is cleaned, the row shows 0.0 and song 2 has no visualization rows.
		assertEquals("0.0BPM ", app.rowText(1, R.id.bpm));
		assertEquals(0, new Song(2).getVisualization(0, 100).count());

		app.load(1, AppDriver.PLAYER_B);
		// Loading again analyzes again and stores one row per second of the eight-second track.
		assertEquals(8, new Song(2).getVisualization(0, 100).count());
	}

	@Test
	public void analysisKeepsOneVisualizationRowPerSecond() throws Exception {
		AppDriver app = AppDriver.start();
		Song song = app.load(0, AppDriver.PLAYER_A).getSong();
		VisualizationCollection rows = song.getVisualization(0, 100);
		assertEquals(8, rows.count());
		for (DbObject row : rows) {
			// Each second of a click track holds loud clicks, so both peaks go past ±20000.
			assertTrue(row.getDouble("maxval") > 20000);
			assertTrue(row.getDouble("minval") < -20000);
		}
		// Starting at row 5 of the eight rows leaves rows 5, 6 and 7.
		assertEquals(3, song.getVisualization(5, 100).count());
		DbObjectCollection all = new VisualizationCollection(song).findAll();
		int n = 0;
		// The cap of 100 stops the loop even if hasNext never turns false.
		while (all.hasNext() && n < 100) {
			all.next();
			n++;
		}
		assertEquals(8, n);
	}

	@Test
	public void syncMatchesTheOtherDecksTempoAndBeatPhase() throws Exception {
		AppDriver app = AppDriver.start();
		Player a = app.load(0, AppDriver.PLAYER_A);
		a.play();
		// Deck A has played for 1.3 s, so it is part way through a beat when B syncs to it.
		app.idle(1300);
		Player b = app.load(1, AppDriver.PLAYER_B);
		app.tap(R.id.sync);

		Song sa = a.getSong(), sb = b.getSong();
		// Effective BPM is the analyzed BPM scaled by the speed ratio. For example, a 128 BPM song
		// must run at 120/128 of its default frequency to match 120.
		double bpmA = sa.getBpm() * a.getCurrentFrequency() / sa.getDefaultFrequency();
		assertEquals(bpmA, sb.getBpm() * b.getCurrentFrequency() / sb.getDefaultFrequency(), 0.01);
		double beatA = 60 * sa.getDefaultFrequency() / sa.getBpm();
		double beatB = 60 * sb.getDefaultFrequency() / sb.getBpm();
		// Each phase is (position − beat offset) mod beat length, divided by the beat length. Both
		// decks must agree within 1% of a beat.
		assertEquals(((a.getPositionPcm() - sa.getBeatOffset()) % beatA) / beatA,
				((b.getPositionPcm() - sb.getBeatOffset()) % beatB) / beatB, 0.01);
		// The pause lets the display refresh; the current BPM is shown to three decimals.
		app.idle(100);
		assertEquals(app.text(R.id.currentbpm), String.valueOf(Math.round(bpmA * 1000) / 1000.0) + "bpm");
	}

	@Test
	public void decksAtTheSamePlaceInTheSameSongHaveNoBeatGap() throws Exception {
		File click = AdjHost.clickTrack("click120.wav", 120, 8);
		// Two library rows share one file, so both decks get the same samples and the same
		// analysis.
		AdjHost.MediaLibrary.install().add(1, "Click 120", "Host", click, true)
				.add(5, "Click 120 again", "Host", click, true);
		AppDriver app = AppDriver.start();
		for (Player p : new Player[] { app.load(0, AppDriver.PLAYER_A), app.load(1, AppDriver.PLAYER_B) }) {
			// Both decks get the same 5% speed-up and the same position, so any beat gap would
			// come from their grids.
			p.setFrequency(p.getSong().getDefaultFrequency() * 1.05f);
			p.setPosition(700);
		}
		assertEquals(0, app.deck().getBeatOffset(), 1);
	}

	@Test
	public void beatGridDialogMovesTheGridAndTakesOnlyNumbers() throws Exception {
		AppDriver app = AppDriver.start();
		Player a = app.load(0, AppDriver.PLAYER_A);
		Song song = a.getSong();
		a.play();
		app.idle(700);
		// Pausing fixes the position, so the offsets below can be compared to it exactly.
		a.pause();

		app.view(R.id.sync).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.gridadjust_cp).performClick();
		assertEquals(a.getPositionPcm(), song.getBeatOffset(), 0);
		dialog.findViewById(R.id.gridadjust_ff).performClick();
		// Each ff press adds 100 to the offset and each rw press takes 100 off. After cp, ff, rw,
		// rw the offset is the position − 100.
		assertEquals(a.getPositionPcm() + 100, song.getBeatOffset(), 0);
		dialog.findViewById(R.id.gridadjust_rw).performClick();
		dialog.findViewById(R.id.gridadjust_rw).performClick();
		assertEquals(a.getPositionPcm() - 100, song.getBeatOffset(), 0);

		double bpm = song.getBpm();
		EditText custom = dialog.findViewById(R.id.custombpm);
		assertEquals(String.valueOf(bpm), custom.getText().toString());
		custom.setText("fast");
		// Text that is not a number leaves the BPM unchanged, but close still dismisses the
		// dialog.
		dialog.findViewById(R.id.close).performClick();
		assertEquals(bpm, song.getBpm(), 0);
		assertFalse(dialog.isShowing());

		app.view(R.id.sync).performLongClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.custombpm)).setText("125.5");
		dialog.findViewById(R.id.close).performClick();
		assertEquals(125.5, song.getBpm(), 0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void missingFileIsNotLoaded() {
		AppDriver app = AppDriver.start();
		// The song at row 2 has no file, so the list view must still be shown.
		app.choose(2, AppDriver.PLAYER_A);
		assertNotNull(app.view(android.R.id.list));
	}

	@Test
	public void fileThatIsNoWavShowsSongError() throws Exception {
		AppDriver app = AppDriver.start();
		app.choose(3, AppDriver.PLAYER_A);
		// Loading the text file ends with "Song error" as the title.
		app.waitUntil(() -> "Song error".equals(app.text(R.id.title)));
		// An unreadable song gives no waveform, and a background update leaves its buffer empty.
		WaveformStream stream = new WaveformStream(Player.get(Player.A).getSong());
		stream.startUpdate(1, stream.BUFFER_SIZE, stream);
		// The join waits for the background update to finish, so the offset checked is its final
		// value.
		stream.updateThread.join();
		assertEquals(0, stream.bufferOffset[1]);
	}
}
