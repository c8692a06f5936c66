/*
 * Polls the fragment's player on a fixed interval and moves its view through the loading, error,
 * loaded, analyzing and analyzed displays. Each message posts the next one, so the loop runs until
 * the fragment's onPause removes message 0.
 */
package com.evmevio;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.evmevio.db.Song;

public class PlayerUpdateHandler extends Handler {
	private PlayerFragment mPlayerFragment;
	private int mUpdateMs;
	private boolean mInitializedListeners = false;
	private boolean mSongAnalized = false;
	SharedPreferences mPref = PreferenceManager
			.getDefaultSharedPreferences(Adj.getAppContext());

	PlayerUpdateHandler(PlayerFragment playerFragment, int updateMs) {
		mPlayerFragment = playerFragment;
		mUpdateMs = updateMs;
	}

	@Override
	public void handleMessage(Message msg) {
		Player player = mPlayerFragment.getPlayer();
		if (player != null) {
			Song s = player.getSong();
			if (s != null) {
				if (s.isLoaded()) {
					// Listeners and song info are set up only once, on the first tick that finds
					// the song loaded.
					if (mInitializedListeners == false) {
						mPlayerFragment.initListeners();
						mPlayerFragment.updateSongLoaded();
						mInitializedListeners = true;
					}
					// Progress shows on each tick while analyzing; once analyzed, the completed
					// view is shown once.
					if (mSongAnalized == false) {
						if (s.isAnalyzing()) {
							mPlayerFragment.updateSongAnalyzeProgress();
						} else if (s.isAnalyzed()) {
							mSongAnalized = true;
							mPlayerFragment.updateSongAnalyzeCompleted();
						}
					}
					mPlayerFragment.update();
				} else if (s.getState() == 2) {
					// State 2 means the song failed to open
					mPlayerFragment.updateSongError();
				} else {
					mPlayerFragment.updateSongLoading();
				}
			}
		}
		// Clearing pending messages first keeps at most one tick queued.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), mUpdateMs);
	}
}
