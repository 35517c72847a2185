package uk.ac.dl.srbapi.srb;

/**
 * Defines the type of download operation performed.
 * SRB means download the objects from an SRB configuration,
 * FILE means copy the file from a local location to a local location.
 */
public enum DownloadType {

    /**
     * Chooses whether the callable copies local paths or fetches from an SRB connection.
     */
    SRB, FILE
}
