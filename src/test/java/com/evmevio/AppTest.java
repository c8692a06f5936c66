package com.evmevio;

import android.view.View;
import android.widget.ListView;

import com.adjpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Jobs 1 and 2: the start and the library.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void eachButtonShowsItsOwnScreen() {
		AppDriver app = AppDriver.start();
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
		assertEquals("0.0BPM ", app.rowText(0, R.id.bpm));
	}

	@Test
	public void emptyLibraryShowsToast() {
		AdjHost.MediaLibrary.install();
		AppDriver.start();
		assertEquals("No music in system library!", ShadowToast.getTextOfLatestToast());
	}
}
