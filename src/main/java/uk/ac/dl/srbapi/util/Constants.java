package uk.ac.dl.srbapi.util;

import java.io.File;

/**
 * Default settings shared by the SRB download classes.
 */
public class Constants {

    /** Lowest port of the default firewall range handed to each SRB logon. */
    public static int MIN_PORT = 20000;

    /** Highest port of the default firewall range handed to each SRB logon. */
    public static int MAX_PORT = 20199;

    /**
     * Folder, ending in the separator, under which each download gets its own folder by
     * appending a random number.
     */
    public static String DOWNLOAD_DIR = new File(System.getProperty("java.io.tmpdir"), "srbdownload").getPath()
            + File.separator;
}
