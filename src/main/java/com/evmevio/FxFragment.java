/*
 * Shows an XY pad (Slider2D) on which each enabled audio effect of a Player appears as a draggable
 * point. Dragging a point turns its 0–100 pad percentages into DSP parameters through setDspParam
 * and updates the two axis labels. Effect buttons flip the effect in the player and add or remove
 * its point, and each point field is null when no point is shown. A Handler polls the player every
 * 100 ms, adds points for effects the player reports as active and colours the buttons. setPlayer
 * must run before the view is created, because the poll loop and the click listeners use mPlayer.
 */
package com.evmevio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmevio.controls.Slider2D;
import com.evmevio.db.Song;
import com.adjpro.R;

public class FxFragment extends Fragment {

    /**
     * Divides the pad height in updatePadPoint to size each point, so five points fit in one
     * column.
     */
    public static int TOTAL_EFFECTS = 5;

    /**
     * Each effect id is passed to the Player as its DSP index. The high-pass pad maps x to a
     * 20–2000 Hz cutoff and y to a resonance of 1–10.
     */
    public static int FX_HIPASS = 0;
    public static float FX_HIPASS_MAX_CUTOFF = 2000;
    public static float FX_HIPASS_MIN_CUTOFF = 20;
    public static float FX_HIPASS_MAX_RESONANCE = 10;
    public static float FX_HIPASS_MIN_RESONANCE = 1;

    /**
     * The low-pass pad maps x to a 12000–2000 Hz cutoff, with x reversed, and y to a resonance of
     * 1–10.
     */
    public static int FX_LOWPASS = 2;
    public static float FX_LOWPASS_MAX_CUTOFF = 12000;
    public static float FX_LOWPASS_MIN_CUTOFF = 2000;
    public static float FX_LOWPASS_MAX_RESONANCE = 10;
    public static float FX_LOWPASS_MIN_RESONANCE = 1;

    /**
     * The flange pad maps x to a wet mix of 0–1 and y to a rate of 0–0.3 Hz.
     */
    public static int FX_FLANGE = 1;
    public static float FX_FLANGE_MAX_DRYMIX = 1;
    public static float FX_FLANGE_MAX_WETMIX = 1;
    public static float FX_FLANGE_MAX_RATE = 0.3f;

    /**
     * The reverb pad maps x to a room value from -3000 at the left to 0 at the right, and y to a
     * decay time of 0–20.
     */
    public static int FX_REVERB = 3;
    public static float FX_REVERB_MAX_DECAYTIME = 20;
    public static float FX_REVERB_MAX_ROOM = -3000;

    /**
     * The echo pad maps x to a wet mix of 0–1. The decay-ratio maximum is used only when a point
     * is placed again.
     */
    public static int FX_ECHO = 4;
    public static float FX_ECHO_MAX_DECAYRATIO = 1;
    public static float FX_ECHO_MAX_WETMIX = 1;

    Slider2D fxpad;

    View view;

    /**
     * Hold the pad point for each effect, or null when it has none. The click listeners test these
     * fields to decide between add and remove, and the add methods test them to avoid duplicate
     * points.
     */
    Button echo;
    Button hipass;
    Button flange;
    Button lowpass;
    Button reverb;

    private Player mPlayer;

    /**
     * Must be called before onCreateView and onStart, because both start the poll loop, which
     * calls mPlayer at once.
     */
    public void setPlayer(Player player) {
        mPlayer = player;
    }

