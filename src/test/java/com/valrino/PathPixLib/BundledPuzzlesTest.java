/*
 * Opens every puzzle numbered 1 to PuzzleInfo.count() from the bundled data and checks that each
 * one loads and reads a palette size above zero for its listed rows and columns.
 */
package com.valrino.PathPixLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BundledPuzzlesTest
{
    @Test
    public void everyPuzzleInTheDatabaseOpensWithItsSize()
    {
        Geometry.setGeometry(Geometry.RECT);
        int count = PuzzleInfo.count();
        // The count is only a lower bound, so adding puzzles keeps this passing.
        assertTrue(count >= 81);
        for (int n = 1; n <= count; n++)
        {
            PuzzleInfo info = PuzzleInfo.getPuzzle(n);
            DataFileReader reader = PuzzleActivity.loadBundledPuzzle(n);
            assertNotNull("puzzle " + n, reader);
            assertTrue("puzzle " + n, PuzzleFragment.readPaletteSize(reader, info.rows, info.cols) > 0);
        }
    }
}
