/*
 * Tests the TOC main menu and its path into the puzzle list and Play. It checks the level button
 * labels, and that clicking a list row sends its puzzle number to Play. After a win, a dialog
 * appears once every puzzle is solved and is not shown again. The level buttons show SOLVED
 * labels, and the last-seen button returns to that puzzle. Statuses are written through
 * PuzzleListTest.mark before each activity that must read them is built.
 */
package com.valrino.PathPixLove;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.valrino.PathPixLib.PuzzleInfo;
import com.valrino.PathPixLib.UserDataStore.PuzzleStatus;
import com.valrino.PixLib.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.valrino.PathPixLib.PuzzleListTest.list;
import static com.valrino.PathPixLib.PuzzleListTest.mark;
import static com.valrino.PathPixLib.PuzzleListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TocTest
{
    @Test
    public void startsOnTheMainMenuWithFourLevels()
    {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        int count = PuzzleInfo.count();
        // Each level button names its puzzle range until every puzzle in that level is solved.
        assertEquals("PathPix Love #1-30", text(toc, R.id.tocButton1));
        assertEquals("PathPix Love #31-60", text(toc, R.id.tocButton2));
        assertEquals("PathPix Love #61-80", text(toc, R.id.tocButton3));
        assertEquals("PathPix Love #81-" + count, text(toc, R.id.tocButton4));
        assertEquals(toc.getString(R.string.lastseen_text), text(toc, R.id.lastseenButton));
    }

    @Test
    public void levelOpensTheListWhoseRowOpensPlayAndTheLastWinShowsWowOnce()
    {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        assertEquals(Help.class.getName(), click(toc, R.id.helpButton).getComponent().getClassName());
        assertEquals(Options.class.getName(), click(toc, R.id.optionsButton).getComponent().getClassName());
        // The second level button opens Select on section 2.
        ActivityController<Select> controller = Robolectric.buildActivity(Select.class, click(toc, R.id.tocButton2)).setup();
        Select select = controller.get();
        assertEquals(Help.class.getName(), click(select, R.id.helpButton).getComponent().getClassName());
        assertEquals(Options.class.getName(), click(select, R.id.optionsButton).getComponent().getClassName());
        ListView list = list(select);
        // The first visible child is section 2's header, so the list opens scrolled to that
        // section.
        assertEquals("Section 2: #31-60", texts(list.getChildAt(0)));
        // In the full list, section 2's header is at position 31, so position 32 is puzzle 31.
        list.performItemClick(list.getChildAt(1), 32, 0);
        Intent play = shadowOf(select).getNextStartedActivity();
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals(31, play.getIntExtra("puzznum", 0));

        int count = PuzzleInfo.count();
        // Every puzzle except the last is solved, so the win below must not show the dialog.
        for (int n = 1; n < count; n++)
            mark(n, PuzzleStatus.SOLVED);
        win(controller, play);
        assertNull(ShadowDialog.getLatestDialog());
        mark(count, PuzzleStatus.SOLVED);
        win(controller, play);
        MessageDialog wow = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(wow.isShowing());
        // The dialog's positive button is expected to open the store search.
        assertEquals("Find more!", wow.getPositiveButton().getText().toString());
        wow.getPositiveButton().performClick();
        Intent store = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:Valrino", store.getDataString());
        win(controller, play);
        // A third win still leaves only one dialog shown in total, so the dialog appears once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The back button starts TOC. It is built from that intent so it reads the statuses and
        // last puzzle seen set above.
        toc = Robolectric.buildActivity(TOC.class, click(select, R.id.backButton)).setup().get();
        assertEquals("#1-30 SOLVED", text(toc, R.id.tocButton1));
        assertEquals("#81-" + count + " SOLVED", text(toc, R.id.tocButton4));
        assertEquals("Last puzzle seen: #31", text(toc, R.id.lastseenButton));
        // The last-seen button opens Play on that same puzzle.
        assertEquals(31, click(toc, R.id.lastseenButton).getIntExtra("puzznum", 0));
    }

    @Test
    public void levelShowsSolvedOnlyWhileAllItsPuzzlesAre()
    {
        // This first TOC is not kept. The one checked below is built after the marks so that it
        // reads them.
        Robolectric.buildActivity(TOC.class).setup();
        for (int n = 1; n <= 30; n++)
            mark(n, PuzzleStatus.SOLVED);
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        assertEquals("#1-30 SOLVED", text(toc, R.id.tocButton1));
        // A solved level also switches its text to the complete color.
        assertEquals(toc.getColor(R.color.TOCCOMPLETETEXT), button(toc, R.id.tocButton1).getCurrentTextColor());
        assertEquals("PathPix Love #31-60", text(toc, R.id.tocButton2));
        // Reverting a single puzzle restores both the range label and the incomplete color.
        mark(30, PuzzleStatus.NEW);
        toc = Robolectric.buildActivity(TOC.class).setup().get();
        assertEquals("PathPix Love #1-30", text(toc, R.id.tocButton1));
        assertEquals(toc.getColor(R.color.TOCINCOMPLETETEXT), button(toc, R.id.tocButton1).getCurrentTextColor());
    }

    /** Play returns a win to the list, which goes through stop, restart and resume as it would on a device. */
    private static void win(ActivityController<Select> controller, Intent play)
    {
        // The list is stopped before the result arrives and restarted after it, as happens on a
        // device while Play is in front.
        controller.pause().stop();
        // The result carries didWin = true, which is what counts as a win.
        shadowOf(controller.get()).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("didWin", true));
        controller.restart().resume();
    }

    private static Intent click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Returns null if the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Button button(Activity activity, int id)
    {
        return (Button) activity.findViewById(id);
    }

    /**
     * Also used for the level buttons' labels. The cast assumes the id belongs to a Button.
     */
    static String text(Activity activity, int id)
    {
        return button(activity, id).getText().toString();
    }
}
