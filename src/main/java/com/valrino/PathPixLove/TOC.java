/*
 * Builds the contents screen with a layout chosen by aspect ratio, then sets up one button per
 * puzzle section from AppConfig.LEVELS, giving each its range text, colors and background. Button
 * i reads LEVELS[i], so LEVELS needs at least as many entries as the four buttons.
 */
package com.valrino.PathPixLove;

import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageButton;

import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.PuzzleInfo;
import com.valrino.PathPixLib.TocActivity;

import java.util.Locale;

public class TOC extends TocActivity
{

    @Override
    public GameCallbacks getConfig() { return AppConfig.getInstance(); }

    @Override
    protected TocViews createViews()
    {
        // Displays with an aspect ratio of 1.55 or more get toc_page; squatter ones get
        // toc_page_fat.
        setContentView(display.aspectRatio() >= 1.55F ?
                               R.layout.toc_page : R.layout.toc_page_fat);

        TocViews tv   = new TocViews();
        tv.helpButton = (ImageButton) findViewById(R.id.helpButton);
        tv.optionsButton = (ImageButton) findViewById(R.id.optionsButton);
        tv.playButton = (Button) findViewById(R.id.lastseenButton);
        setShadow(tv.playButton, 2.0f, 1.0f, 1.0f, Color.BLACK);
        tv.solvedFormat  = "Last puzzle seen: #%d";
        tv.solvedLabel   = getString(R.string.lastseen_text);
        tv.normalBackground    = R.drawable.toc_unfinished_fbutton;
        tv.completedBackground = R.drawable.toc_finished_fbutton;

        tv.levels        = new LevelButton[]{
                new LevelButton((Button) findViewById(R.id.tocButton1)),
                new LevelButton((Button) findViewById(R.id.tocButton2)),
                new LevelButton((Button) findViewById(R.id.tocButton3)),
                new LevelButton((Button) findViewById(R.id.tocButton4)),
        };

        AppConfig.Level level = AppConfig.LEVELS[AppConfig.LEVELS.length - 1];
        // Resolves the last section's -1 to the puzzle count in the shared array, as the selection
        // screen also does; once set, it is left alone.
        if (level.lastPuzzle < 0)
        {
            level.lastPuzzle = PuzzleInfo.count();
        }

        int first = 1;
        for (int lx = 0; lx < tv.levels.length; lx++)
        {
            LevelButton lv     = tv.levels[lx];
            AppConfig.Level lv2  = AppConfig.LEVELS[lx];

            lv.background      = tv.normalBackground;
            lv.normalTextColor = getColorCompat(R.color.TOCINCOMPLETETEXT);

            // completedBackground holds a color value, while normalBackground holds a drawable
            // resource id.
            lv.completedBackground = Color.BLACK;
            lv.completedTextColor  = getColorCompat(R.color.TOCCOMPLETETEXT);
            lv.shadowColor         = Color.BLACK;

            // Example: the first button reads "PathPix Love #1-30", or "#1-30 SOLVED" once
            // completed.
            lv.normalText      = String.format(Locale.US, lv2.titleFormat, first, lv2.lastPuzzle);
            lv.completedText   = String.format(Locale.US, lv2.solvedFormat, first, lv2.lastPuzzle);
            lv.firstPuzzle     = first;
            lv.lastPuzzle      = lv2.lastPuzzle;

            lv.button.setText(lv.normalText);
            lv.button.setTextColor(lv.normalTextColor);
            lv.button.setBackgroundResource(tv.normalBackground);
            // The shadow color is completedBackground, which is black here.
            setShadow(lv.button, 1.0f, 1.0f, 1.0f, lv.completedBackground);
            // the next level starts after this level's last puzzle
            first              = lv.lastPuzzle + 1;
        }

        return tv;
    }
}
