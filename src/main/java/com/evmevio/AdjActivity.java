package com.evmevio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.adjpro.R;

/**
 * The launcher activity. A row of buttons switches between the library, the two decks, the mixer
 * and the two effect screens. Each screen is created once and kept invisible while another one is
 * shown, so it keeps its state and is laid out like the shown one.
 */
public class AdjActivity extends FragmentActivity {
	static final int LIBRARY = 0;
	static final int DECK_A = 1;
	static final int MIXER = 3;
	static final int FX_A = 4;

	private Fragment[] mScreens = new Fragment[6];
	private int mShown = LIBRARY;
	private int[] mButtons = { R.id.show_library, R.id.show_deck_a, R.id.show_deck_b,
			R.id.show_mixer, R.id.show_fx_a, R.id.show_fx_b };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screens are built below, so the fragment manager restores none of the old ones.
		super.onCreate(null);
		setContentView(R.layout.main);

		mScreens[LIBRARY] = new LibraryFragment();
		mScreens[MIXER] = new MixerFragment();
		for (int id = Player.A; id <= Player.B; id++) {
			mScreens[DECK_A + id] = newPlayerFragment(id);
			FxFragment fx = new FxFragment();
			fx.setPlayer(Player.get(id));
			mScreens[FX_A + id] = fx;
		}

		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mScreens.length; i++) {
			t.add(R.id.screen, mScreens[i]);
			final int screen = i;
			findViewById(mButtons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					show(screen);
				}
			});
		}
		t.commit();
	}

	@Override
	protected void onStart() {
		// The screens' views are made here.
		super.onStart();
		show(mShown);
	}

	private PlayerFragment newPlayerFragment(int id) {
		PlayerFragment p = new PlayerFragment();
		p.setPlayer(Player.get(id));
		return p;
	}

	public void show(int screen) {
		mShown = screen;
		for (int i = 0; i < mScreens.length; i++) {
			mScreens[i].getView().setVisibility(i == screen ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * A deck screen's state belongs to one song, so a newly set song gets a new PlayerFragment in
	 * place of the old one, and its deck is shown.
	 */
	public void switchPlayer(int id) {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.remove(mScreens[DECK_A + id]);
		mScreens[DECK_A + id] = newPlayerFragment(id);
		t.add(R.id.screen, mScreens[DECK_A + id]).commit();
		// The old screen stops before it can show the new song.
		getSupportFragmentManager().executePendingTransactions();
		show(DECK_A + id);
	}
}
