/*
 * Seeks the player to the point under the finger, scaled across the view's width, on touch start
 * and move; other events do nothing.
 */
package com.evmevio;

import com.evmevio.controls.WaveformView;
import com.evmevio.db.Song;

public class WaveformViewTouchSeek implements WaveformView.WaveformListener {
	private WaveformView mWaveform;
	private Player mPlayer;
	
	WaveformViewTouchSeek(Player player) {
		mPlayer = player;
	}
	
	@Override
	public void setWaveformView(WaveformView view) {
		mWaveform = view;
	}

	@Override
	public void waveformTouchStart(float x) {
		touch(x);
	}

	@Override
	public void waveformTouchMove(float x) {
		touch(x);
	}

	public void touch(float x) {
		Song song = mPlayer.getSong();
		if (song != null) {
			// Example: length 180000, width 900 and x 450 give position 90000.
			int position = (int)((song.getLength() / mWaveform.getWidth()) * x);
			mPlayer.setPosition(position);
		}
	}

	@Override
	public void waveformTouchEnd() {
	}

	@Override
	public void waveformFling(float x) {
	}

	@Override
	public void waveformDraw() {
	}
}
