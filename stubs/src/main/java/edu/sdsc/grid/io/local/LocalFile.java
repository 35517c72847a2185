/*
 * Stand-in for the JARGON SRB client, written for this project over a local SRB store
 * (a folder on this machine, see README.md). It is not the JARGON library.
 */
package edu.sdsc.grid.io.local;

import edu.sdsc.grid.io.GeneralFile;

import java.io.File;

/**
 * A file or folder on this machine.
 */
public class LocalFile extends GeneralFile {

    public LocalFile(File file) {
        super(file);
    }

    public LocalFile(File dir, String name) {
        super(new File(dir, name));
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public LocalFile getParentFile() {
        return new LocalFile(file.getParentFile());
    }
}
