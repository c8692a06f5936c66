/*
 * Before each test, one 8 s click track at 120 bpm is loaded on deck A and analysed. The tests
 * drive the deck's two waveform views and zoom buttons, the scratch drag, the tempo fader,
 * VerticalSeekBar's fromUser flag and MovingAverage. They check the player's frequency and
 * position, or the stream's factors, that result.
 */
package com.evmevio;

import android.view.MotionEvent;

import com.adjpro.R;
import com.evmevio.controls.VerticalSeekBar;
import com.evmevio.controls.WaveformView;
import com.evmevio.db.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The waveform views, the deck's tempo fader, the vertical fader and the scratch smoothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	AppDriver app;
	Player player;

	@Before
	public void loadSong() throws Exception {
		AdjHost.MediaLibrary.install()
				.add(1, "Click 120", "Host", AdjHost.clickTrack("click120.wav", 120, 8), true);
		app = AppDriver.start();
		player = app.load(0, AppDriver.PLAYER_A);
	}

	@Test
	public void waveformsGetTheSongAndZoom() {
		WaveformView centre = app.view(R.id.waveform), whole = app.view(R.id.fullwaveform);
		assertTrue(centre.isInitialized());
		assertTrue(whole.isInitialized());
		Song song = player.getSong();
		// For the whole-song view, frames over 4 gives words, and words over width gives words per
		// pixel, rounded down; times 4 turns that back into frames. Example: 352800 frames at
		// width 400 give 88200 / 400 = 220 words, a factor of 880.
		assertEquals(song.getLengthPcm() / 4 / whole.getWidth() * 4, song.getWaveformStream(1).getDecimateFactor());

		WaveformStream stream = song.getWaveformStream(0);
		int decimate = stream.getDecimateFactor();
		app.tap(R.id.zoomin);
		// This holds only while the starting factor is at least 8, since zoomIn never goes below
		// 4.
		assertEquals(decimate / 2, stream.getDecimateFactor());
		app.tap(R.id.zoomout);
		app.tap(R.id.zoomout);
		// One zoom in and two zoom outs leave twice the starting factor, while that stays within
		// 65536.
		assertEquals(decimate * 2, stream.getDecimateFactor());
		assertEquals(1000, centre.pixelsToMillisecs(centre.millisecsToPixels(1000)), 1e-6);
	}

	@Test
	public void backgroundUpdateFillsTheBufferAtItsOffset() throws Exception {
		Song song = player.getSong();
		WaveformStream stream = new WaveformStream(song);
		stream.startUpdate(1, stream.BUFFER_SIZE, stream);
		// Joining the thread makes sure the buffer is filled before its colour at BUFFER_SIZE +
		// 100 is compared with index 100 of a chunk read straight from the song at that offset.
		stream.updateThread.join();
		WaveformChunk chunk = song.getWaveform(stream.BUFFER_SIZE, stream.getDecimateFactor(), stream.BUFFER_SIZE);
		assertEquals(chunk.getColorValues()[100], stream.getColor(stream.BUFFER_SIZE + 100));
	}

	@Test
	public void dragOnCentreWaveformScratchesAndReleaseRestores() {
		WaveformView centre = app.view(R.id.waveform);
		float rate = player.getSong().getDefaultFrequency();
		// Pressing starts a scratch, so the player listens. A 10 px drag to the left after 20 ms
		// moves the frequency off the song's rate. Releasing restores the exact rate and stops.
		app.touch(centre, MotionEvent.ACTION_DOWN, 200, 10);
		assertTrue(player.isListening());
		app.idle(20);
		app.touch(centre, MotionEvent.ACTION_MOVE, 190, 10);
		assertNotEquals(rate, player.getCurrentFrequency(), 1);
		app.touch(centre, MotionEvent.ACTION_UP, 190, 10);
		assertEquals(rate, player.getCurrentFrequency(), 0);
		assertTrue(!player.isListening());
	}

	@Test
	public void touchOnWholeWaveformSeeksAlongTheSong() {
		WaveformView whole = app.view(R.id.fullwaveform);
		app.touch(whole, MotionEvent.ACTION_DOWN, whole.getWidth() / 4, 5);
		int length = player.getSong().getLength();
		// The tolerance is one pixel's worth of song.
		assertEquals(length / 4, player.getPosition(), length / whole.getWidth());
	}

	@Test
	public void tempoFaderDragSetsTheFrequency() {
		VerticalSeekBar fader = app.view(R.id.freqfader);
		float rate = player.getSong().getDefaultFrequency();
		// A quarter down from the top gives 1000 - 1000 * 0.25 = 750. That maps to rate * (1 +
		// 0.12 - 0.08) = rate * 1.04, shown as 4.0%, so the fader spans -8% to +8%.
		app.touch(fader, MotionEvent.ACTION_DOWN, 5, fader.getHeight() / 4f);
		assertEquals(750, fader.getProgress());
		assertEquals(rate * (1 + 0.16 / 1000 * 750 - 0.08), player.getCurrentFrequency(), 0.5);
		app.idle(200);
		assertEquals("4.0%", app.text(R.id.tempo));
	}

	@Test
	public void verticalFaderTellsDragsFromCode() {
		VerticalSeekBar fader = app.view(R.id.freqfader);
		final List<Boolean> fromUser = new ArrayList<Boolean>();
		fader.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean user) {
				fromUser.add(user);
			}
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		// setProgress from code reports false. The press at the bottom gives 0 and the drag to the
		// top gives 1000, and both report true because the touch handler sets dragging around
		// them.
		fader.setProgress(100);
		app.touch(fader, MotionEvent.ACTION_DOWN, 5, fader.getHeight());
		assertEquals(0, fader.getProgress());
		app.touch(fader, MotionEvent.ACTION_MOVE, 5, 0);
		assertEquals(1000, fader.getProgress());
		assertEquals(List.of(false, true, true), fromUser);
	}

	@Test
	public void movingAverageKeepsTheLastValues() {
		// With a window of two, after 1, 3 and 5 it holds 5 and 3, whose mean is 4.
		MovingAverage average = new MovingAverage(2);
		average.add(1);
		assertEquals(1, average.avg(), 0);
		average.add(3);
		average.add(5);
		assertEquals(4, average.avg(), 0);
	}
}
