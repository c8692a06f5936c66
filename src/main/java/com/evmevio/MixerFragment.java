/*
 * Shows a two-deck mixer screen whose faders, crossfader and band kill buttons both mirror and
 * drive the audio engine through static FmodWrapper calls. onCreateView inflates the layout,
 * copies the current engine values into the controls with updateControls, and only then attaches
 * the listeners, so setting those first positions does not pass through them. A Handler loop,
 * started on create and on resume and stopped on pause, repaints both VU meters every 100 ms.
 * While a fade-out flag is set, the same loop also steps the crossfader one unit per tick. The
 * fade flags are shared by the two fade buttons, the crossfader's touch callback and that loop.
 */
package com.evmevio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.evmevio.controls.VerticalSeekBar;
import com.evmevio.controls.VuMeter;
import com.adjpro.R;

public class MixerFragment extends Fragment {

	/**
	 * Inflated layout root; every control lookup goes through it, so updateControls, the listeners
	 * and the handler all depend on onCreateView having assigned it first.
	 */
	private View view; 
	
	/**
	 * Band indexes passed to the FmodWrapper gain, kill and kill-state calls.
	 */
	static final int DSP_EQ_LOW = 0;
	static final int DSP_EQ_MID = 1;
	static final int DSP_EQ_HI = 2;

