package com.valrino.PathPixLove;

import android.widget.Button;

import com.valrino.PathPixLib.PuzzleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TocTest
{
    @Test
    public void startsOnTheMainMenuWithFourLevels()
    {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        int count = PuzzleInfo.count();
        assertEquals("PathPix Love #1-30", text(toc, R.id.tocButton1));
        assertEquals("PathPix Love #31-60", text(toc, R.id.tocButton2));
        assertEquals("PathPix Love #61-80", text(toc, R.id.tocButton3));
        assertEquals("PathPix Love #81-" + count, text(toc, R.id.tocButton4));
        assertEquals(toc.getString(R.string.lastseen_text), text(toc, R.id.lastseenButton));
    }

    static String text(android.app.Activity activity, int id)
    {
        return ((Button) activity.findViewById(id)).getText().toString();
    }
}
