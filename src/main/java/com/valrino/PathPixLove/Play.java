/*
 * Inflates the puzzle screen, collects its buttons, title and board container, and sets the puzzle
 * colors for the shared puzzle activity. The status text lives in a quote box inflated separately
 * and stored as contentView. Frame, picture and thumbnail insets are sized from the puzzle
 * fragment's cell size, so they are set only when a fragment exists; otherwise those fields stay
 * unset.
 */
package com.valrino.PathPixLove;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.kplib.AdjTextView;
import com.valrino.PixLib.ColorUtil;

public class Play extends PuzzleActivity
{

    @Override
    public GameCallbacks getConfig() { return AppConfig.getInstance(); }

    @Override
    protected ActivityViews createViews()
    {
        setContentView(R.layout.play_page);

        ActivityViews pv = new ActivityViews();
        pv.helpButton      = (ImageButton)findViewById(R.id.helpButton);
        pv.optionsButton   = (ImageButton)findViewById(R.id.optionsButton);
        pv.backButton      = (ImageButton)findViewById(R.id.backButton);
        pv.primaryButton   = (ImageButton)findViewById(R.id.pvButton);
        pv.secondaryButton = (ImageButton)findViewById(R.id.flashlightButton);
        pv.resetButton     = (ImageButton) findViewById(R.id.restartButton);
        pv.puzzleNumberText= (TextView)findViewById(R.id.playTitle);
        pv.bottomBar       = (RelativeLayout)findViewById(R.id.bottombar);
        pv.boardContainer  = (FrameLayout)findViewById(R.id.PVHolder);

        ViewGroup mainView = (ViewGroup)findViewById(R.id.play_page);
        // mainView supplies layout parameters only; attachToRoot is false, so the box is not added
        // to the page here.
        pv.contentView     = LayoutInflater.from(this).inflate(R.layout.quotebox, mainView, false);
        pv.statusText = (AdjTextView) pv.contentView.findViewById(R.id.quotetext);

        pv.backgroundColor = ColorUtil.fromFloats(0.8F, 0.8F, 0.9F, 1.0F);
        pv.playColor       = ColorUtil.fromFloats(0.4F, 0.3F, 1.0F, 1.0F);

        pv.cellColor       = ColorUtil.rgb(71, 53, 178);
        pv.highlightColor  = ColorUtil.rgb(135, 135, 215);
        pv.completeColor   = ColorUtil.rgb(135, 135, 215);
        pv.borderColor     = ColorUtil.fromFloats(0.0F, 0.0F, 0.3F, 1.0F);
        pv.completeBorderColor = ColorUtil.fromFloats(0.0F, 0.0F, 0.6F, 1.0F);
        pv.bevelColor      = Color.BLACK;

        PuzzleFragment panel = getFragment();
        if (panel != null)
        {
            // The two bands split one cell size roughly two to one. Example: a cell size of 30
            // gives a black band of round(19.8) = 20 and a frame-color band of round(10.2) = 10
            // pixels.
            pv.frameInsets     =
                    new Insets(Math.round(0.66f * panel.getCellSize()), Color.BLACK,
                               Math.round(0.34f * panel.getCellSize()),
                               getColorCompat(R.color.PLAYFRAMECOLOR));
            pv.pictureInsets   =
                    new Insets(panel.getCellSize(), Color.BLACK,
                               0, Color.TRANSPARENT);
            pv.thumbInsets = pv.frameInsets.copy();
            pv.solvedInsets    = new Insets();
        }

        return pv;
    }
}
