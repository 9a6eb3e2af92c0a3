/*
 * Declares the hooks a game supplies to the shared screens: a PuzzleProgress settings record, a
 * dialog helper per activity, screen setup, a sound-effect map and a save call.
 */
package com.valrino.PathPixLib;

import android.app.Activity;

import com.valrino.PixLib.DialogHelper;

import java.util.EnumMap;

public interface GameCallbacks
{
	public static class PuzzleProgress
	{
		public int toolbarHeight;
		public int style = 0;
		public int appVersion = -1;
		public int picVersion;
		public Geometry geometry;
		public int[] excluded;
		public boolean allowLegacy = false;
	}

	PuzzleProgress getSettings();

	DialogHelper createDialogHelper(Activity activity);

	void initScreens();

	EnumMap<BaseGameActivity.SoundEffect, Integer> getSoundMap();

	void save();
}
