/*
 * Covers the start screen, the library list built from the media provider, the toast for an empty
 * library, and the screens after a stop and after a recreate on rotation. Each test installs the
 * media provider before AppDriver.start, since the library is read as the activity starts.
 */
package com.evmevio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.adjpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start and the library; the screens across Android's lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void eachButtonShowsItsOwnScreen() {
		AppDriver app = AppDriver.start();
		// The library is the screen shown at start.
		assertNotNull(app.view(android.R.id.list));
		int[][] screens = { { R.id.show_deck_a, R.id.play }, { R.id.show_deck_b, R.id.play },
				{ R.id.show_mixer, R.id.crossfader }, { R.id.show_fx_a, R.id.fxpad },
				{ R.id.show_fx_b, R.id.fxpad }, { R.id.show_library, android.R.id.list } };
		Set<View> seen = new HashSet<View>();
		for (int[] screen : screens) {
			app.show(screen[0]);
			assertNotNull(app.view(screen[1]));
			seen.add(app.shown());
		}
		// Six different views show that no two buttons share a screen.
		assertEquals(6, seen.size());
	}

	@Test
	public void libraryListsMusicWithTitleArtistAndBpm() throws Exception {
		AdjHost.MediaLibrary.install()
				.add(1, "Click 120", "Host", AdjHost.clickTrack("click120.wav", 120, 8), true)
				.add(7, "Ring", "Phone", new File("ring.wav"), false);
		AppDriver app = AppDriver.start();
		ListView list = app.library();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Click 120", app.rowText(0, R.id.title));
		assertEquals("Host", app.rowText(0, R.id.author));
		// The expected text for a song that has not been loaded shows 0.0 bpm, with a trailing
		// space.
		assertEquals("0.0BPM ", app.rowText(0, R.id.bpm));
	}

	@Test
	public void emptyLibraryShowsToast() {
		AdjHost.MediaLibrary.install();
		AppDriver.start();
		assertEquals("No music in system library!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mixerAndEffectsFollowTheEngineAfterComingBack() {
		AdjHost.MediaLibrary.install();
		AppDriver app = AppDriver.start();
		// A full stop and start runs onStart, which shows the remembered screen again without
		// building new screens.
		app.controller.pause().stop().start().resume();
		app.show(R.id.show_mixer);
		SeekBar crossfader = app.view(R.id.crossfader);
		crossfader.setProgress(50);
		app.tap(R.id.foutA);
		app.idle(1500);
		assertTrue(crossfader.getProgress() < 50);
		app.show(R.id.show_fx_a);
		app.tap(R.id.fxhpass);
		app.idle(200);
		assertEquals(R.drawable.gradient_pyellow, DeckTest.background(app.view(R.id.fxhpass)));
		// The engine outlives the test: it is left without effects.
		app.tap(R.id.fxkill);
	}

	@Test
	public void turningThePhoneKeepsOneScreenAndTheDeckPlaying() throws Exception {
		AdjHost.MediaLibrary.install()
				.add(1, "Click 120", "Host", AdjHost.clickTrack("click120.wav", 120, 8), true);
		AppDriver app = AppDriver.start();
		app.load(0, AppDriver.PLAYER_A).play();
		// The landscape qualifier makes recreate go through a new onCreate, which restores no old
		// fragments, so exactly one child of the screen container should be visible.
		RuntimeEnvironment.setQualifiers("+land");
		app.activity = app.controller.recreate().get();
		app.idle(100);
		ViewGroup screens = app.activity.findViewById(R.id.screen);
		int visible = 0;
		for (int i = 0; i < screens.getChildCount(); i++) {
			if (screens.getChildAt(i).getVisibility() == View.VISIBLE) visible++;
		}
		assertEquals(1, visible);
		app.show(R.id.show_deck_a);
		assertEquals("Click 120", app.text(R.id.title));
		String now = app.text(R.id.nowtime);
		app.idle(500);
		// The time moving on shows that the deck kept playing through the recreate.
		assertNotEquals(now, app.text(R.id.nowtime));
	}
}
