/*
 * Preference screen filled from R.xml.pre4, plus static helpers that read its stored values from
 * the default shared preferences.
 */
package com.calvozo.twistedate;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Pref extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name4);

        getWindow().setBackgroundDrawableResource(R.drawable.black);

		addPreferencesFromResource(R.xml.pre4);
	}
	
	/**
	 * Returns 3 for any context, without reading preferences.
	 */
	public static int defaultBoardSize(Context context) {
		return 3;
	}
	
	/**
	 * Defaults to true when the key has never been stored.
	 */
	public static boolean isRectangleShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_show_rectangle", true);
	}
	
	/**
	 * board_size is stored as a string and parsed here. A value that is not a number makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public static int getBoardSize(Context context) {
		return Integer.valueOf(
				PreferenceManager.getDefaultSharedPreferences(context)
				.getString("board_size", "3"));
	}
	
	/**
	 * The default "light" matches the light-theme check in Panel.drawBoard.
	 */
	public static String getTheme(Context context) {
		
		return PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "light");
	}
}
