/*
 * Inflates the options screen and hands its controls to the shared options activity. The wide
 * layout is chosen when the display is at least 540 dp across, the small one otherwise. The labels
 * and the two text buttons get a black one-pixel-offset text shadow.
 */
package com.valrino.PathPixLove;

import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.OptionsActivity;

public class Options extends OptionsActivity
{

    @Override
    public GameCallbacks getConfig() { return AppConfig.getInstance(); }

    @Override
    protected OptionsViews createViews()
    {
        setContentView(display.pxToDp(display.getWidth()) >= 540 ? R.layout.options_page : R.layout.options_page_small);

        OptionsViews ov = new OptionsViews();
        ov.backButton   = (ImageButton) findViewById(R.id.backButton);
        ov.helpButton   = (ImageButton) findViewById(R.id.helpButton);
        ov.okButton     = (Button) findViewById(R.id.okButton);
        // The more-games button fills the startButton slot.
        ov.startButton  = (Button) findViewById(R.id.moreGamesButton);
        ov.volumeBar    = (SeekBar) findViewById(R.id.volBar);
        ov.plusButton   = (ImageButton) findViewById(R.id.upButton);
        ov.minusButton  = (ImageButton) findViewById(R.id.downButton);
        ov.toneGroup    = (RadioGroup) findViewById(R.id.ringTypeControl);
        // The three tone choices are given as view ids within toneGroup rather than as view
        // references.
        ov.mutedButtonId = R.id.mutedButton;
        ov.brightButtonId = R.id.brightButton;
        ov.fadedButtonId = R.id.fadedButton;

        TextView tview  = (TextView) findViewById(R.id.ringlabel);
        setShadow(tview, 1.0f, 1.0f, 1.0f, Color.BLACK);
        tview  = (TextView) findViewById(R.id.vollabel);
        setShadow(tview, 1.0f, 1.0f, 1.0f, Color.BLACK);
        tview  = (TextView) findViewById(R.id.buylabel);
        setShadow(tview, 1.0f, 1.0f, 1.0f, Color.BLACK);
        setShadow(ov.okButton, 1.0f, 1.0f, 1.0f, Color.BLACK);
        setShadow(ov.startButton, 1.0f, 1.0f, 1.0f, Color.BLACK);

        return ov;
    }
}
