/*
 * Builds the puzzle list screen: its header buttons, the colors, drawables and shadow sizes of
 * each row, and one section per entry of AppConfig.LEVELS. Section ranges run consecutively, each
 * starting one after the previous section's last puzzle.
 */
package com.valrino.PathPixLove;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.PuzzleInfo;
import com.valrino.PathPixLib.PuzzleListActivity;
import com.valrino.PixLib.ColorUtil;

import java.util.Locale;

public class Select extends PuzzleListActivity {

    @Override
    protected PuzzleListViews createViews()
    {
        setContentView(R.layout.select_page);

        PuzzleListViews slv = new PuzzleListViews();
        slv.backButton      = (ImageButton) findViewById(R.id.backButton);
        slv.helpButton      = (ImageButton) findViewById(R.id.helpButton);
        slv.optionsButton   = (ImageButton) findViewById(R.id.optionsButton);
        slv.headerContainer = (RelativeLayout) findViewById(R.id.selLayout);

        PuzzleListActivity.RowStyle style = new PuzzleListActivity.RowStyle();
        slv.style = style;

        style.lockedDrawable     = new ColorDrawable(getColorCompat(R.color.APPCOLOR_TRANSP3));
        style.solvedDrawable     = new ColorDrawable(Color.TRANSPARENT);
        style.currentDrawable    = new ColorDrawable(ColorUtil.fromFloats(0.0F, 1.0F, 1.0F, 0.3f));
        style.selectedDrawable   = new ColorDrawable(ColorUtil.fromFloats(0.0F, 0.0F, 0.0F, 0.5f));
        style.titleSize          = 2.0F;
        style.titleSpacing       = 1.0F;
        style.titleAlpha         = 1.0F;
        style.titleColor         = Color.WHITE;
        style.titleShadowColor   = Color.BLACK;
        style.sectionColor       = ColorUtil.fromFloats(1.0F, 1.0F, 1.0F, 0.6f);
        style.selectedCountColor = getColorCompat(R.color.APPCOLOR);
        style.countColor         = getColorCompat(R.color.APPCOLOR);
        style.shadowColor        = getColorCompat(R.color.APPCOLOR);
        style.dividerColor       = 0xFFC0C0C0;
        style.dividerHeight      = 1;
        style.shadowRadius       = 0.04f;

        // Shadow heights are scaled by what remains after a shadow radius on each side. Here 1 -
        // 2*0.04 = 0.92, so the top shadow is 14*0.92/200 = 0.0644 and the bottom one 4*0.92/200 =
        // 0.0184.
        float m_height = 1.0f -(style.shadowRadius * 2);
        style.topShadow          =
                 new Shadow(getDrawableCompat(R.drawable.sel_pic_bg_fbutton), (14.0f * m_height) / 200.0f);
        style.bottomShadow       = new Shadow(null, (4.0f * m_height) / 200.0f);
        style.sideShadow         = new Shadow(null, 0);
        style.previewDrawable    = (BitmapDrawable) getDrawableCompat(R.drawable.notstarted_icon);
        style.sectionBackground  = ColorUtil.fromFloats(0.0F, 0.0F, 0.0F, 0.7f);
        style.sectionRowBackground = ColorUtil.fromFloats(0.0F, 0.0F, 0.0F, 0.7f);
        style.sectionTextColor   = Color.WHITE;
        style.sectionShadowColor = 0;

        slv.sections = new PuzzleSection[AppConfig.LEVELS.length];
        int s = 1;
        int n = 0;
        AppConfig.Level level = AppConfig.LEVELS[AppConfig.LEVELS.length - 1];
        // Replaces the last level's -1 with the puzzle count in the shared static LEVELS array, so
        // other screens see the resolved number too.
        if (level.lastPuzzle < 0)
        {
            level.lastPuzzle = PuzzleInfo.count();
        }
        for (AppConfig.Level lv2 : AppConfig.LEVELS)
        {
            String title = String.format(Locale.US, lv2.sectionFormat, s, lv2.lastPuzzle);
            // The n++ in the index runs before the constructor arguments, so n - 1 is the slot
            // being filled. Example: the first pass stores "Section 1: #1-30" at index 0 with
            // range 1 to 30.
            slv.sections[n++] = new PuzzleSection(title, s, lv2.lastPuzzle, n - 1);
            s = lv2.lastPuzzle + 1;
        }

        return slv;
    }

    @Override
    public GameCallbacks getConfig() { return AppConfig.getInstance(); }
}
