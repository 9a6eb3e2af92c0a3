package com.valrino.PathPixLib;

import java.io.File;

/**
 * Singleton to get app's file area
 */
public class AppStorage {

    private File folder = new File("");

    // Private constructor prevents instantiation from other classes
    private AppStorage() { }

    /**
     * Holder is loaded on the first access to Holder.instance, not before.
     */
    private static class Holder {
        static final AppStorage instance = new AppStorage();
    }

    public static AppStorage getInstance() {
        return Holder.instance;
    }

    /**
     * Access a subfolder in the app's file area
     * @param folderName name of the subfolder
     * @return folder
     */
    public static File getSubDirectory(String folderName) {
        File file = new File(getRootDirectory(), folderName);
        if (!file.exists()) {
            // mkdir creates only this last level, so the root must already exist.
            file.mkdir();
        }
        return file;
    }

    public static File getRootDirectory() {
        AppStorage instance = AppStorage.getInstance();
        instance.ensureFolder();
        return instance.folder;
    }

    private void ensureFolder() {
        // An empty name means the folder is not resolved yet; the first call, or the first after
        // reset(), replaces it with the context's files directory.
        if (folder.getName().isEmpty()) {
           folder = PPApplication.getInstance().getApplicationContext().getFilesDir();
        }
    }

    /**
     * Returning to the empty placeholder makes the next getRootDirectory() resolve the files
     * directory again.
     */
    public void reset() { folder = new File(""); }

    /**
     * @return directory for SQLite databases, created if missing
     */
    public static File getDatabaseDirectory() {
        // Any name works here: the parent of a database path is the database directory itself.
        File result = PPApplication.getInstance().getApplicationContext().getDatabasePath("FOO").getParentFile();
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }
}
