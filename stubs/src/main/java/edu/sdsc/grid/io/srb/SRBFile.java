/*
 * Stand-in for the JARGON SRB client, written for this project over a local SRB store
 * (a folder on this machine, see README.md). It is not the JARGON library.
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.GeneralFile;

import java.io.File;

/**
 * A file or folder in the SRB store.
 */
public class SRBFile extends GeneralFile {

    private SRBFileSystem fileSystem;
    private String path;

    public SRBFile(SRBFileSystem fileSystem, String path) {
        super(new File(fileSystem.store, path));
        this.fileSystem = fileSystem;
        this.path = new File(path).getPath();
    }

    public SRBFile(SRBFile parent, String child) {
        this(parent.fileSystem, parent.path + "/" + child);
    }

    /** The SRB path. */
    @Override
    public String getAbsolutePath() {
        return path;
    }

    /** A folder's children, none where this is no folder. */
    public GeneralFile[] listFiles() {
        String[] names = list();
        GeneralFile[] children = new GeneralFile[names == null ? 0 : names.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = new SRBFile(this, names[i]);
        }
        return children;
    }
}
