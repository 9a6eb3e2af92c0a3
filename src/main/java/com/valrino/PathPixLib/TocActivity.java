/*
 * Runs the contents screen: the play button and each level button start the puzzle list at a
 * chosen puzzle, then close this screen. Subclasses build the widgets in createViews, which
 * onStart calls once per instance. Level buttons are then indexed by view id. Each level's style
 * switches between normal and completed according to how many of its puzzles UserDataStore reports
 * solved.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public abstract class TocActivity extends BaseGameActivity
{
	public static class TocViews
	{
		public ImageButton helpButton;
		public ImageButton optionsButton;
		public String solvedFormat;
		public int normalBackground;
		public int completedBackground;
		public String solvedLabel;
		public Button playButton;
		public Button extraButton = null;
		public Button secondExtraButton = null;
		public LevelButton[] levels;
	}

	/**
	 * firstPuzzle and lastPuzzle bound the level inclusively. unlocked records whether the
	 * completed style is applied, so the style changes only when the status flips.
	 */
	public static class LevelButton
	{
		public final Button button;
		public String normalText;
		public String completedText;
		public int lastPuzzle;
		public int firstPuzzle;
		public int shadowColor;
		public int normalTextColor;
		public int completedTextColor;
		public int background;
		public int completedBackground;
		int solvedCount = 0;
		boolean unlocked = false;

		public LevelButton(final Button button)
		{
			this.button = button;
		}
	}

	private final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if(interactive)
				handleClick(v);
		}
	};

	private SparseArray<LevelButton> buttonsById;
	private TocViews views = null;

	private void handleClick(final View v)
	{
		// 0 means no target: an unknown button id leaves it 0, and nothing is launched. The play
		// button resumes at the last puzzle seen.
		int puzzleNumber = 0;
		if(v == views.playButton)
			puzzleNumber = UserDataStore.getLastSeen();
		else
		{
			final LevelButton b = buttonsById.get(v.getId());
			if(b != null)
				puzzleNumber = b.firstPuzzle;
		}
		if(puzzleNumber > 0)
		{
			final Intent launch = new Intent(TocActivity.this, Screen.Select.getActivityClass());
			final Bundle bundle = new Bundle();
			bundle.putInt("puzznum", puzzleNumber);
			launch.putExtras(bundle);
			startActivityForResult(launch, Screen.Select.requestCode);
			finish();
		}
	}

	private void updateSolvedCounts()
	{
		for(final LevelButton b : views.levels)
			b.solvedCount = UserDataStore.countSolved(b.firstPuzzle, b.lastPuzzle);
	}

	private void updateButtons()
	{
		final int lastSeen = UserDataStore.getLastSeen();
		// A last-seen puzzle of 1 shows solvedLabel; any other number is formatted into
		// solvedFormat.
		views.playButton.setText(lastSeen == 1 ? views.solvedLabel : String.format(views.solvedFormat, lastSeen));
		updateSolvedCounts();
		for(final LevelButton b : views.levels)
		{
			// A level is complete when every puzzle in its inclusive range is solved; firstPuzzle
			// 21 and lastPuzzle 40 need 20 solved.
			if(b.solvedCount >= (b.lastPuzzle - b.firstPuzzle + 1))
			{
				if(!b.unlocked)
				{
					b.unlocked = true;
					b.background = views.completedBackground;
					b.button.setBackgroundResource(b.background);
					b.button.setText(b.completedText);
					if(b.shadowColor != 0)
						setShadow(b.button, 1.0F, 1.0F, 1.0F, b.shadowColor);
					b.button.setTextColor(b.completedTextColor);
				}
			}
			else if(b.unlocked)
			{
				b.unlocked = false;
				b.background = views.normalBackground;
				b.button.setBackgroundResource(b.background);
				b.button.setText(b.normalText);
				if(b.shadowColor != 0)
					setShadow(b.button, 1.0F, 1.0F, 1.0F, b.shadowColor);
				b.button.setTextColor(b.normalTextColor);
			}
		}
	}

	protected abstract TocViews createViews();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(views == null)
		{
			views = createViews();
			views.helpButton.setOnClickListener(onHelpClick);
			views.optionsButton.setOnClickListener(onOptionsClick);
			views.playButton.setOnClickListener(buttonClickListener);
			// Keyed by view id, so level buttons need distinct ids; a repeated id keeps only the
			// last button.
			buttonsById = new SparseArray<LevelButton>(views.levels.length);
			for(final LevelButton b : views.levels)
			{
				buttonsById.put(b.button.getId(), b);
				b.button.setOnClickListener(buttonClickListener);
			}
			// The optional buttons open help and the rating action.
			if(views.extraButton != null)
				views.extraButton.setOnClickListener(onHelpClick);
			if(views.secondExtraButton != null)
				views.secondExtraButton.setOnClickListener(onRateClick);

			updateButtons();
		}
	}
}