	/**
	 * EQ gain reached at FADER_MAX; the listeners compute gain = progress * 2.0 / 100, so progress
	 * 50 gives 1.0 and progress 100 gives 2.0.
	 */
	static final double EQ_GAIN = 2.0;
	/**
	 * Fader scale for volume and EQ: progress 75 maps to volume 0.75.
	 */
	static final double FADER_MAX = 100;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  view = inflater.inflate(R.layout.mixer, container, false);
	      updateControls();
	      initListeners();
	      // A zero delay runs the first tick at once; after that, handleMessage reschedules
	      // itself.
	      mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
	      return view;
	}
	
    @Override
	public void onPause() {
    	// Dropping the queued tick ends the loop, so the handler stops reading views and meters
    	// while the fragment is paused.
    	mUpdateHandler.removeMessages(0);
		super.onPause();
	}

    @Override
	public void onResume() {
		super.onResume();
		// The view is kept while the fragment is paused, so the loop starts again here.
		mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
	}

    /**
     * Converts engine values back to fader positions, truncating through the int casts; for
     * example, an EQ gain of 1.0 becomes (1.0 * 100) / 2.0 = 50.
     */
    public void updateControls() {
		 ((VerticalSeekBar)view.findViewById(R.id.fader_volume_a)).setProgress( (int) ( FmodWrapper.getVolume(Player.A) * FADER_MAX ) );
		 ((VerticalSeekBar)view.findViewById(R.id.fader_volume_b)).setProgress( (int) ( FmodWrapper.getVolume(Player.B) * FADER_MAX ) );
		 ((VerticalSeekBar)view.findViewById(R.id.fader_low_a)).setProgress( (int) ( (FmodWrapper.getPlayerEqGain(Player.A, DSP_EQ_LOW) * FADER_MAX ) / EQ_GAIN) );
		 ((VerticalSeekBar)view.findViewById(R.id.fader_mid_a)).setProgress( (int) ( (FmodWrapper.getPlayerEqGain(Player.A, DSP_EQ_MID) * FADER_MAX ) / EQ_GAIN) );
		 ((VerticalSeekBar)view.findViewById(R.id.fader_hi_a)).setProgress( (int) ( (FmodWrapper.getPlayerEqGain(Player.A, DSP_EQ_HI) * FADER_MAX ) / EQ_GAIN) );
		 ((VerticalSeekBar)view.findViewById(R.id.fader_low_b)).setProgress( (int) ( (FmodWrapper.getPlayerEqGain(Player.B, DSP_EQ_LOW) * FADER_MAX ) / EQ_GAIN) );
		 ((VerticalSeekBar)view.findViewById(R.id.fader_mid_b)).setProgress( (int) ( (FmodWrapper.getPlayerEqGain(Player.B, DSP_EQ_MID) * FADER_MAX ) / EQ_GAIN) );
		 ((VerticalSeekBar)view.findViewById(R.id.fader_hi_b)).setProgress( (int) ( (FmodWrapper.getPlayerEqGain(Player.B, DSP_EQ_HI) * FADER_MAX ) / EQ_GAIN) );
		 // The crossfader is scaled by its own max rather than FADER_MAX, matching the division by
		 // getMax in its listener; a value of 0.5 with max 100 gives progress 50.
		 SeekBar cs = ((SeekBar)view.findViewById(R.id.crossfader));
		 cs.setProgress( (int) ( FmodWrapper.getCrossfader() * cs.getMax() ));

		 // Button backgrounds are set from the engine's kill state, not from any local flag.
		 updateKillButton(view.findViewById(R.id.kill_low_a),Player.A, DSP_EQ_LOW);
		 updateKillButton(view.findViewById(R.id.kill_mid_a),Player.A, DSP_EQ_MID);
		 updateKillButton(view.findViewById(R.id.kill_hi_a),Player.A, DSP_EQ_HI);
		 updateKillButton(view.findViewById(R.id.kill_low_b),Player.B, DSP_EQ_LOW);
		 updateKillButton(view.findViewById(R.id.kill_mid_b),Player.B, DSP_EQ_MID);
		 updateKillButton(view.findViewById(R.id.kill_hi_b),Player.B, DSP_EQ_HI);
	} 
	
	
	/**
	 * The fader listeners do not check fromUser, so programmatic moves, including the handler's
	 * fade steps on the crossfader, are also sent to the engine.
	 */
	public void initListeners() {
		

		// volume A
		((VerticalSeekBar)this.view.findViewById(R.id.fader_volume_a)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(VerticalSeekBar arg0) {}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar arg0) {}
			
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				// FADER_MAX is a double, so this is floating-point division: progress 37 gives
				// 0.37, not 0.
				FmodWrapper.setVolume(Player.A, (float)(progress / FADER_MAX) );
			}
		});
		
		// volume B
		((VerticalSeekBar)this.view.findViewById(R.id.fader_volume_b)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(VerticalSeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar arg0) {}
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				FmodWrapper.setVolume(Player.B, (float)(progress / FADER_MAX) );
			}
		});
		
		
		////////////////////////////////////////
		// dsp EQ PlayerA //
		////////////////////////////////////////
		((VerticalSeekBar)this.view.findViewById(R.id.fader_low_a)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				// (float)(2.0 / 100) is 0.02 per step, so progress 0 sets gain 0 and progress 100
				// sets gain 2.0; the five EQ listeners below use the same mapping.
				FmodWrapper.setPlayerEqGain(Player.A, DSP_EQ_LOW, ((float)(EQ_GAIN/FADER_MAX)) * progress);
			}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		((VerticalSeekBar)this.view.findViewById(R.id.fader_mid_a)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				FmodWrapper.setPlayerEqGain(Player.A, DSP_EQ_MID, ((float)(EQ_GAIN/FADER_MAX)) * progress);
			}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		((VerticalSeekBar)this.view.findViewById(R.id.fader_hi_a)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				FmodWrapper.setPlayerEqGain(Player.A, DSP_EQ_HI, ((float)(EQ_GAIN/FADER_MAX)) * progress);
			}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		////////////////////////////////////////
		// dsp EQ PlayerB // 
		////////////////////////////////////////
		((VerticalSeekBar)this.view.findViewById(R.id.fader_low_b)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				FmodWrapper.setPlayerEqGain(Player.B, DSP_EQ_LOW, ((float)(EQ_GAIN/FADER_MAX)) * progress);
			}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		((VerticalSeekBar)this.view.findViewById(R.id.fader_mid_b)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				FmodWrapper.setPlayerEqGain(Player.B, DSP_EQ_MID, ((float)(EQ_GAIN/FADER_MAX)) * progress);
			}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		((VerticalSeekBar)this.view.findViewById(R.id.fader_hi_b)).setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				FmodWrapper.setPlayerEqGain(Player.B, DSP_EQ_HI, ((float)(EQ_GAIN/FADER_MAX)) * progress);
			}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		
				
		((SeekBar)this.view.findViewById(R.id.crossfader)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				// Touching the crossfader cancels any running fade, so the handler stops moving it
				// while the user drags.
				fadeoutA = false;
				fadeoutB = false;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps progress onto 0..1; progress 30 with max 60 gives 0.5.
				float val = (1.f/seekBar.getMax()) * progress;
				FmodWrapper.setCrossfader(val);
			}
		});
		
		// crossfader
		this.view.findViewById(R.id.foutA).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Starts a fade toward progress 0 and clears the other flag, so only one direction
				// is active.
				fadeoutA = true;
				fadeoutB = false;
			}
		});
		// crossfader
		this.view.findViewById(R.id.foutB).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				fadeoutA = false;
				fadeoutB = true;
			}
		});


		// button A
		this.view.findViewById(R.id.kill_low_a).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// After toggling, the button is repainted from the state the engine reports rather
				// than being flipped locally.
				FmodWrapper.tooglePlayerEqKill(Player.A, DSP_EQ_LOW);
				updateKillButton(clickedView,Player.A, DSP_EQ_LOW);
			}
		});
		this.view.findViewById(R.id.kill_mid_a).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				FmodWrapper.tooglePlayerEqKill(Player.A, DSP_EQ_MID);
				updateKillButton(clickedView,Player.A, DSP_EQ_MID);
			}
		});
		this.view.findViewById(R.id.kill_hi_a).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				FmodWrapper.tooglePlayerEqKill(Player.A, DSP_EQ_HI);
				updateKillButton(clickedView,Player.A, DSP_EQ_HI);
			}
		});
		// button B
		this.view.findViewById(R.id.kill_low_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				FmodWrapper.tooglePlayerEqKill(Player.B, DSP_EQ_LOW);
				updateKillButton(clickedView,Player.B, DSP_EQ_LOW);
			}
		});
		this.view.findViewById(R.id.kill_mid_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				FmodWrapper.tooglePlayerEqKill(Player.B, DSP_EQ_MID);
				updateKillButton(clickedView,Player.B, DSP_EQ_MID);
			}
		});
		this.view.findViewById(R.id.kill_hi_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				FmodWrapper.tooglePlayerEqKill(Player.B, DSP_EQ_HI);
				updateKillButton(clickedView,Player.B, DSP_EQ_HI);
			}
		});
		
		
		
	}
		
		
    /**
     * Set by the fade buttons and cleared either by touching the crossfader or by the handler once
     * the crossfader reaches its end.
     */
    private boolean fadeoutA = false;
    private boolean fadeoutB = false;
	
	/**
	 * One tick refreshes both meters and, if a fade is active, moves the crossfader one unit
	 * toward its target end.
	 */
	private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	((VuMeter)view.findViewById(R.id.vumeter_a)).setDecibels( Player.getA().getDecibels() );
        	((VuMeter)view.findViewById(R.id.vumeter_b)).setDecibels( Player.getB().getDecibels() );
        
        	// run fadeout animations
        	if(fadeoutA || fadeoutB) {
        		SeekBar s = ((SeekBar)view.findViewById(R.id.crossfader));
        		int p = s.getProgress();
        		// fadeoutA is checked first, so if both flags were set only the A direction would
        		// run; the buttons always clear the opposite flag.
        		if(fadeoutA) {
        			if(p == 0) {
        				fadeoutA = false;
        			} else {
        				// Each step moves one unit per 100 ms tick, so with max 100 a fade from
        				// the far end takes about 10 seconds; setProgress also fires
        				// onProgressChanged, which sends each step to the engine.
        				s.setProgress(p-1);
        			}
        		} else {
        			if(p == s.getMax()) {
        				fadeoutB = false;
        			} else {
        				s.setProgress(p+1);
        			}
        		}
        		
        	}
        	
        	// Clearing any pending tick before rescheduling keeps only one tick queued, even
        	// though both onCreateView and onResume post a start message.
        	removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 100);    
        }               
	};   
	
	/**
	 * The view parameter shadows the field; the background is highlighted while the band is
	 * killed.
	 */
	void updateKillButton(View view, int player, int band) {
		if( FmodWrapper.isPlayerEqKilled(player, band) ) {
			view.setBackgroundResource(R.drawable.gradient_button_focused);
		} else {
			view.setBackgroundResource(R.drawable.gradient_button_normal);
		}
	}
	
}
