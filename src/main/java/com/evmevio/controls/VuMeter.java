/*
 * A LinearLayout with one black child whose height is set from a decibel level by a logarithmic
 * formula.
 */
package com.evmevio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class VuMeter extends LinearLayout {
	LinearLayout indicator;
	int MAX_DB = 55;
	
	public VuMeter(Context context) {
		super(context);
		init();
	}
	
	public VuMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
		setGravity(Gravity.TOP);
		indicator = new LinearLayout(getContext());
		// The indicator starts at zero size until setDecibels gives it one.
		LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
		indicator.setLayoutParams(lp);
		indicator.setBackgroundColor(0xFF000000);
		addView(indicator);
	}

	public void setDecibels(float db) {
		float CALIBRATION = 5f;
		// Height = 55·ln|db + 5|. For example, db = 15 gives 55·ln 20 ≈ 164 px. Within one unit of
		// -5 the logarithm is negative, and the height stays 0.
		int height = (int)Math.max(0, MAX_DB * Math.log(Math.abs(db + CALIBRATION)));
		// Takes the meter's current width, which is 0 before the layout pass.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getWidth(), height);
		indicator.setLayoutParams(lp);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
