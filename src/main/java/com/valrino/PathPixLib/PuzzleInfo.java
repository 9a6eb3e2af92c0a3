/*
 * Loads puzzle metadata (number, grid rows and columns, title, hint) from the puzzles SQLite
 * database into a static list and serves it by puzzle number. The list is 1-based. Slot 0 holds an
 * empty placeholder, so puzzle n sits at index n and count() is the size minus one. getPuzzle and
 * count load the list lazily on first use, and clear empties it so the next call rereads the
 * database.
 */
package com.valrino.PathPixLib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrino.PixLib.DatabaseHelper;
import com.valrino.PixLib.StringUtil;
import com.valrino.logging.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class PuzzleInfo {
// <editor-fold defaultstate="collapsed" desc="puzzles">

    private static final ArrayList<PuzzleInfo> puzzles = new ArrayList<>();
    final int rows;
    final int cols;
    /**
     * For every loaded entry, pnum equals that entry's index in the puzzles list.
     */
    final int pnum;
    public final String title;
    public final String hint;
//</editor-fold>

    private PuzzleInfo(int pnum, int rows, int cols, String title, String hint) {
        this.pnum = pnum;
        this.rows = rows;
        this.cols = cols;
        this.title = title;
        this.hint = hint;
    }

    private PuzzleInfo(int pnum) {
// <editor-fold defaultstate="collapsed" desc="PuzzleInfo(int)">
        this(pnum, 0, 0, "", "");
//</editor-fold>
    }

    private static PuzzleInfo fromCursor(Cursor csr) {
// <editor-fold defaultstate="collapsed" desc="fromCursor(Cursor) => PuzzleInfo">
        final int pnum = csr.getInt(0);
        final int rows = csr.getInt(1);
        final int cols = csr.getInt(2);
        final String title = csr.getString(3);
        // The hint column is optional: it is read only when the row has a fifth column, and
        // otherwise becomes an empty string.
        final String hint = csr.getColumnCount() > 4 ? csr.getString(4) : "";
        return new PuzzleInfo(pnum, rows, cols, title, hint);
//</editor-fold>
    }

    public static PuzzleInfo getPuzzle(int pnum) {
// <editor-fold defaultstate="collapsed" desc="getPuzzle(int) => PuzzleInfo">
        load();
        // An out-of-range number, including a negative one, falls back to entry 0, the placeholder
        // with 0 rows, 0 columns and empty strings.
        if((pnum < 0) || (pnum >= puzzles.size())) pnum = 0;
        return puzzles.get(pnum);
//</editor-fold>
    }

    static void load() {
// <editor-fold defaultstate="collapsed" desc="load()">
        if(puzzles.isEmpty()) {
            File dbDir = AppStorage.getDatabaseDirectory();
            // The file name embeds the schema version zero-padded to three digits, giving
            // "puzzles.db-v002".
            File dbFile = new File(dbDir,String.format(Locale.US,"puzzles.db-v%03d",2));
            DatabaseHelper dbHelper =
                new DatabaseHelper(PPApplication.getInstance().getApplicationContext(), dbFile,
                        2, "puzzles.db", true);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from pdata order by pnum", null);
            int count = cursor.getCount(), puznum = 0;
            puzzles.clear();
            // The capacity is one slot for the placeholder plus one per database row.
            puzzles.ensureCapacity(count + 1);
            puzzles.add(new PuzzleInfo(0));
            cursor.moveToFirst();
            // rows must be numbered consecutively from 1; otherwise nothing is kept
            while(!cursor.isAfterLast()) {
                PuzzleInfo puz = PuzzleInfo.fromCursor(cursor);
                // puznum is pre-incremented, so the rows must read 1, 2, 3 and so on. For rows 1,
                // 2, 4, the third row gives puznum 3 ≠ 4, which clears the whole list, placeholder
                // included.
                if(puz.pnum != ++puznum) {
                    puzzles.clear();
                    break;
                }
                puzzles.add(puz);
                cursor.move(1);

            }
            cursor.close();
            db.close();
            dbHelper.close();
            // An empty table still leaves the placeholder in place, so this fires only when the
            // numbering check above cleared the list.
            if(puzzles.isEmpty()) Log2.fatal("failed to read puzzle data from puzzle db");
        }
//</editor-fold>
    }

    public static int count() {
// <editor-fold defaultstate="collapsed" desc="count() => int">
        load();
        // The minus one excludes the placeholder at index 0.
        return puzzles.size() - 1;
//</editor-fold>
    }

    /**
     * The next getPuzzle or count call reloads everything from the database.
     */
    public static void clear() {
// <editor-fold defaultstate="collapsed" desc="clear()">
        puzzles.clear();
//</editor-fold>
    }

    @Override
    public String toString() {
        // Prints rows, columns, title and hint, without the puzzle number.
        return "{ " + StringUtil.join(", ", new String[] { Integer.toString(rows), Integer.toString(cols),
            "\"" + title + "\"", "\"" + hint + "\"" }) + " }";
    }

}
