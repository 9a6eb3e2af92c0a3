package com.valrino.PathPixLove;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would (the launcher activity TOC under Robolectric) and prints what the main
 * screen shows. Skipped by a plain "mvn test"; run it with "mvn -q test -Dtest=StartApp".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        // setup runs create, start and resume, so the menu is laid out before printing.
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        System.out.println("PathPix Love: main menu");
        print(toc.getWindow().getDecorView());
    }

    /**
     * Walks depth first in layout order. Only each TextView's own visibility is checked, so one
     * inside a hidden group still prints.
     */
    private static void print(View v)
    {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            System.out.println("  [" + ((TextView) v).getText() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
