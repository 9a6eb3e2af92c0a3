/*
 * Robolectric tests, run with native graphics, that check four parts of the library on their own:
 * a fit-and-centre scale matrix and its inverse, range clamping, a text-size search and a database
 * helper that keeps an existing file. The tests share no state. Only the database test depends on
 * order, writing through one helper and then reading through a second one on the same file.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;

import com.valrino.kplib.TextFitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixLibTest
{
    @Test
    public void fitCentresSourceAndDecomposeAndInverseUndoIt()
    {
        // Scale is min(200/100, 200/50) = 2, so the 100x50 source becomes 200x100 and is centred
        // vertically with (200 - 100) / 2 = 50 of top offset, which decompose reports through t.
        ScaleMatrix m = ScaleMatrix.fit(new RectF(0, 0, 100, 50), new RectF(0, 0, 200, 200));
        PointF t = new PointF();
        assertEquals(2f, m.decompose(t), 1e-4f);
        assertEquals(0f, t.x, 1e-4f);
        assertEquals(50f, t.y, 1e-4f);

        // Inverting the point (100, 100) gives ((100 - 0) / 2, (100 - 50) / 2) = (50, 25); the
        // rect check maps the whole scaled area back the same way.
        PointF grid = m.inverseTransformPoint(new PointF(), new PointF(100, 100));
        assertEquals(50f, grid.x, 1e-4f);
        assertEquals(25f, grid.y, 1e-4f);
        assertEquals(new Rect(0, 0, 100, 50), m.inverseTransformRect(new Rect(), new Rect(0, 50, 200, 150)));
    }

    @Test
    public void floatRangeClampsIntoItsBounds()
    {
        FloatRange r = new FloatRange();
        // With bounds -30..0, values below clamp to -30, values above clamp to 0, values inside
        // pass unchanged, and 1 lies outside.
        r.set(-30f, 0f);
        assertEquals(-30f, r.clamp(-45f), 0f);
        assertEquals(0f, r.clamp(12f), 0f);
        assertEquals(-7f, r.clamp(-7f), 0f);
        assertFalse(r.contains(1f));
    }

    @Test
    public void textFitterShrinksTextUntilItFitsTheBox()
    {
        TextPaint paint = new TextPaint();
        TextFitter fitter = new TextFitter(paint, 200, Layout.Alignment.ALIGN_CENTER);
        String text = "A rather long puzzle title that has to wrap";
        float size = fitter.findFittingSize(text, 100f, 60);
        assertTrue(size < 100f && size > 1f);
        assertTrue(fitter.maxLines(size, 60) >= 1);
        // Short text that already fits at the starting size of 40 comes back at exactly that size.
        assertEquals(40f, fitter.findFittingSize("Hi", 40f, 200), 0f);
    }

    @Test
    public void databaseIsCopiedFromTheAssetOnlyWhenMissing()
    {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "dbs/user.db-v001");
        DatabaseHelper helper = new DatabaseHelper(context, file, 1, "user.db", false);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("insert into props(pname, pvalue) values ('volfactor', '7')");
        helper.close();
        assertTrue(file.exists());

        // A second helper on the now existing file must open it as is, so the row inserted above
        // can still be read.
        helper = new DatabaseHelper(context, file, 1, "user.db", false);
        Cursor c = helper.getReadableDatabase().rawQuery("select pvalue from props where pname='volfactor'", null);
        assertTrue(c.moveToFirst());
        assertEquals("7", c.getString(0));
        c.close();
        helper.close();
    }
}