    @Override
    public void onStop() {
        // Drops the queued poll message, so nothing touches the player or the view while the
        // fragment is stopped.
        mUpdateHandler.removeMessages(0);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view is kept while the fragment is stopped, so the poll loop starts again here.
        mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
    }

    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fxselect,
                container, false);

        // Listeners are attached before fxpad is looked up. They only read fxpad when a button is
        // clicked, and by then it is set.
        initListeners();

        fxpad = (Slider2D) view.findViewById(R.id.fxpad);
        // This post and the one in onStart can both be queued. handleMessage clears pending
        // messages before it reschedules, so only one 100 ms loop survives.
        mUpdateHandler.sendMessageDelayed(mUpdateHandler.obtainMessage(0), 0);
        return view;
    }

    /**
     * Places a square point of side height/TOTAL_EFFECTS. Its top-left margin is a percentage of
     * the pad size minus the point size, so a point at 100% still lies inside the pad. Example: a
     * 500×300 pad gives a size of 60, with 440×240 free. At 50% and 25% the margins are 220 and
     * 60. Before layout, width and height are 0 and the point gets zero size.
     */
    public void updatePadPoint(Slider2D view, View point, int wpercent, int hpercent) {
        int size = view.getHeight() / TOTAL_EFFECTS;
        int padwidth = view.getWidth() - size;
        int padheight = view.getHeight() - size;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.setMargins((int) (((double) padwidth) / 100 * wpercent),
                (int) (((double) padheight) / 100 * hpercent),
                0, 0);
        point.setLayoutParams(lp);
    }

    // Periodically syncs pad points and button states with the player's active effects
    private Handler mUpdateHandler = new Handler() {
        // For each effect the player reports as active, the matching add method is called; it does
        // nothing if the point already exists. This also shows points for effects switched on
        // outside this fragment. An inactive effect only resets its button background, and its
        // point is removed only by the remove methods.
        @Override
        public void handleMessage(Message msg) {

            if (mPlayer.isActiveDsp(FX_HIPASS)) {
                addHipass();
                view.findViewById(R.id.fxhpass)
                        .setBackgroundResource(R.drawable.gradient_pyellow);
            }
            else {
                view.findViewById(R.id.fxhpass)
                        .setBackgroundResource(R.drawable.gradient_button_normal);
            }

            if (mPlayer.isActiveDsp(FX_LOWPASS)) {
                addLowpass();
                view.findViewById(R.id.fxlpass)
                        .setBackgroundResource(R.drawable.gradient_pyellow);
            }
            else {
                view.findViewById(R.id.fxlpass)
                        .setBackgroundResource(R.drawable.gradient_button_normal);
            }

            if (mPlayer.isActiveDsp(FX_ECHO)) {
                addEcho();
                view.findViewById(R.id.fxecho)
                        .setBackgroundResource(R.drawable.gradient_ppurple);
            }
            else {
                view.findViewById(R.id.fxecho)
                        .setBackgroundResource(R.drawable.gradient_button_normal);
            }

            if (mPlayer.isActiveDsp(FX_REVERB)) {
                addReverb();
                view.findViewById(R.id.fxreverb)
                        .setBackgroundResource(R.drawable.gradient_pgreen);
            }
            else {
                view.findViewById(R.id.fxreverb)
                        .setBackgroundResource(R.drawable.gradient_button_normal);
            }

            if (mPlayer.isActiveDsp(FX_FLANGE)) {
                addFlange();
                view.findViewById(R.id.fxflange)
                        .setBackgroundResource(R.drawable.gradient_pbrown);
            }
            else {
                view.findViewById(R.id.fxflange)
                        .setBackgroundResource(R.drawable.gradient_button_normal);
            }

            // A current frequency of 0 counts as frozen, and the freeze button is highlighted.
            if (mPlayer.getCurrentFrequency() == 0) {
                view.findViewById(R.id.fxfreeze)
                        .setBackgroundResource(R.drawable.gradient_button_focused);
            }
            else {
                view.findViewById(R.id.fxfreeze)
                        .setBackgroundResource(R.drawable.gradient_button_normal);
            }

            // Clearing pending messages before reposting keeps exactly one poll queued, even when
            // onCreateView and onStart both started one.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 100);
        }
    };

    /**
     * Needs view to be inflated. Each effect button flips the DSP in the player first, then adds
     * or removes its pad point based on the fragment's own field, not on the player's state.
     */
    public void initListeners() {

        // Kill all
        view.findViewById(R.id.fxkill)
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) {
                        // The remove methods run first. They drop each point and reset the
                        // parameters to neutral values: an open low-pass, a zero wet mix, and
                        // minimum room and decay.
                        removeHipass();
                        removeLowpass();
                        removeReverb();
                        removeFlange();
                        removeEcho();

                        // Freeze is toggled only while frozen, so kill never freezes a playing
                        // track.
                        if (mPlayer.getCurrentFrequency() == 0) {
                            mPlayer.toogleFreeze();
                        }

                        // toggleDsp flips the state, so it is called only for effects that are on.
                        // Calling it unconditionally would switch the inactive ones on.
                        if (mPlayer.isActiveDsp(FX_HIPASS)) {
                            mPlayer.toggleDsp(FX_HIPASS);
                        }

                        if (mPlayer.isActiveDsp(FX_LOWPASS)) {
                            mPlayer.toggleDsp(FX_LOWPASS);
                        }

                        if (mPlayer.isActiveDsp(FX_REVERB)) {
                            mPlayer.toggleDsp(FX_REVERB);
                        }

                        if (mPlayer.isActiveDsp(FX_FLANGE)) {
                            mPlayer.toggleDsp(FX_FLANGE);
                        }

                        if (mPlayer.isActiveDsp(FX_ECHO)) {
                            mPlayer.toggleDsp(FX_ECHO);
                        }
                    }
                });

        // Toogle freeze
        view.findViewById(R.id.fxfreeze)
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) {
                        mPlayer.toogleFreeze();
                    }
                });

        // Toogle hipass
        view.findViewById(R.id.fxhpass)
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) {
                        mPlayer.toggleDsp(FX_HIPASS);

                        if (hipass == null) {
                            addHipass();
                        }
                        else {
                            removeHipass();
                        }
                    }
                });

        // Toogle lowpass
        view.findViewById(R.id.fxlpass)
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) {
                        mPlayer.toggleDsp(FX_LOWPASS);

                        if (lowpass == null) {
                            addLowpass();
                        }
                        else {
                            removeLowpass();
                        }
                    }
                });

        // Toogle flange
        view.findViewById(R.id.fxflange)
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) {
                        mPlayer.toggleDsp(FX_FLANGE);

                        if (flange == null) {
                            addFlange();
                        }
                        else {
                            removeFlange();
                        }
                    }
                });

        // Toggle reverb
        view.findViewById(R.id.fxreverb)
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) {
                        mPlayer.toggleDsp(FX_REVERB);

                        if (reverb == null) {
                            addReverb();
                        }
                        else {
                            removeReverb();
                        }
                    }
                });

        // Toggle echo
        view.findViewById(R.id.fxecho)
                .setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0) {
                        mPlayer.toggleDsp(FX_ECHO);

                        if (echo == null) {
                            addEcho();
                        }
                        else {
                            removeEcho();
                        }
                    }
                });

        fxpad = (Slider2D) view.findViewById(R.id.fxpad);
    }

    /* --------------------
     * LOWPASS Filter
     */
    void addLowpass() {

        // The guard makes this safe to call on every poll tick: a point is created once until
        // removeLowpass clears the field.
        if (lowpass == null) {
            Slider2D.ProgressListener listenerLowpass = new Slider2D.ProgressListener() {
                public void progress(double x, double y) {
                    // x is reversed, so the left edge gives the highest cutoff. For x = 25: 10000
                    // / 100 × 75 + 2000 = 9500 Hz.
                    float valx = (float) ((FX_LOWPASS_MAX_CUTOFF - FX_LOWPASS_MIN_CUTOFF) / 100.0
                            * (100 - x)) + FX_LOWPASS_MIN_CUTOFF;
                    mPlayer.setDspParam(FX_LOWPASS, 0, valx);

                    // For y = 50: 9 / 100 × 50 + 1 = 5.5, shown as resonance 55% (100 / 10 × 5.5).
                    float valy = (float) ((FX_LOWPASS_MAX_RESONANCE - FX_LOWPASS_MIN_RESONANCE)
                            / 100.0 * y)
                            + FX_LOWPASS_MIN_RESONANCE;
                    mPlayer.setDspParam(FX_LOWPASS, 1, valy);

                    ((TextView) view.findViewById(R.id.horizontal_label))
                            .setText(Math.round(valx) + "hz cutoff");
                    ((TextView) view.findViewById(R.id.vertical_label))
                            .setText("resonance " + Math.round(100 / FX_LOWPASS_MAX_RESONANCE * valy)
                                    + "%");
                }

                public void onTouch(View view) {

                }
            };

            // The new point is placed from the player's current parameters rather than from a
            // default. This lets a point re-added by the poll loop appear where the effect is set.
            lowpass = fxpad.addPoint("LP", listenerLowpass, R.drawable.gradient_radial_pyellow);
            float param_x = mPlayer.getDspParam(FX_LOWPASS, 0);
            float param_y = mPlayer.getDspParam(FX_LOWPASS, 1);

            // Inverts the cutoff mapping. For a cutoff of 9500: 100 − 0.1 × 7500 = 25% across.
            updatePadPoint(
                    fxpad,
                    lowpass,
                    (int) (100.0 - (100.0 / (FX_LOWPASS_MAX_CUTOFF - FX_LOWPASS_MIN_CUTOFF))
                            * (param_x - FX_LOWPASS_MIN_CUTOFF)),
                    (int) ((100.0 / FX_LOWPASS_MAX_RESONANCE) * (param_y - FX_LOWPASS_MIN_RESONANCE)));
        }
    }

    void removeLowpass() {
        fxpad.removeView(lowpass);
        lowpass = null;
        // Resets the cutoff to 12000, the top of the range, and the resonance to 0.
        mPlayer.setDspParam(FX_LOWPASS, 0, FX_LOWPASS_MAX_CUTOFF);
        mPlayer.setDspParam(FX_LOWPASS, 1, 0);
    }

    /* --------------------
     * HIPASS Filter
     */
    void addHipass() {

        if (hipass == null) {
            Slider2D.ProgressListener listenerHipass = new Slider2D.ProgressListener() {
                public void progress(double x, double y) {
                    // For x = 50: 1980 / 100 × 50 + 20 = 1010 Hz.
                    float valx = (float) ((FX_HIPASS_MAX_CUTOFF - FX_HIPASS_MIN_CUTOFF) / 100.0 * x)
                            + FX_HIPASS_MIN_CUTOFF;
                    mPlayer.setDspParam(FX_HIPASS, 0, valx);

                    float valy = (float) ((FX_HIPASS_MAX_RESONANCE - FX_HIPASS_MIN_RESONANCE)
                            / 100.0 * y)
                            + FX_HIPASS_MIN_RESONANCE;
                    mPlayer.setDspParam(FX_HIPASS, 1, valy);

                    ((TextView) view.findViewById(R.id.horizontal_label))
                            .setText(Math.round(valx) + "hz cutoff");
                    ((TextView) view.findViewById(R.id.vertical_label))
                            .setText("resonance " + Math.round(100 / FX_HIPASS_MAX_RESONANCE * valy)
                                    + "%");
                }

                public void onTouch(View view) {
                }
            };

            hipass = fxpad.addPoint("HP", listenerHipass, R.drawable.gradient_radial_pyellow);
            float param_x = mPlayer.getDspParam(FX_HIPASS, 0);
            float param_y = mPlayer.getDspParam(FX_HIPASS, 1);

            // The x percentage divides by the maximum cutoff only. A cutoff of 1010 gives 50.5,
            // truncated to 50.
            updatePadPoint(
                    fxpad,
                    hipass,
                    (int) ((100.0 / FX_HIPASS_MAX_CUTOFF) * param_x),
                    (int) ((100.0 / FX_HIPASS_MAX_RESONANCE) * (param_y - FX_HIPASS_MIN_RESONANCE)));
        }
    }

    void removeHipass() {
        fxpad.removeView(hipass);
        hipass = null;
        // Sets both the cutoff and the resonance to 0.
        mPlayer.setDspParam(FX_HIPASS, 0, 0);
        mPlayer.setDspParam(FX_HIPASS, 1, 0);
    }

    /* --------------------
     * ECHO Filter
     */
    void addEcho() {

        if (echo == null) {
            Slider2D.ProgressListener listenerEcho = new Slider2D.ProgressListener() {
                public void progress(double x, double y) {
                    // The wet mix is x/100, for example 0.4 at x = 40.
                    float valx = (float) ((FX_ECHO_MAX_WETMIX) / 100.0 * x);
                    float bpm_ratio = 0.16f;
                    // valy2 runs from 5 at y = 0 to 21 at y = 100. It is truncated to an int, so
                    // the delay moves in steps.
                    int valy2 = (int) (5.0 + (bpm_ratio * y));

                    mPlayer.setDspParam(FX_ECHO, 4, valx);
                    // Index 1 is fixed at 0.5 on every drag, so y changes only the delay and not
                    // index 1.
                    mPlayer.setDspParam(FX_ECHO, 1, 0.5f);

                    Song s = mPlayer.getSong();
                    // The delay is skipped when no song is loaded.
                    if (s != null) {
                        double bpm = s.getBpm();
                        // Delay in ms is bpm / (2 × valy2) / 60 × 1000. At 120 BPM and y = 0 that
                        // is 120 / 10 / 60 × 1000 = 200 ms, labelled "beats 0.1". A non-positive
                        // BPM leaves the delay unchanged.
                        if (bpm > 0) {
                            mPlayer.setDspParam(FX_ECHO, 0,
                                    (float) ((bpm / (valy2 * 2) / 60) * 1000));
                        }
                    }

                    ((TextView) view.findViewById(R.id.horizontal_label))
                            .setText(Math.round(100 / FX_ECHO_MAX_WETMIX * valx) + "% wetmix");

                    ((TextView) view.findViewById(R.id.vertical_label))
                            .setText("beats "
                                    + (Math.round((1.0 / (valy2 * 2)) * 1000) / 1000.0));
                }

                public void onTouch(View view) {

                }
            };

            echo = fxpad.addPoint("EC", listenerEcho, R.drawable.gradient_radial_ppurple);

            float param_x = mPlayer.getDspParam(FX_ECHO, 4);
            // The y position comes from index 1. After any drag this is 0.5, so a re-added echo
            // point sits at 50% height.
            float param_y = mPlayer.getDspParam(FX_ECHO, 1);

            updatePadPoint(
                    fxpad,
                    echo,
                    (int) (100.0 / FX_ECHO_MAX_WETMIX * param_x),
                    (int) (100.0 / FX_ECHO_MAX_DECAYRATIO * param_y));
        }
    }

    void removeEcho() {
        fxpad.removeView(echo);
        echo = null;
        // Sets the wet mix and index 1 to 0, and leaves the delay at its last value.
        mPlayer.setDspParam(FX_ECHO, 4, 0);
        mPlayer.setDspParam(FX_ECHO, 1, 0);
    }

    /* --------------------
     * REVERB Filter
     */
    void addReverb() {

        if (reverb == null) {
            Slider2D.ProgressListener listenerReverb = new Slider2D.ProgressListener() {
                public void progress(double x, double y) {
                    // For x = 50: 3000 / 100 × 50 − 3000 = −1500. The label then reads roomsize
                    // 50% (100 / −3000 × −1500). x = 0 reads 100% and x = 100 reads 0%.
                    float valx = (float) (((FX_REVERB_MAX_ROOM * -1) / 100.0 * x)
                            + FX_REVERB_MAX_ROOM);
                    // For y = 25: 20 / 100 × 25 = 5, shown as 25% decay.
                    float valy = (float) ((FX_REVERB_MAX_DECAYTIME) / 100.0 * y);

                    mPlayer.setDspParam(FX_REVERB, 1, valx);
                    mPlayer.setDspParam(FX_REVERB, 3, valy);

                    ((TextView) view.findViewById(R.id.vertical_label))
                            .setText(Math.round(100 / FX_REVERB_MAX_DECAYTIME * valy) + "% decay");

                    ((TextView) view.findViewById(R.id.horizontal_label))
                            .setText("roomsize " + Math.round(100 / FX_REVERB_MAX_ROOM * valx)
                                    + "%");
                }

                public void onTouch(View view) {

                }
            };

            reverb = fxpad.addPoint("RE", listenerReverb, R.drawable.gradient_radial_pgreen);

            float param_x = mPlayer.getDspParam(FX_REVERB, 1);
            float param_y = mPlayer.getDspParam(FX_REVERB, 3);

            // Inverts the room mapping. For −1500: 100 − (100 / −3000 × −1500) = 50% across.
            updatePadPoint(
                    fxpad,
                    reverb,
                    (int) ((100.0 - ((100.0 / FX_REVERB_MAX_ROOM) * param_x))),
                    (int) ((100.0 / FX_REVERB_MAX_DECAYTIME) * param_y));
        }
    }

    void removeReverb() {
        fxpad.removeView(reverb);
        reverb = null;
        // Resets the room to −3000 and the decay to 0, the values at the pad's left and top edges.
        mPlayer.setDspParam(FX_REVERB, 1, FX_REVERB_MAX_ROOM);
        mPlayer.setDspParam(FX_REVERB, 3, 0);
    }

    /* --------------------
     * FLANGE Filter
     */
    void addFlange() {

        if (flange == null) {
            Slider2D.ProgressListener listenerFlange = new Slider2D.ProgressListener() {
                public void progress(double x, double y) {
                    // For x = 40 and y = 50, the wet mix is 0.4 and the rate is 0.15 Hz. The rate
                    // label is rounded to two decimals.
                    float valx = (float) ((FX_FLANGE_MAX_WETMIX) / 100.0 * x);
                    float valy = (float) ((FX_FLANGE_MAX_RATE) / 100.0 * y);

                    mPlayer.setDspParam(FX_FLANGE, 1, valx);
                    mPlayer.setDspParam(FX_FLANGE, 3, valy);

                    ((TextView) view.findViewById(R.id.horizontal_label))
                            .setText(Math.round(100 / FX_FLANGE_MAX_WETMIX * valx) + "% wetmix");


                    ((TextView) view.findViewById(R.id.vertical_label))
                            .setText("rate " + (Math.round(valy * 100.0) / 100.0) + "hz");
                }

                public void onTouch(View view) {

                }
            };

            flange = fxpad.addPoint("FL", listenerFlange, R.drawable.gradient_radial_pbrown);

            float param_x = mPlayer.getDspParam(FX_FLANGE, 1);
            float param_y = mPlayer.getDspParam(FX_FLANGE, 3);

            // Inverts both mappings. A wet mix of 0.4 and a rate of 0.15 give back 40% and 50%.
            updatePadPoint(fxpad,
                    flange,
                    (int) (100.0 / FX_FLANGE_MAX_WETMIX * param_x),
                    (int) (100.0 / FX_FLANGE_MAX_RATE * param_y));
        }
    }

    void removeFlange() {
        fxpad.removeView(flange);
        flange = null;

        mPlayer.setDspParam(FX_FLANGE, 1, 0);
        mPlayer.setDspParam(FX_FLANGE, 3, 0);
    }
}
