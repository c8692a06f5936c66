package com.evmevio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and dragged vertically, with 0 at the bottom. Its listener is told whether a change
 * came from a drag (fromUser true) or from setProgress in code (false).
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener listener;
	private boolean dragging = false;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnSeekBarChangeListener {
		public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser);
		public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar);
		public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		this.listener = l;
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				listener.onProgressChanged(VerticalSeekBar.this, progress, fromUser || dragging);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	// The bar lays itself out and draws as a horizontal SeekBar turned by -90 degrees.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Places the thumb again for the turned size.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) listener.onStartTrackingTouch(this);
			// A press also moves the thumb.
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			dragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) listener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}
}
