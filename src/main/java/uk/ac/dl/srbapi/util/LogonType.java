package uk.ac.dl.srbapi.util;

/**
 * How a download logs on to an SRB server.
 */
public enum LogonType {

    /**
     * Log on with the user's proxy credential only.
     */
    CREDENTIAL_ONLY
}
