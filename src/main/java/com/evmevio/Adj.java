package com.evmevio;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.adjpro.R;

/**
 * The application. Classes that live outside an activity reach the context through
 * getAppContext(), and the preference defaults are in place before any screen reads them.
 */
public class Adj extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	}

	public static Context getAppContext() {
		return context;
	}
}
