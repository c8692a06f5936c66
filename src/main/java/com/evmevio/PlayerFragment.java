package com.evmevio;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevio.controls.VerticalSeekBar;
import com.evmevio.controls.WaveformView;
import com.evmevio.db.Song;
import com.adjpro.R;

/**
 * Fragment for one deck. A PlayerUpdateHandler redraws it every 50 ms between onResume and
 * onPause, and that handler also wires the listeners once the song has loaded.
 */
public class PlayerFragment extends Fragment {
	private Player mPlayer;
	private Handler mUpdateHandler;
	private double mSongLoopBeats = 4;
	private WaveformView cWaveform,fWaveform;
	View view;
	SharedPreferences mPref = PreferenceManager
			.getDefaultSharedPreferences(Adj.getAppContext());

	/**
	 * Three cue positions in PCM samples, with mCueActive selecting the one in use. removeCue
	 * resets a slot to 0.
	 */
	private int[] mCue = new int[3];
	private int mCueActive = 0;
	private boolean mLoopActive = false;
	private boolean mCupPlay = false;
	private double freqFaderRange, fineFreqFaderRange, freqTempoBend;
	private boolean cueRecMode = false;
	protected float mBendStartFreq;

	public PlayerFragment() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the 50 ms polling loop; onResume starts a new one.
		mUpdateHandler.removeMessages(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume creates a fresh handler, so initListeners and updateSongLoaded run again
		// after every resume. The set...Listener calls replace the earlier listeners instead of
		// adding more.
		mUpdateHandler = new PlayerUpdateHandler(PlayerFragment.this, 50);
		mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);

		// These three keys must hold numeric strings. A missing key yields null, and parseDouble
		// throws on null or non-numeric text.
		freqFaderRange = Double.parseDouble(mPref.getString(
				"tempo_range", null));
		fineFreqFaderRange = Double.parseDouble(mPref.getString(
				"fine_tempo_value", null));
		freqTempoBend = Double.parseDouble(mPref.getString("tempo_bend",
				null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.playerx, container, false);
		return view;
	}

	/**
	 * Return the current player
	 */
	public Player getPlayer() {
		return mPlayer;
	}

	/**
	 * Set the currently active player
	 */
	public void setPlayer(Player mPlayer) {
		this.mPlayer = mPlayer;
	}

	/**
	 * Update view to show that there was an error trying to load the song
	 */
	public void updateSongError() {
		// Display error message
		((TextView) view.findViewById(R.id.title)).setText("Song error");
	}

