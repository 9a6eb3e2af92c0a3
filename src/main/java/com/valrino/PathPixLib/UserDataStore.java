/*
 * Persists user settings and per-puzzle progress in a writable SQLite database that ensureOpen
 * opens lazily. Settings are name/value string rows in a props table. The integer helpers repair a
 * missing or non-numeric value by writing the default back. Progress is cached in a PlayerState
 * list indexed by puzzle number and sized from PuzzleInfo.count(), so it mirrors that 1-based
 * numbering with slot 0 as a placeholder. loadStates fills the list on first use, and
 * PlayerState.save or saveAllStates write it to the pstats table. close drops both the cache and
 * the database handle, so the next access reopens and reloads.
 */
package com.valrino.PathPixLib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valrino.PixLib.DatabaseHelper;
import com.valrino.PixLib.StringUtil;
import com.valrino.logging.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class UserDataStore {
    private static final RingType defaultRingtone = RingType.MUTED;
    /**
     * This guards the database field; each reader and writer calls ensureOpen before touching it.
     */
    private static boolean opened = false;
    private static DatabaseHelper database;
    /**
     * Index equals pnum, and entry 0 is a placeholder that is never saved.
     */
    private static final ArrayList<PlayerState> playerStates = new ArrayList<>();

    static void close() {
        if(opened) {
            // The cache is cleared together with the handle, so after reopening, loadStates reads
            // the table again rather than reusing old objects.
            playerStates.clear();
            database.close();
            opened = false;
        }
    }

    static void incrementCount(HelpDialogManager.DialogType which) {
// <editor-fold defaultstate="collapsed" desc="incrementCount(HelpDialogManager.DialogType)">
        int count = getCount(which);
        // The count is clamped at 0 before incrementing, so the stored value is at least 1.
        if(count < 0) count = 0;
        // The enum constant's name serves as the props key.
        setIntProp(which.name(), ++count);
//</editor-fold>
    }

    static void setCount(HelpDialogManager.DialogType which, int count) {
// <editor-fold defaultstate="collapsed" desc="setCount(HelpDialogManager.DialogType,int)">
        setIntProp(which.name(), count);
//</editor-fold>
    }

    static void setRingtone(RingType ringtone) {
// <editor-fold defaultstate="collapsed" desc="setRingtone(RingType)">
        setProp("ringtype", ringtone.name());
//</editor-fold>
    }

    static void setVolumeFactor(int factor) {
// <editor-fold defaultstate="collapsed" desc="setVolumeFactor(int)">
        setIntProp("volfactor", factor);
//</editor-fold>
    }

    private static void setIntProp(String name, int value) {
// <editor-fold defaultstate="collapsed" desc="setIntProp(String,int)">
        setProp(name, Integer.toString(value));
//</editor-fold>
    }

    private static void setProp(String name, String value) {
// <editor-fold defaultstate="collapsed" desc="setProp(String,String)">
        ensureOpen();
        final SQLiteDatabase db = database.getWritableDatabase();
        ContentValues newProp = new ContentValues();
        newProp.put("pname",name);
        newProp.put("pvalue",value);
        // replace issues an INSERT OR REPLACE. getProp expects exactly one row per name.
        db.replace("props",null,newProp);
//</editor-fold>
    }

    private static void removeProp(String name) {
// <editor-fold defaultstate="collapsed" desc="removeProp(String)">
        ensureOpen();
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete("props","pname=?", new String[] { name });
//</editor-fold>
    }

    static void setLastSeen(int lastSeen) {
// <editor-fold defaultstate="collapsed" desc="setLastSeen(int)">
        setIntProp("lastseen", lastSeen);
//</editor-fold>
    }

    static void setSavedVersion(int version) {
// <editor-fold defaultstate="collapsed" desc="setSavedVersion(int)">
        setIntProp("savedversion", version);
//</editor-fold>
    }

    private static void loadStates() {
// <editor-fold defaultstate="collapsed" desc="loadStates()">
        if(playerStates.isEmpty()) {
            ensureOpen();
            SQLiteDatabase db = database.getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from pstats order by pnum", null);
            // PuzzleInfo.count() loads the puzzle list if needed, so the puzzle database is read
            // before the progress rows.
            int numStats = cursor.getCount(), numPuzzles = PuzzleInfo.count();
            if(numStats > numPuzzles) {
                cursor.close();
                // Having more stored rows than puzzles exist is treated as fatal. The cursor is
                // closed first, and no cache entries are created.
                Log2.fatal("numStats = " + numStats + " > numPuzzles = " + numPuzzles);
            } else {
                playerStates.ensureCapacity(numPuzzles + 1);
                // One NEW placeholder is created per number from 0 to numPuzzles, so a puzzle with
                // no stored row keeps status NEW and hasBeen false.
                for(int i = 0; i <= numPuzzles; ++i) playerStates.add(new PlayerState(i));
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    PlayerState pstate = PlayerState.fromCursor(cursor);
                    // A row outside 0..numPuzzles is logged and skipped. With 100 puzzles, a row
                    // for pnum 101 is dropped.
                    if((pstate.pnum < 0) || (pstate.pnum > numPuzzles)) {
                        Log2.error("ignoring playerState with invalid pnum:" + pstate.toString());
                    } else {
                        // Values are copied into the entry already in the list. Since the index
                        // equals pnum, copyFrom's pnum check always passes here.
                        playerStates.get(pstate.pnum).copyFrom(pstate);
                    }
                    cursor.move(1);
                }
                cursor.close();
            }
        }
//</editor-fold>
    }

    static int getCount(HelpDialogManager.DialogType which) {
// <editor-fold defaultstate="collapsed" desc="getCount(HelpDialogManager.DialogType) => int">
        return getIntProp(which.name(), 0);
//</editor-fold>
    }

    static RingType getRingtone() {
// <editor-fold defaultstate="collapsed" desc="getRingtone() => RingType">
        final String propVal = getProp("ringtype");
        // With a null default, any unknown name and a missing prop (null) both fall into the
        // repair branch, which writes MUTED back.
        RingType ringtone = RingType.fromName(propVal, null);
        if(ringtone == null) {
            Log2.error("found missing or incorrect ringtype '" + propVal + "'; setting to " + defaultRingtone);
            setRingtone(ringtone = defaultRingtone);
        }
        return ringtone;
//</editor-fold>
    }

    static PlayerState getPlayerState(int pnum) {
        loadStates();
        // An out-of-range pnum returns the placeholder at index 0, not null.
        if((pnum < 0) || (pnum >= playerStates.size())) pnum = 0;
        return playerStates.get(pnum);
    }

    static boolean isAllSolved() {
// <editor-fold defaultstate="collapsed" desc="isAllSolved() => boolean">
        loadStates();
        boolean allSolved = true;
        // Index 0 is skipped as the placeholder. With no puzzles the sublist is empty, and the
        // loop leaves allSolved true.
        for(PlayerState pstate : playerStates.subList(1, playerStates.size())) {
            if(pstate.status != PuzzleStatus.SOLVED) {
                allSolved = false;
                break;
            }
        }
        return allSolved;
//</editor-fold>
    }

    static int countSolved(int startPnum, int endPnum) {
// <editor-fold defaultstate="collapsed" desc="countSolved(int,int) => int">
        loadStates();
        int count = 0;
        // Both ends are clamped and the range is inclusive: countSolved(1, 10) checks ten puzzles,
        // and a start of 0 also counts the placeholder.
        startPnum = Math.max(startPnum, 0);
        endPnum = Math.min(endPnum, PuzzleInfo.count());
        for(int i = startPnum; i <= endPnum; ++i) {
            count += (playerStates.get(i).status == PuzzleStatus.SOLVED) ? 1 : 0;
        }
        return count;
//</editor-fold>
    }

    static void saveAllStates() {
// <editor-fold defaultstate="collapsed" desc="saveAllStates()">
        ensureOpen();
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        // The statement is compiled once and rebound for each puzzle inside one transaction, so
        // every row is written together.
        final SQLiteStatement stmt = db.compileStatement("replace into pstats(pnum,state,hasbeen) values(?,?,?)");
        // Starting at 1 means the placeholder is never written. If loadStates has not run yet, the
        // list is empty and nothing is written.
        for(int i = 1; i < playerStates.size(); ++i) {
            PlayerState pstate = playerStates.get(i);
            stmt.bindLong(1,pstate.pnum);
            stmt.bindString(2,pstate.getStatus().name());
            stmt.bindLong(3,pstate.hasBeen ? 1 : 0);
            stmt.execute();
        }
        stmt.close();
        // Marking success before endTransaction commits the rows; without it, endTransaction rolls
        // them back.
        db.setTransactionSuccessful();
        db.endTransaction();
//</editor-fold>
    }

    private static String getProp(String name) {
// <editor-fold defaultstate="collapsed" desc="getProp(String) => String">
        String value = null;
        ensureOpen();
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.query("props",new String[] {"pvalue"},"pname=?",new String[] { name },null,null,null);
        final int numRows = cursor.getCount();
        // Zero rows and duplicate rows both log an error and return null, which the callers treat
        // as missing.
        if (numRows != 1) {
            Log2.error("found " + numRows + " rows for pname = '" + name + "'");
        } else {
            cursor.moveToFirst();
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
//</editor-fold>
    }

    static int getIntProp(String name, int defaultValue) {
// <editor-fold defaultstate="collapsed" desc="getIntProp(String,int) => int">
        final String propVal = getProp(name);
        int result = defaultValue;
        // "\\d+" accepts only unsigned decimal digits, so "-3" or "" are replaced by the default
        // and written back. A digit string beyond int range passes the check, and Integer.parseInt
        // then throws NumberFormatException.
        if((propVal == null) || !propVal.matches("\\d+")) {
            Log2.error("found non-numeric value '" + propVal + "' for prop " + name + "; setting to " + defaultValue);
            setIntProp(name, defaultValue);
        } else {
            result = Integer.parseInt(propVal);
        }
        return result;
//</editor-fold>
    }

    static void ensureOpen() {
// <editor-fold defaultstate="collapsed" desc="ensureOpen()">
        if(!opened) {
            // The file name embeds schema version 1 zero-padded, giving "user.db-v001".
            File dbFile = new File(AppStorage.getDatabaseDirectory(),String.format(Locale.US, "user.db-v%03d", 1));
            database = new DatabaseHelper(PPApplication.getInstance().getApplicationContext(), dbFile,
                    1, "user.db", false) {
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    super.onUpgrade(db, oldVersion, newVersion);
                    // The base upgrade runs first, then the local hook, which currently does
                    // nothing.
                    onUpgradeDb(db, oldVersion, newVersion);
                }
            };
            // Opening the database here makes creation or upgrade happen now, before opened is set
            // to true.
            database.getWritableDatabase();
            opened = true;
        }
//</editor-fold>
    }

    private static void onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
