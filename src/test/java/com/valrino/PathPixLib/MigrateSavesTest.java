/*
 * Simulates an upgrade: old "PPPrefs" values and pics/saves files are written first, then TOC
 * starts and the test checks what it carried over, meaning the last puzzle seen, the volume, and
 * solved and saved rows in the Select list. A second start over the same files must show the same
 * state. The other test stores a saved version first and checks that only the tip counters change.
 * The helpers reach the list by clicking TOC's button and then starting the Select activity by
 * hand.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrino.PathPixLove.R;
import com.valrino.PathPixLove.Select;
import com.valrino.PathPixLove.TOC;
import com.valrino.PixLib.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrateSavesTest
{
    /**
     * The Robolectric application, whose files dir and shared preferences are where the app looks
     * on start.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void anOldInstallShowsItsSolvedAndSavedPuzzlesOnce() throws Exception
    {
        oldPrefs();
        File files = app.getFilesDir();
        // Empty files are enough: the assertions below read pics/2 as solved and saves/5 as saved.
        assertTrue(new File(files, "pics").mkdir() && new File(files, "pics/2").createNewFile());
        assertTrue(new File(files, "saves").mkdir() && new File(files, "saves/5").createNewFile());

        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        // The 7 comes from the old "lastseen" value that oldPrefs writes.
        assertEquals("Last puzzle seen: #7", lastSeen(toc));
        // The old "volfactor" of 8 ends up as the SoundPlayer volume.
        assertEquals(8, SoundPlayer.getInstance().getVolume());
        ListView list = openList(toc);
        assertEquals("5 x 5", rowText(list, 1));                        // no files: new
        assertEquals(PuzzleInfo.getPuzzle(2).title, rowText(list, 2));  // pics/2: solved
        // The row is built only for its side effects: building it must not move puzzle 5 off SAVED
        // while its save file exists.
        rowText(list, 5);                                               // stays SAVED while saves/5 is there
        assertEquals(UserDataStore.PuzzleStatus.SAVED, UserDataStore.getPlayerState(5).getStatus());
        // the list redraws the old picture as pics/2.v1; opening puzzle 3 makes it the last seen
        assertFalse(new File(files, "pics/2").exists());
        // Position 3 is puzzle 3, the same numbering rowText uses, so this click makes 3 the last
        // puzzle seen.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);

        ((PPApplication) app).onCreate();   // the next start: same files, new app state
        toc = Robolectric.buildActivity(TOC.class).setup().get();
        assertEquals("Last puzzle seen: #3", lastSeen(toc));
        // Puzzle 2 still shows its title on the second start, so the result of the first start
        // holds.
        assertEquals(PuzzleInfo.getPuzzle(2).title, rowText(openList(toc), 2));
        assertEquals(UserDataStore.PuzzleStatus.SAVED, UserDataStore.getPlayerState(5).getStatus());
    }

    @Test
    public void fromAVersionWithTheDatabaseOnlyTheTipCountersAreSetUp()
    {
        oldPrefs();
        // With a saved version already stored, the old last-seen value is ignored and the button
        // keeps its default text.
        UserDataStore.setSavedVersion(1030);
        UserDataStore.getIntProp("FLASHLIGHTHOWTO", 1);   // stores the missing prop as 1: its tip was seen

        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        assertEquals(toc.getString(R.string.lastseen_text), lastSeen(toc));
        assertEquals(1, UserDataStore.getCount(HelpDialogManager.DialogType.HOWTOFLASH));
        assertEquals(1, UserDataStore.getCount(HelpDialogManager.DialogType.HOWTOPLAY));
        // Starting TOC moves the stored version to 1050.
        assertEquals(1050, UserDataStore.getSavedVersion());
    }

    private void oldPrefs()
    {
        // commit() writes synchronously, so TOC reads these values when it starts.
        app.getSharedPreferences("PPPrefs", Context.MODE_PRIVATE).edit()
                .putInt("lastseen", 7).putInt("volfactor", 8).commit();
    }

    private static String lastSeen(TOC toc)
    {
        return ((Button) toc.findViewById(R.id.lastseenButton)).getText().toString();
    }

    private static ListView openList(TOC toc)
    {
        toc.findViewById(R.id.tocButton1).performClick();
        // Robolectric only records the Intent TOC sends, so Select is built from that Intent here.
        Select select = Robolectric.buildActivity(Select.class, shadowOf(toc).getNextStartedActivity()).setup().get();
        // The list is the first child of selLayout.
        return (ListView) ((ViewGroup) select.findViewById(R.id.selLayout)).getChildAt(0);
    }

    // a puzzle row shows its title once solved, its size before
    private static String rowText(ListView list, int row)
    {
        ViewGroup item = (ViewGroup) list.getAdapter().getView(row, null, list);
        // Child 3 of the row holds the title or size text.
        return ((TextView) item.getChildAt(3)).getText().toString();
    }
}
