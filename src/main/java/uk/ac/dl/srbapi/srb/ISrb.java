/*
 * Declares the SRB client operations: a home path, two ways to connect, listing, creating a
 * directory, fetching a file and uploading a local file to a remote path on a named resource.
 */
package uk.ac.dl.srbapi.srb;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.srb.SRBFile;

import java.io.File;
import java.io.IOException;

public interface ISrb {

    String getHome();

    void setHome(String home);

    boolean connect(String user, String password, String zone, String home, String host, int port,String resource) throws IOException;


    /**
     * Unlike the overload above, this connect takes a database, domain and authentication scheme
     * instead of a zone and resource.
     */
    boolean connect(String host, String user, String password, String database, int port, String domain,String authenticationScheme, String home) throws IOException;


    GeneralFile[] ls(String srbPath);

    GeneralFile[] ls();

    boolean createDirectory(String path);

    SRBFile getFile(String path);

    void putFile(File localPath, String remotePath,String resource) throws IOException;
}
