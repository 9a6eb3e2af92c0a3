/*
 * Tests the puzzle list shown by Select: one header per section, one row per puzzle, and how each
 * row's texts and picture follow the stored state of its puzzle. The static helpers mark, list and
 * texts are also used by TocTest. mark writes a puzzle status before a list or menu is built. list
 * finds the ListView. texts flattens a row's TextViews into one comparable string.
 */
package com.valrino.PathPixLib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrino.PathPixLove.R;
import com.valrino.PathPixLove.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleListTest
{
    /** Stores a puzzle's state as Play does (PuzzleActivity.setPuzzleState). */
    public static void mark(int n, UserDataStore.PuzzleStatus status)
    {
        // Saving writes the state through, so a list or menu built after this call reads the new
        // status.
        UserDataStore.PlayerState state = UserDataStore.getPlayerState(n);
        state.setStatus(status);
        state.save();
    }

    public static ListView list(Activity select)
    {
        // Takes the first child of the selLayout container and casts it, so the list must stay
        // that container's first child.
        return (ListView) ((ViewGroup) select.findViewById(R.id.selLayout)).getChildAt(0);
    }

    /** The texts of a list row, joined by "|". */
    public static String texts(View v)
    {
        // Recurses depth-first. A TextView ends the branch with its text, and any other view that
        // is not a ViewGroup contributes "".
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // Empty parts are skipped and no separator is placed before the first part. Children
            // with texts "", "1" and "5 x 5" give "" then "1" then "1|5 x 5".
            s += s.isEmpty() || t.isEmpty() ? t : "|" + t;
        }
        return s;
    }

    private static Bitmap picture(View row)
    {
        // Only the row's direct children are searched, and the first ImageView wins. Its drawable
        // must be a BitmapDrawable or the cast fails. Returns null when the row has no ImageView.
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
            if (((ViewGroup) row).getChildAt(i) instanceof ImageView)
                return ((BitmapDrawable) ((ImageView) ((ViewGroup) row).getChildAt(i)).getDrawable()).getBitmap();
        return null;
    }

    @Test
    public void listHasAHeaderBeforeEachSectionAndOneRowPerPuzzle()
    {
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        ListView list = list(select);
        int count = PuzzleInfo.count();
        // Four section headers are added to the count puzzle rows.
        assertEquals(count + 4, list.getAdapter().getCount());
        String[] headers = {"Section 1: #1-30", "Section 2: #31-60", "Section 3: #61-80", "Section 4: #81-" + count};
        // Each header shifts later rows down by one, so section s starts at its first puzzle index
        // plus s: 0+0, 30+1, 60+2 and 80+3.
        int[] headerRows = {0, 31, 62, 83};
        for (int s = 0; s < 4; s++)
        {
            assertEquals(headers[s], texts(list.getAdapter().getView(headerRows[s], null, list)));
            // The row after each header shows that section's first puzzle number. For s = 2 that
            // is 62 - 2 + 1 = 61.
            assertTrue(texts(list.getAdapter().getView(headerRows[s] + 1, null, list))
                    .startsWith((headerRows[s] - s + 1) + "|"));
        }
        // The last adapter position, count + 3, holds the last puzzle.
        assertTrue(texts(list.getAdapter().getView(count + 3, null, list)).startsWith(count + "|"));
    }

    @Test
    public void rowShowsSizeThumbnailOrTitleAndPictureByItsState() throws Exception
    {
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        mark(2, UserDataStore.PuzzleStatus.SAVED);
        // Puzzle 2 gets a save file and a 40 x 30 green thumbnail, which is the state in which its
        // row shows the thumbnail.
        BaseGameActivity.saveFile(2).createNewFile();
        Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(BaseGameActivity.thumbFile(2)))
        {
            // PNG is lossless, so the quality argument of 0 does not change the pixels.
            thumb.compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        mark(3, UserDataStore.PuzzleStatus.SAVED);   // its save file is gone
        mark(4, UserDataStore.PuzzleStatus.SOLVED);  // its picture file is missing
        ListView list = list(select);

        PuzzleInfo one = PuzzleInfo.getPuzzle(1);
        // In section 1 the header sits at position 0, so adapter position n is puzzle n.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1|" + one.rows + " x " + one.cols, texts(row));
        // An untouched puzzle shows its size and the shared preview bitmap, not a per-puzzle
        // picture.
        assertSame(((PuzzleListActivity) select).views.style.previewDrawable.getBitmap(), picture(row));

        row = list.getAdapter().getView(2, null, list);
        // (39, 29) is the thumbnail's bottom-right pixel, which shows the row is drawing the saved
        // file.
        assertEquals(Color.GREEN, picture(row).getPixel(39, 29));

        PuzzleInfo three = PuzzleInfo.getPuzzle(3);
        row = list.getAdapter().getView(3, null, list);
        assertEquals("3|" + three.rows + " x " + three.cols, texts(row));
        // A SAVED status without a save file falls back to showing the size, and the stored status
        // is reset to NEW.
        assertEquals(UserDataStore.PuzzleStatus.NEW, UserDataStore.getPlayerState(3).getStatus());

        PuzzleInfo four = PuzzleInfo.getPuzzle(4);
        assertFalse(BaseGameActivity.currentPicFile(4).exists());
        row = list.getAdapter().getView(4, null, list);
        // A solved puzzle shows its title instead of its size.
        assertEquals("4|" + four.title, texts(row));
        // When the picture file is missing, the list draws one at 4 pixels per cell and writes the
        // file, as the exists check below confirms.
        assertEquals(four.cols * 4, picture(row).getWidth());
        assertEquals(four.rows * 4, picture(row).getHeight());
        assertTrue(BaseGameActivity.currentPicFile(4).exists());
    }
}
