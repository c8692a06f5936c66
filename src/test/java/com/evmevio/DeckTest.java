/*
 * Before each test, an 8 s click track at 120 bpm and a 2 s steady tone go into the library, and
 * the click track is loaded on deck A. The tests press deck, mixer and effect controls through
 * AppDriver and read the results from Player, FmodWrapper and the views' texts and backgrounds.
 * Elapsed time is taken from what idle returns, since it can run longer than asked. Engine state
 * such as an EQ kill is read before it is toggled, because it carries over between tests.
 */
package com.evmevio;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.adjpro.R;
import com.evmevio.controls.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transport, cue, tempo, loops, mixer and effects.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckTest {
	AppDriver app;
	Player player;

	@Before
	public void loadSong() throws Exception {
		AdjHost.MediaLibrary.install()
				.add(1, "Click 120", "Host", AdjHost.clickTrack("click120.wav", 120, 8), true)
				// Clicks as long as the beats: a steady tone
				.add(5, "Tone", "Host", AdjHost.clickTrack("tone.wav", 6000, 2), true);
		app = AppDriver.start();
		player = app.load(0, AppDriver.PLAYER_A);
	}

	/**
	 * Resource id of the drawable that a view's background was built from, so that highlight
	 * states can be compared.
	 */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void playButtonAndNowTimeFollowTheEngine() {
		app.tap(R.id.play);
		// The elapsed time is compared with the shown time within 60 ms.
		long played = app.idle(1000);
		assertEquals("PAUSE", app.text(R.id.play));
		assertEquals(R.drawable.gradient_button_focused, background(app.view(R.id.play)));
		String now = app.text(R.id.nowtime);
		// Reads the seconds and hundredths from the time text; 00:01:02 gives 1000 + 20 = 1020 ms.
		int shown = Integer.parseInt(now.substring(3, 5)) * 1000 + Integer.parseInt(now.substring(6)) * 10;
		assertEquals(played, shown, 60);
		app.tap(R.id.play);
		app.idle(100);
		assertEquals("PLAY", app.text(R.id.play));
		app.tap(R.id.playbackstart);
		app.idle(100);
		// The playback-start button returns a paused deck to zero.
		assertEquals("00:00:00", app.text(R.id.nowtime));
	}

	@Test
	public void cueSetsWhenStoppedHoldsToPlayAndJumpsWhilePlaying() {
		View cue = app.view(R.id.cue);
		player.setPosition(1000);
		// While the deck is stopped, a press and release sets the cue at the current position and
		// stays there.
		app.touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
		app.touch(cue, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(1000, player.getPosition());

		// Holding the cue plays from it for as long as it is held; releasing stops and returns to
		// the cue.
		app.touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(player.isListening());
		assertEquals(1000 + app.idle(500), player.getPosition(), 1);
		app.touch(cue, MotionEvent.ACTION_UP, 1, 1);
		assertFalse(player.isListening());
		assertEquals(1000, player.getPosition());

		player.play();
		app.idle(700);
		// While playing, pressing the cue jumps back to it.
		app.touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(1000, player.getPosition());
	}

	@Test
	public void pitchStepsAndBendHoldsOnlyWhilePressed() {
		float rate = player.getSong().getDefaultFrequency();
		app.tap(R.id.pitchup);
		app.idle(100);
		// One pitch-up step is 1%: the rate times 1.01, so 120 bpm becomes 121.2.
		assertEquals(rate * 1.01, player.getCurrentFrequency(), 0.5);
		assertEquals("1.0%", app.text(R.id.tempo));
		assertEquals("121.2bpm", app.text(R.id.currentbpm));
		app.tap(R.id.pitchdown);

		float before = player.getCurrentFrequency();
		// Bends add or take 2% of the song's default rate on top of the current one, only while
		// pressed; releasing restores the exact value.
		app.touch(app.view(R.id.bendfast), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(before + rate * 0.02, player.getCurrentFrequency(), 0.5);
		app.touch(app.view(R.id.bendfast), MotionEvent.ACTION_UP, 1, 1);
		assertEquals(before, player.getCurrentFrequency(), 0);
		app.touch(app.view(R.id.bendslow), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(before - rate * 0.02, player.getCurrentFrequency(), 0.5);
		app.touch(app.view(R.id.bendslow), MotionEvent.ACTION_UP, 1, 1);
		assertEquals(before, player.getCurrentFrequency(), 0);
	}

	@Test
	public void beatLoopRepeatsTheBeatsAfterTheCue() {
		PlayerFragment deck = app.deck();
		player.setPosition(1000);
		app.touch(app.view(R.id.cue), MotionEvent.ACTION_DOWN, 1, 1);
		app.touch(app.view(R.id.cue), MotionEvent.ACTION_UP, 1, 1);

		deck.setBeatLoop(4);
		player.play();
		long played = app.idle(2500);
		// Four beats at 120 bpm take 2000 ms. About 2500 ms of play from the cue at 1000 wraps
		// once from 3000 back to 1000, ending near 1000 + 2500 - 2000 = 1500.
		int beats = (int) (4 * 60000 / player.getSong().getBpm());
		assertEquals(1000 + played - beats, player.getPosition(), 1);

		deck.removeLoop();
		int position = player.getPosition();
		// With no loop, the position runs on by the time played.
		assertEquals(position + app.idle(2000), player.getPosition(), 1);

		// Without a cue, the loop starts where the deck is.
		deck.removeCue(0);
		player.pause();
		position = player.getPosition();
		// A 1000 ms loop from the current position: after about 1500 ms of play the deck is 500 ms
		// past the loop's start.
		deck.setLoop(1000);
		player.play();
		played = app.idle(1500);
		assertEquals(position + played - 1000, player.getPosition(), 1);
	}

	@Test
	public void cueZoomAndLoopsWorkWithWaveformsOff() throws Exception {
		// Waveforms are turned off before deck B is loaded, so its screen runs the zoom, cue and
		// loop code with no waveform data.
		PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
				.putBoolean("visualization", false).commit();
		Player b = app.load(1, AppDriver.PLAYER_B);
		app.tap(R.id.zoomin);
		app.tap(R.id.zoomout);
		b.setPosition(1000);
		app.touch(app.view(R.id.cue), MotionEvent.ACTION_DOWN, 1, 1);
		app.touch(app.view(R.id.cue), MotionEvent.ACTION_UP, 1, 1);
		app.touch(app.view(R.id.cue), MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(b.isListening());
		app.touch(app.view(R.id.cue), MotionEvent.ACTION_UP, 1, 1);

		PlayerFragment deck = app.deck();
		deck.setBeatLoop(4);
		deck.removeLoop();
		deck.removeCue(0);
		// The loop calls and the cue removal, made while stopped, leave the deck at the cue.
		assertEquals(1000, b.getPosition());
	}

	@Test
	public void mixerFadersKillsCrossfaderAndMeters() throws Exception {
		app.show(R.id.show_mixer);
		VerticalSeekBar volume = app.view(R.id.fader_volume_a);
		// A quarter down on a volume fader gives 0.75; the same spot on the mid EQ fader gives a
		// gain of 1.5.
		app.touch(volume, MotionEvent.ACTION_DOWN, 5, volume.getHeight() / 4f);
		assertEquals(0.75, FmodWrapper.getVolume(Player.A), 0.01);
		VerticalSeekBar mid = app.view(R.id.fader_mid_b);
		app.touch(mid, MotionEvent.ACTION_DOWN, 5, mid.getHeight() / 4f);
		assertEquals(1.5, FmodWrapper.getPlayerEqGain(Player.B, MixerFragment.DSP_EQ_MID), 0.02);

		boolean killed = FmodWrapper.isPlayerEqKilled(Player.A, MixerFragment.DSP_EQ_LOW);
		app.tap(R.id.kill_low_a);
		assertEquals(!killed, FmodWrapper.isPlayerEqKilled(Player.A, MixerFragment.DSP_EQ_LOW));
		// After the toggle, the button is lit exactly when the band is killed.
		assertEquals(killed ? R.drawable.gradient_button_normal : R.drawable.gradient_button_focused,
				background(app.view(R.id.kill_low_a)));

		SeekBar crossfader = app.view(R.id.crossfader);
		crossfader.setProgress(50);
		app.tap(R.id.foutA);
		app.idle(1000);
		assertTrue(crossfader.getProgress() < 50);
		// The crossfader's 0 to 100 maps to the engine's 0 to 1.
		assertEquals(crossfader.getProgress() / 100f, FmodWrapper.getCrossfader(), 0.001);
		app.tap(R.id.foutB);
		app.idle(3000);
		// After foutB and 3000 ms, the crossfader ends above the middle, on the other side from
		// where foutA took it.
		assertTrue(crossfader.getProgress() > 50);

		// The first bar of deck B's meter grows once B plays the tone.
		View meter = ((ViewGroup) app.view(R.id.vumeter_b)).getChildAt(0);
		int silent = meter.getLayoutParams().height;
		app.load(1, AppDriver.PLAYER_B).play();
		app.show(R.id.show_mixer);
		assertTrue(meter.getLayoutParams().height > silent);
	}

	@Test
	public void effectsTogglePointsTakeDragsKillAndFreeze() {
		app.show(R.id.show_fx_a);
		ViewGroup pad = app.view(R.id.fxpad);
		app.tap(R.id.fxhpass);
		app.idle(200);
		// Turning the high-pass on adds a point labelled HP to the pad and lights its button.
		assertTrue(player.isActiveDsp(FxFragment.FX_HIPASS));
		assertEquals(R.drawable.gradient_pyellow, background(app.view(R.id.fxhpass)));
		Button point = (Button) pad.getChildAt(0);
		assertEquals("HP", point.getText().toString());

		int[] at = new int[2];
		pad.getLocationOnScreen(at);
		// The move's coordinates are screen positions: the pad's location plus the offset that
		// centres the point. The centre sets a 1010 Hz cutoff and 55% resonance.
		app.touch(point, MotionEvent.ACTION_DOWN, 0, 0);
		app.touch(point, MotionEvent.ACTION_MOVE, at[0] + (pad.getWidth() - point.getWidth()) / 2f,
				at[1] + (pad.getHeight() - point.getHeight()) / 2f);
		assertEquals(1010, player.getDspParam(FxFragment.FX_HIPASS, 0), 10);
		assertEquals("1010hz cutoff", app.text(R.id.horizontal_label));
		assertEquals("resonance 55%", app.text(R.id.vertical_label));

		app.tap(R.id.fxecho);
		assertEquals(2, pad.getChildCount());
		View echo = pad.getChildAt(1);
		app.touch(echo, MotionEvent.ACTION_DOWN, 0, 0);
		// Dragging to the centre across and the top edge sets the echo's parameter 4 to 0.5.
		app.touch(echo, MotionEvent.ACTION_MOVE, at[0] + (pad.getWidth() - echo.getWidth()) / 2f, at[1]);
		assertEquals(0.5, player.getDspParam(FxFragment.FX_ECHO, 4), 0.01);
		// A new screen puts the echo point back where its wet mix is: half way across.
		app.restart().show(R.id.show_fx_a);
		pad = app.view(R.id.fxpad);
		echo = pad.getChildAt(1);
		assertEquals((pad.getWidth() - echo.getWidth()) / 2,
				((ViewGroup.MarginLayoutParams) echo.getLayoutParams()).leftMargin, 2);
		// Kill removes every point from the pad and turns both effects off.
		app.tap(R.id.fxkill);
		assertEquals(0, pad.getChildCount());
		assertFalse(player.isActiveDsp(FxFragment.FX_HIPASS));
		assertFalse(player.isActiveDsp(FxFragment.FX_ECHO));

		float rate = player.getCurrentFrequency();
		// Freeze holds the frequency at 0, and toggling it off restores the exact rate from
		// before.
		app.tap(R.id.fxfreeze);
		app.idle(200);
		assertEquals(0, player.getCurrentFrequency(), 0);
		assertEquals(R.drawable.gradient_button_focused, background(app.view(R.id.fxfreeze)));
		app.tap(R.id.fxfreeze);
		assertEquals(rate, player.getCurrentFrequency(), 0);
	}
}