// <editor-fold defaultstate="collapsed" desc="onUpgradeDb(SQLiteDatabase,int,int)">
        // no upgrade steps
// </editor-fold>
    }

    static void initHowTo() {
// <editor-fold defaultstate="collapsed" desc="initHowTo()">
        setCount(HelpDialogManager.DialogType.HOWTOPLAY,1);
        setCount(HelpDialogManager.DialogType.HOWTOSCROLL,1);
        //transfer the old flashlight property
        setCount(HelpDialogManager.DialogType.HOWTOFLASH,getIntProp("FLASHLIGHTHOWTO",0));
        removeProp("FLASHLIGHTHOWTO");
//</editor-fold>
    }

    static int getVolumeFactor() {
        // The default of 3 is stored if the prop is missing or non-numeric; lastseen defaults to 1
        // and savedversion to 0 the same way.
        return getIntProp("volfactor", 3);
    }

    static int getLastSeen() {
        return getIntProp("lastseen", 1);
    }

    static int getSavedVersion() {
        return getIntProp("savedversion", 0);
    }

    enum RingType {
        MUTED, BRIGHT, FADED;

        /**
         * This is a linear, case-sensitive search on the exact constant name. A null or unknown
         * name returns defVal unchanged.
         */
        static RingType fromName(String name, RingType defVal) {
            for(RingType r : values()) {
                if(r.name().equals(name)) {
                    defVal = r;
                    break;
                }
            }
            return defVal;
        }
    }

    public enum PuzzleStatus {
        NEW, SAVED, SOLVED, UNKNOWN;

        /**
         * This works like RingType.fromName: an exact, case-sensitive match, or else defVal, which
         * may be null.
         */
        static PuzzleStatus fromName(String name, PuzzleStatus defVal) {
            for(PuzzleStatus s : values()) {
                if(s.name().equals(name)) {
                    defVal = s;
                    break;
                }
            }
            return defVal;
        }
    }

    /**
     * Holds in-memory progress for one puzzle. Setters change only the object, and the row is
     * persisted only through save, reset or saveAllStates.
     */
    public static class PlayerState {
        public final int pnum;
        private PuzzleStatus status = PuzzleStatus.NEW;
        private boolean hasBeen = false;
        private PlayerState(int pnum) {
            this.pnum = pnum;
        }
        private static PlayerState fromCursor(Cursor csr) {
            PlayerState pstate = new PlayerState(csr.getInt(0));
            // An unrecognised state string is logged and loaded as NEW rather than rejected.
            PuzzleStatus status = PuzzleStatus.fromName(csr.getString(1), null);
            if(status == null) {
                Log2.error("found unexpected state: '" + csr.getString(1) + "'; setting to " + PuzzleStatus.NEW);
                status = PuzzleStatus.NEW;
            }
            pstate.setStatus(status);
            pstate.hasBeen = csr.getInt(2) != 0;
            return pstate;
        }
        private void copyFrom(PlayerState pstate) {
            // A state whose pnum differs is silently ignored.
            if(pstate.pnum == pnum) {
                status = pstate.status;
                hasBeen = pstate.hasBeen;
            }
        }
        void save() {
// <editor-fold defaultstate="collapsed" desc="save()">
            ensureOpen();
            SQLiteDatabase db = UserDataStore.database.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("pnum", Integer.valueOf(pnum));
            cv.put("state", getStatus().name());
            cv.put("hasbeen", hasBeen ? 1 : 0);
            // This writes a single-row upsert keyed by pnum, outside any transaction.
            db.replace("pstats",null, cv);
//</editor-fold>
        }
        void setStatus(PuzzleStatus status) {
            this.status = status;
        }
        void setHasBeen(boolean hasBeen) {
            this.hasBeen = hasBeen;
        }
        /**
         * Only the status is reset; hasBeen keeps its value, and the change is saved at once.
         */
        void reset() {
            setStatus(PuzzleStatus.NEW);
            save();
        }
        public PuzzleStatus getStatus() {
            return status;
        }
        @Override
        public String toString() {
            // Prints pnum, status name and the hasBeen flag.
            return "{ " + StringUtil.join(", ", new String[] { Integer.toString(pnum), getStatus().name(),
                    Boolean.toString(hasBeen) }) + " }";
        }
    }
}
