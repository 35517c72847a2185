/*
 * Stand-in for the JARGON SRB client, written for this project over a local SRB store
 * (a folder on this machine, see README.md). It is not the JARGON library.
 */
package edu.sdsc.grid.io;

import edu.sdsc.grid.io.srb.SRBException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;

/**
 * A file or folder, local or in the SRB store, backed by a file on this machine.
 */
public abstract class GeneralFile {

    /** Where the file's bytes are kept on this machine. */
    protected File file;

    protected GeneralFile(File file) {
        this.file = file;
    }

    /** The path as the file's own system names it. */
    public abstract String getAbsolutePath();

    public boolean exists() {
        return file.exists();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * True where the owner-read permission bit is set, whoever runs this.
     */
    public boolean canRead() {
        return readable(file);
    }

    private static boolean readable(File file) {
        try {
            return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_READ);
        } catch (IOException ex) {
            return false;
        }
    }

    public long length() {
        return file.length();
    }

    public String getName() {
        return file.getName();
    }

    /** The names of a folder's children, or null where this is no folder. */
    public String[] list() {
        return file.list();
    }

    /**
     * Copies this file, or folder with all it holds, to the destination: an existing folder
     * receives it under its own name, otherwise the destination path itself is written.
     * @throws SRBException if the source is missing or unreadable, or the destination's folder does not exist
     */
    public void copyTo(GeneralFile destination) throws IOException {
        File to = destination.file;
        if (to.isDirectory()) {
            to = new File(to, file.getName());
        }
        copy(file, to);
    }

    /**
     * Copies the source into this file, as {@link #copyTo(GeneralFile)} does.
     */
    public void copyFrom(GeneralFile source) throws IOException {
        source.copyTo(this);
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.exists()) {
            throw new SRBException("Source not found: " + from.getName(), -1);
        }
        if (!readable(from)) {
            throw new SRBException("Source not readable: " + from.getName(), -2);
        }
        if (!to.getAbsoluteFile().getParentFile().isDirectory()) {
            throw new SRBException("Collection not found: " + to.getParent(), -1);
        }
        if (from.isDirectory()) {
            to.mkdir();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
