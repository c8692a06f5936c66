/*
 * Turns drags on the waveform into playback-speed changes. A touch start records the frequency to
 * return to, and each move converts the time per pixel since the last event into a clamped,
 * smoothed rate ratio that scales the song's default frequency. Ending the touch or flinging posts
 * a message whose handler restores the recorded frequency and pauses again if the touch had
 * resumed playback.
 */
package com.evmevio;

import android.os.Handler;
import android.os.Message;

import com.evmevio.controls.WaveformView;

public class WaveformViewTouchScratch implements WaveformView.WaveformListener {
	private WaveformView mWaveform;
	private Player mPlayer;
	private double mScratchStartFreq = 0;
	private double mTouchXStart, mTouchMsecStart;
	private boolean mScratchStartStop;
	private float mLastSpeed;
	private MovingAverage mRatioAverage = new MovingAverage(2); 
	
	WaveformViewTouchScratch(Player player) {
		mPlayer = player;
	}
	
	@Override
	public void setWaveformView(WaveformView view) {
		mWaveform = view;
	}

	@Override
	public void waveformTouchStart(float x) {
		// Only the first touch after a reset records it; the handler sets it back to 0.
		if (mScratchStartFreq == 0) {
			mScratchStartFreq = mPlayer.getCurrentFrequency();
		}
		// False only when the player reports both paused and playing; in that case the touch
		// resumes playback and the handler pauses it again.
		mScratchStartStop = (!mPlayer.isPaused() || !mPlayer.isPlaying());
		if (!mScratchStartStop) mPlayer.play();
		mTouchXStart = x;
		mTouchMsecStart = System.currentTimeMillis();
	}

	@Override
	public void waveformTouchMove(float x) {
		double touchXStop = x;
		double touchMsecStop = System.currentTimeMillis();
		double speed;
		float ratio;
		
		speed = (touchMsecStop - mTouchMsecStart) / (touchXStop - mTouchXStart);
		mLastSpeed = (float)speed;
		// Example: with 10 ms per pixel and a move of 20 px in 100 ms, speed is 5 and ratio is −2.
		// A repeated x gives an infinite or NaN speed, which ends up as ratio 0.
		ratio = -1 * ((float)mWaveform.pixelsToMillisecs(1) / (float)speed);
		if (Float.isNaN(ratio) || Float.isInfinite(ratio)) ratio = 0;
		if (ratio > 3) ratio = 3;
		if (ratio < -3) ratio = -3;
		// Smoothing object created with size 2; its average scales the default frequency.
		mRatioAverage.add(ratio);
		mPlayer.setFrequency((float)(mPlayer.getSong().getDefaultFrequency() * mRatioAverage.avg()));
		
		mTouchXStart = touchXStop;
		mTouchMsecStart = System.currentTimeMillis();
	}

	@Override
	public void waveformTouchEnd() {
		mDecelarationHandler.sendMessageDelayed(mDecelarationHandler.obtainMessage(0), 0);
	}

	@Override
	public void waveformFling(float vx) {
		mDecelarationHandler.sendMessageDelayed(mDecelarationHandler.obtainMessage(0), 0);
	}
	
	private Handler mDecelarationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	mPlayer.getCurrentFrequency();
    		// Sets the frequency through the wrapper by player id instead of through the player.
    		FmodWrapper.setFrequency(mPlayer.getId(), (float)mScratchStartFreq);
    		if (!mScratchStartStop) mPlayer.pause();
    		mScratchStartFreq = 0;
        	// Drops any second queued message, e.g. when both end and fling posted one.
        	removeMessages(0);
        }
	};

	@Override
	public void waveformDraw() {
	}

}
