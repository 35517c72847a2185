/*
 * Stand-in for the JARGON SRB client, written for this project over a local SRB store
 * (a folder on this machine, see README.md). It is not the JARGON library.
 */
package edu.sdsc.grid.io.srb;

import java.io.IOException;

/**
 * An error of the SRB store, with its type: negative for the store's own errors, 0 where none is given.
 */
public class SRBException extends IOException {

    private int type;

    public SRBException(String message) {
        this(message, 0);
    }

    public SRBException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** A short text naming the type. */
    public String getStandardMessage() {
        return "SRB error type " + type;
    }
}
