/*
 * Draws a WaveformStream with one stream index per horizontal pixel, then layers the selection,
 * beat grid, cues, centre line and playback line over it, in that order. Times in milliseconds
 * become pixels through the stream's frequency and decimate factor. left() shifts everything so
 * that, in centre mode, the position sits in the middle. Setters only store values, which appear
 * on the next onDraw. Touches go both to a GestureDetector, for flings, and to the listener, which
 * is also called after every draw.
 */
package com.evmevio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evmevio.WaveformStream;

import java.util.HashMap;

/**
 * Draws a WaveformStream, one stream index per pixel, with beat grid, cue, selection and playback
 * marks over it. Touches are handed to the listener.
 */
public class WaveformView extends View {
	/**
	 * Bounds for the zoom buttons: zoomIn halves the factor but not below 4, and zoomOut doubles
	 * it but not above 65536.
	 */
	private static final int MIN_DECIMATE = 4;
	private static final int MAX_DECIMATE = 1 << 16;

	private WaveformStream stream;
	private WaveformListener listener;
	private GestureDetector gestureDetector;
	private Paint paint = new Paint();
	private boolean startInCenter = false;
	private int position = 0;
	/**
	 * A negative value hides the playback line.
	 */
	private int playback = -1;
	/**
	 * Maps a cue id to a time in ms, so setting an id again moves its mark instead of adding one.
	 */
	private HashMap<Integer, Integer> cues = new HashMap<Integer, Integer>();
	/**
	 * Drawn only while the length is above zero; removeSelection zeroes the length and keeps the
	 * start.
	 */
	private int selectionStart = 0, selectionLength = 0;
	private double gridOffset = 0, gridInterval = 0;

	public WaveformView(Context context) {
		super(context);
		init();
	}

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (listener != null) listener.waveformFling(velocityX);
				return true;
			}
		});
	}

	public interface WaveformListener {
		public void setWaveformView(WaveformView view);
		public void waveformTouchStart(float x);
		public void waveformTouchMove(float x);
		public void waveformTouchEnd();
		public void waveformFling(float vx);
		public void waveformDraw();
	}

	/**
	 * Needs a non-null stream. Before layout the width is 0, and onSizeChanged sets the margin
	 * again once the real width is known.
	 */
	public void setStream(WaveformStream ws) {
		stream = ws;
		stream.setMargin(getWidth());
	}

	public boolean isInitialized() {
		return stream != null;
	}

	public void setListener(WaveformListener l) {
		listener = l;
		l.setWaveformView(this);
	}

	/**
	 * Example: 1000 ms of a 44100 Hz stream at decimate factor 441 is 100 pixels;
	 * pixelsToMillisecs is the inverse.
	 */
	public double millisecsToPixels(double ms) {
		return ms * stream.getFrequency() / 1000 / stream.getDecimateFactor();
	}

	public double pixelsToMillisecs(double px) {
		return px * stream.getDecimateFactor() * 1000 / stream.getFrequency();
	}

	/**
	 * z song words per pixel, a word being four frames.
	 */
	public void setZoomLevel(int z) {
		// Example: z = 10 gives a factor of 40 frames per pixel.
		stream.setDecimateFactor(4 * z);
	}

	/**
	 * Integer halving: a factor of 6 gives 3, which is raised back to 4.
	 */
	public void zoomIn() {
		stream.setDecimateFactor(Math.max(MIN_DECIMATE, stream.getDecimateFactor() / 2));
	}

	public void zoomOut() {
		stream.setDecimateFactor(Math.min(MAX_DECIMATE, stream.getDecimateFactor() * 2));
	}

	public void setStartInCenter(boolean center) {
		startInCenter = center;
	}

	public void setPosition(int px) {
		position = px;
	}

	public void setPlayback(int ms) {
		playback = ms;
	}

	public void setCue(int ms, int id) {
		cues.put(id, ms);
	}

	public void removeCue(int id) {
		cues.remove(id);
	}

	public void setSelection(int startMs, int lenMs) {
		selectionStart = startMs;
		selectionLength = lenMs;
	}

	public void removeSelection() {
		selectionLength = 0;
	}

	public void setGridOffset(double seconds) {
		gridOffset = seconds;
	}

	public void setGridInterval(double seconds) {
		gridInterval = seconds;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (stream != null) stream.setMargin(w);
	}

	// Stream index at the left edge
	private int left() {
		// Example: width 400 and position 1000 put index 800 at the left edge; outside centre mode
		// the position is ignored.
		return startInCenter ? position - getWidth() / 2 : 0;
	}

	private float msToX(double ms) {
		return (float) (millisecsToPixels(ms) - left());
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (stream == null) return;
		int w = getWidth();
		int h = getHeight();
		int left = left();

		for (int x = 0; x < w; x++) {
			// Near the start in centre mode the left edge falls below index 0, and those columns
			// stay empty.
			if (left + x < 0) continue;
			// A value of 32767 spans the full height, centred vertically.
			float bar = stream.get(left + x) * h / 32767f;
			paint.setColor(stream.getColor(left + x));
			c.drawLine(x, (h - bar) / 2, x, (h + bar) / 2, paint);
		}

		if (selectionLength > 0) {
			paint.setColor(0x6000B0FF);
			c.drawRect(msToX(selectionStart), 0, msToX(selectionStart + selectionLength), h, paint);
		}

		if (gridInterval > 0 && !Double.isInfinite(gridInterval)) {
			paint.setColor(Color.GRAY);
			// Index of the last beat at or before the left edge. Example: left edge at 10.3 s,
			// offset 0.1 s and interval 0.5 s give floor(20.4) = 20, so the first line is at 10.1
			// s, just off the left. The loop then steps right until a line passes the width.
			double first = Math.floor((pixelsToMillisecs(left) / 1000 - gridOffset) / gridInterval);
			for (double beat = first;; beat++) {
				float x = msToX((gridOffset + beat * gridInterval) * 1000);
				// Also ends on NaN, as with a grid offset that is not a number
				if (!(x <= w)) break;
				c.drawLine(x, 0, x, h, paint);
			}
		}

		paint.setColor(Color.RED);
		for (int ms : cues.values()) {
			c.drawLine(msToX(ms), 0, msToX(ms), h, paint);
		}

		paint.setColor(Color.WHITE);
		if (startInCenter) {
			c.drawLine(w / 2, 0, w / 2, h, paint);
		}
		if (playback >= 0) {
			c.drawLine(msToX(playback), 0, msToX(playback), h, paint);
		}

		// Runs after the marks are drawn, on every draw that has a stream set.
		if (listener != null) listener.waveformDraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event. The listener hears only down, move and up, so
		// ACTION_CANCEL reaches no listener method. Returning true keeps the rest of the gesture
		// coming to this view.
		gestureDetector.onTouchEvent(event);
		if (listener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				listener.waveformTouchStart(event.getX());
				break;
			case MotionEvent.ACTION_MOVE:
				listener.waveformTouchMove(event.getX());
				break;
			case MotionEvent.ACTION_UP:
				listener.waveformTouchEnd();
				break;
			}
		}
		return true;
	}
}
