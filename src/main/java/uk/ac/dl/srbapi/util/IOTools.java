package uk.ac.dl.srbapi.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers for the download folders.
 */
public class IOTools {

    /**
     * Zips a folder and all it holds.
     * @param dir folder to zip
     * @param zipFile zip file to write
     * @param includeFolder if the entries start with the folder's own name, else they are the
     * paths relative to the folder
     * @throws IOException if the folder cannot be read or the zip written
     */
    public static void zip(File dir, File zipFile, boolean includeFolder) throws IOException {
        // The stream is opened before the try, so a zip file that cannot be created leaves nothing
        // to close; closing in finally also ends a zip whose entries failed midway.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // With includeFolder, a folder named data gives entries such as data/a.txt; without
            // it, just a.txt.
            addEntries(out, dir, includeFolder ? dir.getName() + "/" : "");
        } finally {
            out.close();
        }
    }

    /**
     * Adds the files and subfolders of a folder to the zip under the given entry prefix.
     */
    private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException {
        // dir must be a readable folder: listFiles gives null otherwise and the loop throws
        // NullPointerException.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // Folder entries end in "/", so empty folders survive as folders in the zip.
                out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                out.closeEntry();
                addEntries(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /**
     * Deletes a folder and all it holds.
     * @param dir folder to delete
     * @return if the folder was deleted
     */
    public static boolean deleteDirectory(File dir) {
        // listFiles is null for plain files, which ends the recursion; failed child deletes are
        // ignored, so only the last delete decides the result.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        return dir.delete();
    }

    /**
     * Copies a file.
     * @param from file to copy
     * @param to where the copy is written
     * @throws IOException if the copy fails
     */
    public static void fileCopy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The bytes of all files under a folder.
     * @param dir folder, or file, to measure
     * @return the size in bytes, 0 where it does not exist
     */
    public static long getSize(File dir) {
        // Null means a plain file or a missing path; File.length gives 0 for a missing one.
        File[] files = dir.listFiles();
        if (files == null) {
            return dir.length();
        }
        long size = 0;
        for (File file : files) {
            size += getSize(file);
        }
        return size;
    }
}
