package com.valrino.PathPixLib;

import android.app.Activity;

import com.valrino.PixLib.DialogHelper;

import java.util.EnumMap;

public interface GameCallbacks
{
	public static class PuzzleProgress
	{
		public int puzzleNumber;
		public int moveCount = 0;
		public int bestMoves = -1;
		public int hintCount;
		public Geometry board;
		public int[] tiles;
		public boolean solved = false;
	}

	PuzzleProgress getState();

	DialogHelper createDialogHelper(Activity activity);

	void reset();

	EnumMap<BaseGameActivity.SoundEffect, Integer> getCounters();

	void save();
}