	/**
	 * Update view to show that song is loading
	 */
	public void updateSongLoading() {
		// Display loading message
		getActivity().findViewById(R.id.loading)
				.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.status_label)).setText("Loading ");

		((TextView) view.findViewById(R.id.title)).setText(this.mPlayer.getSong().getTitle());
	}

	/**
	 * Update view to show that song is loaded
	 */
	public void updateSongLoaded() {
		((TextView) view.findViewById(R.id.title)).setText(this.mPlayer.getSong().getTitle());
		// Length in ms shown as mm:ss, e.g. 215000 gives "03:35".
		int length = this.mPlayer.getSong().getLength();
		((TextView) view.findViewById(R.id.totaltime)).setText(String.format("%02d:%02d",
				(length / 1000 / 60) ,
				((length / 1000) % 60)));
		((TextView) view.findViewById(R.id.originalbpm)).setText(String.valueOf(this.mPlayer.getSong().getFormatedBpm(2)));
	}

	/**
	 * Update view to show that song is currently being analyzed.
	 * Also update the bpm value and waveform data
	 */
	public void updateSongAnalyzeProgress() {
		//Display analyze progress message
		((TextView) view.findViewById(R.id.status_label)).setText("Analyzing");
		getActivity().findViewById(R.id.loading).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.status_progress).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(
				R.id.status_progress)).setText(Integer.toString(
				this.mPlayer.getSong().getAnalyzeProgress()) + "%");
		((TextView) view
				.findViewById(R.id.originalbpm))
				.setText(Double.toString(this.mPlayer.getSong().getFormatedBpm(2)));
		//Update waveform
		updateWaveform();
	}

	/**
	 * Update view to show that analyze has completed
	 */
	public void updateSongAnalyzeCompleted() {
		//Hide analyze message and display bpm
		getActivity().findViewById(R.id.loading).setVisibility(View.GONE);
		getActivity().findViewById(R.id.status_progress).setVisibility(View.GONE);
		view.findViewById(
				R.id.status_progress).setVisibility(View.GONE);
		view.findViewById(
				R.id.status_label).setVisibility(View.GONE);
		((TextView) view
				.findViewById(R.id.originalbpm))
				.setText(String.valueOf(this.mPlayer.getSong().getFormatedBpm(2)));
	}

	/**
	 * Calculate the length of a beat of the opposite player in PCM samples,
	 * adjusted to its current playback frequency
	 */
	public double getBeatTime() {
		Player mp = mPlayer.getOpposite();
		Song ms = mp.getSong();
		if (ms == null) {
			// With no song on the opposite deck this returns 0, which getBeatOffset treats as "no
			// offset".
			return 0;
		}
		// Beat length in samples is 60 * sample rate / bpm, e.g. 60 * 44100 / 120 = 22050. Scaling
		// by 48510/44100 then gives 24255.
		double songBeatTime = 60 * ms.getDefaultFrequency() / ms.getBpm();
		double songBeatTimeAdjusted = songBeatTime
				* (mp.getCurrentFrequency() / ms.getDefaultFrequency());
		return songBeatTimeAdjusted;
	}
	
	/**
	 * Return beat gap between master player to local player 
	 */
	public double getBeatOffset() {
		double phaseGap = 0;
			Player mp = mPlayer.getOpposite();
			Song ms = mp.getSong();
			double beatTime = getBeatTime();
			if (ms == null || beatTime <= 0)
				return phaseGap;
			// Phase of the opposite deck within its current beat, in samples: taken against the
			// unscaled beat length and scaled afterwards, as for this deck below.
			double masterScale = mp.getCurrentFrequency() / ms.getDefaultFrequency();
			double masterOffset = (mp.getPositionPcm() % (beatTime / masterScale)) * masterScale;
			Song ts = mPlayer.getSong();
			double thisTime = 60 * ts.getDefaultFrequency() / ts.getBpm();
			// This deck's phase uses its unscaled beat length and is scaled afterwards. A positive
			// result means this deck is further into its beat.
			double thisOffset = (mPlayer.getPositionPcm() % thisTime)
					* (mPlayer.getCurrentFrequency() / ts
							.getDefaultFrequency());
			return thisOffset - masterOffset;
	}

	/**
	 * Update seek position and some other info related to this view
	 */
	public void update() {
		updateWaveform();
		// Position in ms shown as mm:ss:cc, e.g. 83456 gives "01:23:45".
		int position = mPlayer.getPosition();
		((TextView) view.findViewById(R.id.nowtime)).setText(String.format("%02d:%02d:%02d",
				(position / 1000 / 60) ,
				((position / 1000) % 60) ,
				((position / 10) % 100)));
		updateFrequency();

		
		//Display play-pause button in different state depending on active state of music playback
		Button playButton = (Button) view.findViewById(R.id.play);
		
		if (mPlayer.isListening()) {
			playButton.setBackgroundResource(R.drawable.gradient_button_focused);
			playButton.setText("PAUSE");
		} else {
			playButton.setBackgroundResource(R.drawable.gradient_button_selected);
			playButton.setText("PLAY");
		}
		
	}

	/**
	 * Update frequency related information on player. Also update positioning of
	 * fader.
	 */
	public void updateFrequency() {
		double freq = mPlayer.getCurrentFrequency();
		// Replaces NaN or infinity with 0 so the text and fader math stay finite. The tempo then
		// reads -100%.
		if (Double.isNaN(freq) || Double.isInfinite(freq)) {
			freq = 0;
		}
		double dFreq = mPlayer.getSong().getDefaultFrequency();
		// Percent off the song's default rate, e.g. 46305 / 44100 gives +5.0.
		double rFreq = ((freq / dFreq) * 100 - 100);
		((TextView) view.findViewById(R.id.tempo))
				.setText(String.valueOf(Math.round(rFreq * 1000) / 1000.0) + "%");

		((TextView) view.findViewById(R.id.currentbpm))
				.setText(Double
								.toString(Math
										.round((mPlayer.getSong().getBpm() * (freq / mPlayer
												.getSong().getDefaultFrequency())) * 1000) / 1000.0) + "bpm");
		
		((VerticalSeekBar) view.findViewById(R.id.freqfader))
				.setProgress((int) ((1000 / (freqFaderRange) * (((freq - dFreq) / dFreq)) + 500)));
	

	}

	/**
	 * Update waveform views.
	 */
	public void updateWaveform() {

		// When the visualization preference is off, no waveform work runs. The first call only
		// looks up the views, and streams are attached on a later tick.
		if (mPref.getBoolean("visualization", false) == true) {
			int position = mPlayer.getPosition();
			if (cWaveform == null) {
				cWaveform = (WaveformView) view
						.findViewById(R.id.waveform);
				fWaveform = (WaveformView) view
						.findViewById(R.id.fullwaveform);
			} else {

				if (cWaveform.isInitialized()) {
					cWaveform.setPosition((int) cWaveform
							.millisecsToPixels(position));
					// Converts the beat offset from samples to seconds. The grid interval is
					// 60/bpm seconds, e.g. 0.5 at 120 bpm.
					cWaveform.setGridOffset(mPlayer.getSong()
							.getBeatOffset()
							/ mPlayer.getSong().getDefaultFrequency());
					cWaveform.setGridInterval(60 / this.mPlayer.getSong()
							.getBpm());
				} else {
					cWaveform.setStartInCenter(true);
					cWaveform.setStream(mPlayer.getSong().getWaveformStream(0));
					
					cWaveform.setListener(new WaveformViewTouchScratch(mPlayer));
				}

				if (fWaveform.isInitialized()) {
					fWaveform.setPlayback(position);
				} else {
					WaveformStream ws = mPlayer.getSong()
							.getWaveformStream(1);
					fWaveform.setStream(ws);

					// Fits the whole song into the view width, e.g. 10584000 / 4 / 1058 = 2500.
					int zoomLevel = (int) (mPlayer.getSong().getLengthPcm() / 4 / fWaveform
							.getWidth());
					fWaveform.setZoomLevel(zoomLevel);
					fWaveform.setListener(new WaveformViewTouchSeek(mPlayer));
				}
				
				cWaveform.invalidate();
				fWaveform.invalidate();
			}
		}
	}

	/**
	 * Initialize user interface listeners for user interaction
	 */
	public void initListeners() {
		((VerticalSeekBar) view.findViewById(R.id.freqfader))
				.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final VerticalSeekBar verticalSeekBar,
							final int progress, final boolean fromUser) {
						// updateFrequency calls setProgress every tick. Ignoring non-user changes
						// keeps that call from feeding back into the frequency.
						if (fromUser == true) {
							// Inverse of the setProgress formula in updateFrequency: 500 is the
							// default rate and each step is range/1000. With range 0.16, progress
							// 812 gives about 1.0499.
							double ratio = (1 + ((freqFaderRange / 1000 * progress) - freqFaderRange / 2));
							mPlayer.setFrequency((float) (mPlayer.getSong()
									.getDefaultFrequency() * (ratio)));
						}
					}

					@Override
					public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {}

					@Override
					public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {}

				});
		
		
		// Play button on-click listener
		view.findViewById(R.id.play).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mPlayer.isListening()) {
							mPlayer.pause();
						} else {
							mPlayer.play();
						}
					}
				});

		
		view.findViewById(R.id.cue).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						// While stopped at the cue, holding plays and releasing returns to the
						// cue. While stopped elsewhere, pressing sets a new cue. While playing,
						// pressing jumps to the cue, and releasing pauses there.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (mPlayer.isListening() == false) {
								if (mCue[mCueActive] == mPlayer
										.getPositionPcm()) {
									mPlayer.play();
								} else {
									setCue();
								}
							} else {
								mPlayer.setPositionPcm(mCue[mCueActive]);
							}
							break;
						case MotionEvent.ACTION_UP:
							mPlayer.pause();
							mPlayer.setPositionPcm(mCue[mCueActive]);
							break;
						}

						return true;
					}
				});

		view.findViewById(R.id.pitchup).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Steps multiply the current rate, so they compound: two presses of 0.01
						// give 1.0201x.
						mPlayer.setFrequency((float) (mPlayer
								.getCurrentFrequency() * (1 + fineFreqFaderRange)));
					}
				});

		view.findViewById(R.id.pitchdown).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mPlayer.setFrequency((float) (mPlayer
								.getCurrentFrequency() * (1 - fineFreqFaderRange)));
					}
				});

		
		view.findViewById(R.id.bendfast)
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Only ACTION_UP restores the rate saved here. The bend adds a fixed
							// share of the default rate, e.g. 44100 * 0.02 = 882 Hz.
							mBendStartFreq = mPlayer.getCurrentFrequency();
							mPlayer.setFrequency((float) (mPlayer
									.getCurrentFrequency() + mPlayer.getSong()
									.getDefaultFrequency() * freqTempoBend));
							break;
						case MotionEvent.ACTION_UP:
							mPlayer.setFrequency(mBendStartFreq);
							break;
						}
						return true;
					}
				});

		view.findViewById(
				R.id.bendslow).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mBendStartFreq = mPlayer.getCurrentFrequency();
					mPlayer.setFrequency((float) (mPlayer
							.getCurrentFrequency() - mPlayer.getSong()
							.getDefaultFrequency() * freqTempoBend));
					break;
				case MotionEvent.ACTION_UP:
					mPlayer.setFrequency(mBendStartFreq);
					break;
				}
				return true;
			}
		});

	
		view.findViewById(R.id.sync)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						FmodWrapper.sync(mPlayer.getId());
					}
				});

		// Long press on sync opens the beat grid adjustment dialog
		view.findViewById(R.id.sync)
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						// No dialog opens without a song. The buttons act on this Song even if the
						// deck loads another one later.
						Song s = mPlayer.getSong();
						if (s != null) {
							final Dialog dialog = new Dialog(getActivity());
							dialog.setContentView(R.layout.syncdialog);
							dialog.getWindow().addFlags(
									WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
							dialog.getWindow().setGravity(Gravity.BOTTOM);
							dialog.findViewById(R.id.gridadjust_cp)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											s.setBeatOffsetToCurrent();
										}
									});

							dialog.findViewById(R.id.gridadjust_rw)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											s.setBeatOffset(s.getBeatOffset() - 100);
										}
									});

							dialog.findViewById(R.id.gridadjust_ff)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											s.setBeatOffset(s.getBeatOffset() + 100);
										}
									});

							final EditText bm = (EditText) dialog
									.findViewById(R.id.custombpm);
							bm.setText(String.valueOf(s.getBpm()));

							Button b = (Button) dialog.findViewById(R.id.close);
							b.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The typed bpm is applied only on close. Text that does not
									// parse is logged and leaves the bpm unchanged.
									try {
										double custombpm = Double.parseDouble(bm
												.getText().toString());
										s.setBpm(custombpm);
									} catch (NumberFormatException e) {
										Log.e("ADJ", "Incorrect bpm input");
									}
									dialog.dismiss();
								}
							});
							dialog.show();
						}
						return true;
					}
				});

		
		view.findViewById(R.id.zoomin)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (cWaveform != null) cWaveform.zoomIn();
					}
				});
		view.findViewById(R.id.zoomout)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (cWaveform != null) cWaveform.zoomOut();
					}
				});

		view.findViewById(R.id.playbackstart)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mPlayer.setPosition(0);
					}
				});
	}

	// Store the current playback position as the active cue point
	public void setCue() {
		// The cue is kept in samples for seeking, while the waveform marks it in ms. Waveform cue
		// ids are the slot index plus 1. The waveforms are null until updateWaveform looks them
		// up, and stay null while the visualization preference is off.
		mCue[mCueActive] = mPlayer.getPositionPcm();

		int posms = mPlayer.getPosition();
		if (cWaveform != null) {
			cWaveform.setCue(posms, mCueActive + 1);
			fWaveform.setCue(posms, mCueActive + 1);
		}
	}

	// Remove a cue
	public void removeCue(int index) {
		mCue[index] = 0;
		if (cWaveform != null) {
			cWaveform.removeCue(index + 1);
			fWaveform.removeCue(index + 1);
		}
	}

	/**
	 * remove the currently set loop
	 */
	public void removeLoop() {
		mLoopActive = false;
		// With no loop set, the loop range spans the whole song.
		mPlayer.setLoop(0, mPlayer.getSong().getLength() - 1);
		if (cWaveform != null) cWaveform.removeSelection();
	}

	/**
	 * Set loop position. Loop must start from currently active cue. If cue is
	 * not set or listener seeks outside cue, new cue position is then selected.
	 */
	public void setLoop(int lenms) {
		// A length of 0 or less does nothing. The cue is reset when it lies after the position, or
		// when no loop is active and the loop would end before the position.
		if (lenms > 0) {

			if (mCue[mCueActive] < 0) {
				setCue();
			} else {
				int pos = mPlayer.getPosition();
				// If cue is beyond active player position set new cue
				if ((getCueMs() + lenms < pos && mLoopActive == false)
						|| (getCueMs() > pos)) {
					setCue();
				}
			}

			mLoopActive = true;

			int start = getCueMs();
			int end = start + lenms;
			// Clamps the loop end to the song's last position.
			if (end > mPlayer.getSong().getLength()) {
				end = mPlayer.getSong().getLength() - 1;
			}
			mPlayer.setLoop(start, end);
			if (cWaveform != null) cWaveform.setSelection(start, end - start);
		}
	}
	
	// The cue is kept in samples, loops in ms.
	private int getCueMs() {
		return (int) (mCue[mCueActive] * 1000.0 / mPlayer.getSong().getDefaultFrequency());
	}

	public void setBeatLoop(double beats) {
		// Beat length in ms is 60000/bpm, e.g. 468.75 at 128 bpm, so 4 beats give 1875.
		float beatLength = 60000 / (float) mPlayer.getSong().getBpm();
		setLoop((int) (beatLength * beats));
	}
}
