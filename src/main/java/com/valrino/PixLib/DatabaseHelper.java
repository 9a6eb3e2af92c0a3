package com.valrino.PixLib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a database file that starts as a copy of an asset.
 * The tables come from the asset, so onCreate does nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * @param dbFile absolute path of the database; copied from assets/assetName when missing
     * @param version SQLiteOpenHelper version
     * @param readOnly true for reference data that the caller only reads (getReadableDatabase)
     */
    public DatabaseHelper(Context context, File dbFile, int version, String assetName, boolean readOnly) {
        // The copy runs inside the super argument because no statement may come before super, so
        // the file exists before the helper gets its path.
        super(context, copyIfMissing(context, dbFile, assetName).getPath(), null, version);
    }

    private static File copyIfMissing(Context context, File dbFile, String assetName) {
        if (!dbFile.exists()) {
            // If the folders cannot be made, opening the output stream throws and the catch below
            // handles it.
            dbFile.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(assetName);
                 OutputStream out = new FileOutputStream(dbFile)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // A partial copy is removed, so the next start copies the asset again instead of
                // opening a cut-off file.
                dbFile.delete();
                throw new IllegalStateException("cannot copy asset " + assetName, e);
            }
        }
        return dbFile;
    }

    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
