package com.evmevio;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.adjpro.R;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AdjActivity in the tests as a user does: taps, touches, library choices, and time on the
 * main looper's clock.
 */
class AppDriver {
	static final int PLAYER_A = 0, PLAYER_B = 1, CLEAN_CACHE = 2;

	ActivityController<AdjActivity> controller;
	AdjActivity activity;

	/**
	 * Starts the app from the launcher with both decks empty, as a new process does.
	 */
	static AppDriver start() {
		new Player(Player.A);
		new Player(Player.B);
		AppDriver app = new AppDriver();
		app.controller = AdjHost.launch();
		app.activity = app.controller.get();
		return app;
	}

	/**
	 * Closes the app and starts it again, in the same process.
	 */
	AppDriver restart() {
		controller.pause().stop().destroy();
		controller = AdjHost.launch();
		activity = controller.get();
		return this;
	}

	/**
	 * Lets at least ms pass and returns how many did: drawing frames move the clock on too.
	 */
	long idle(long ms) {
		long before = SystemClock.uptimeMillis();
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return SystemClock.uptimeMillis() - before;
	}

	void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(50);
		}
		assertTrue(condition.getAsBoolean());
		idle(100);
	}

	// The screen that the row of buttons shows
	View shown() {
		ViewGroup screens = activity.findViewById(R.id.screen);
		for (int i = 0; i < screens.getChildCount(); i++) {
			if (screens.getChildAt(i).getVisibility() == View.VISIBLE) return screens.getChildAt(i);
		}
		return null;
	}

	// The deck screen added last is the one of the song just loaded.
	PlayerFragment deck() {
		return (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.screen);
	}

	<T extends View> T view(int id) {
		return shown().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void tap(int id) {
		view(id).performClick();
		idle(0);
	}

	void show(int button) {
		activity.findViewById(button).performClick();
		idle(100);
	}

	ListView library() {
		return activity.findViewById(android.R.id.list);
	}

	String rowText(int row, int id) {
		return ((TextView) library().getChildAt(row).findViewById(id)).getText().toString();
	}

	void choose(int row, int item) {
		show(R.id.show_library);
		shadowOf(library()).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		idle(100);
	}

	/**
	 * Loads a library row on a deck and waits until its analysis is done.
	 */
	Player load(int row, int deck) throws InterruptedException {
		choose(row, deck);
		Player player = Player.get(deck);
		waitUntil(() -> player.getSong().isAnalyzed());
		return player;
	}

	void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle(0);
	}
}
