/*
 * A RelativeLayout whose added buttons can be dragged inside its bounds. Each drag reports the
 * button's top-left position to its listener as percentages from 0 to 100 on each axis. The init
 * listener runs once, on the first onDraw.
 */
package com.evmevio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class Slider2D extends RelativeLayout {
	private float touchStartY, touchStartX;
	private OnInitListener onInitListener;
	private boolean initCalled = false;
	
	public Slider2D(Context context) {
		super(context);
	}
	
	public Slider2D(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Button addPoint(final String title, final ProgressListener listener, int resid) {
		Button ball = new Button(getContext());
		ball.setText(title);
		ball.setBackgroundResource(resid);
        ball.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) 
            {
                Button bttn =  (Button)view;
                bttn.bringToFront();

                // Sized to the button's current size; only the move case applies it.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bttn.getWidth(), bttn.getHeight() );
                switch (event.getAction()) 
                {
                    case MotionEvent.ACTION_DOWN:
                    	// The listener hears about the press before any progress values arrive.
                    	listener.onTouch(bttn);
                    	// Grab point inside the button, subtracted on move so the button keeps its
                    	// offset under the finger instead of jumping its corner there.
                    	touchStartY = event.getY();
                    	touchStartX = event.getX();
                    	break;
                    case MotionEvent.ACTION_MOVE:
                    	int[] coord = new int[2];
                    	getLocationOnScreen(coord);
                    	int parentLeftOffset = coord[0];
                    	int parentTopOffset = coord[1];
                    	float maxHeight = getHeight();
                    	float maxWidth = getWidth();
                    	// Screen position, minus the grab point and minus this layout's screen
                    	// position, gives the button's top-left within the layout.
                    	float newTop = event.getRawY() - touchStartY - parentTopOffset;
                    	float newLeft = event.getRawX() - touchStartX - parentLeftOffset;
                    	float maxTop = maxHeight - bttn.getHeight();
                    	float maxLeft = maxWidth - bttn.getWidth();
                    	if (newTop < 0) newTop = 0;
                    	if (newTop > maxTop) newTop = maxTop;
                    	if (newLeft < 0) newLeft = 0;
                    	if (newLeft > maxLeft) newLeft = maxLeft;
                    	
                    	// Value		
                    	listener.progress(100f / maxLeft * newLeft, 100f / maxTop * newTop);
                    	
                    	// Top and left margins place the button within the RelativeLayout.
                    	lp.setMargins((int)newLeft, (int)newTop, 0, 0 );            
                    	bttn.setLayoutParams(lp);
                }
                // The event is not consumed, so the button's own touch handling still runs.
                return false;
            }
        });
        addView(ball);
        return ball;
	}
	
	public interface ProgressListener {
		public void progress(double x, double y);
		public void onTouch(View v);
	}
	
	public interface OnInitListener {
		public void init(Slider2D s);
	}

	public void setOnInitListener(OnInitListener listener) {
		this.onInitListener = listener;
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// The flag makes the listener fire on only the first draw, not on every redraw.
		if (!initCalled && this.onInitListener != null) {
			initCalled = true;
			this.onInitListener.init(this);
		}
	}
}
