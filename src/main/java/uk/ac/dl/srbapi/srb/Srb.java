package uk.ac.dl.srbapi.srb;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.local.LocalFile;
import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBException;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;

import uk.ac.dl.srbapi.cog.CogUtil;
import uk.ac.dl.srbapi.util.Constants;

/**
 * DataPortal class to process and handle SRB requests.
 */

public class Srb {

    /**
     * Setup log4j
     */
    private static Logger log = Logger.getLogger(Srb.class);

    /**
     * Connection objects to communicate with SRB
     */
    private SRBAccount srb;

    /**
     * This is null until a connect call succeeds, and null again after disconnect. Most methods
     * use it without a check, so connect must come first.
     */
    private SRBFileSystem srbFileSystem;

    private String home;

    private File downloadDirectory;

    /**
     * SRB default ports
     */
    private static int MAX_PORT = Constants.MAX_PORT;

    /**
     * These fields are static. setPortRange changes the range for every Srb instance, and only
     * connections opened afterwards use the new range.
     */
    private static int MIN_PORT = Constants.MIN_PORT;

    private String name;

    public Srb(String downloadDirectory, String name) {

        // Unlike the no-argument constructor, this directory is used exactly as given and is not
        // made unique.
        this.downloadDirectory = new File(downloadDirectory);
        this.name = name;
    }

    public Srb() {

        //User has not set download directory so set it to a temp directory
        downloadDirectory = SRBUtil.setDownloadDir(Constants.DOWNLOAD_DIR
                + Math.random());
    }

    public String getHome() {
        return srbFileSystem.getHomeDirectory();
    }

    public String getUser() {
        return srbFileSystem.getUserName();
    }

    /**
     * No check is made that min is at most max.
     */
    public void setPortRange(int min, int max) {

        MIN_PORT = min;
        MAX_PORT = max;
    }

    public boolean connect(String srbUser, File proxyLocation) throws Exception {

        GSSCredential cred = CogUtil.loadProxy(proxyLocation);
        return this.connect(srbUser, cred);
    }

    public boolean connect() throws Exception {

        SRBAccount srb = new SRBAccount();
        // This uses only jargon's default account settings; no credentials are supplied here.
        srbFileSystem = new SRBFileSystem(srb);
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);

        return true;
    }

    /**
     * Connects to SRB using a GSI proxy and the jargon default account
     * settings.
     */
    public boolean connect(GSSCredential proxy) throws Exception {

        SRBAccount srb = new SRBAccount();
        srb.setGSSCredential(proxy);
        // GSI authentication
        srb.setOptions(51);
        srbFileSystem = new SRBFileSystem(srb);
        // Firewall ports are applied after the file system is created, on every connect path.
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);
        log.debug("Connected with user: " + srbFileSystem.getUserName());

        return true;
    }

    /**
     * This connects using the predefined jargon srb object however sets the SRB
     * user to the one the portal should use to access the grid.
     * 
     */
    public boolean connect(String srbUser, GSSCredential proxy)
            throws Exception {

        SRBAccount srb = new SRBAccount();

        // Host, port, home, domain and zone come from jargon's defaults; only the user name is
        // replaced with srbUser.
        SRBAccount srb_proper = new SRBAccount(srb.getHost(), srb.getPort(),
                srbUser, "proxy dummy", srb.getHomeDirectory(), srb
                        .getDomainName(), srb.getMcatZone());

        // GSI authentication
        srb_proper.setOptions(51);
        srb_proper.setGSSCredential(proxy);

        log.debug("User name " + srbUser + " SRB: " + srb_proper.getUserName());

        srbFileSystem = new SRBFileSystem(srb_proper);
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);

        return true;
    }

    /**
     * Basic SRB authentication with username, password, and using jargon libs
     * default host+port
     */
    public boolean connect(String srbUser, String password) throws Exception {

        SRBAccount srb = new SRBAccount();
        srb.setUserName(srbUser);
        srb.setPassword(password);

        // ENCRYPT1 authentication
        srb.setOptions(53);
        srbFileSystem = new SRBFileSystem(srb);
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);

        return true;
    }

    /**
     * Create a connection to SRB using Federated SRB stuff, maps DN to user.
     * This uses the ticketuser and sdsc domain. This trys to find the default
     * user first then ticketuser if one is set
     */
    public boolean connect(String hostname, int port, GSSCredential proxy,
            String defaultuser, String defaultpass, String defaultdomain)
            throws Exception {

        // The default-user lookup is tried only when user, password and domain are all non-null.
        // Otherwise the ticketuser account in the sdsc domain is used directly.
        boolean retryWithDefault = (defaultuser != null);
        retryWithDefault = retryWithDefault && (defaultpass != null);
        retryWithDefault = retryWithDefault && (defaultdomain != null);

        //Check jargon version
        String version = SRBAccount.getVersion();
        int index = version.lastIndexOf("&");
        String[] numbers = version.substring(0, index).replaceAll("[^0-9.]", "").split("\\.");
        try {
            // The major, minor and patch numbers before the last "&" of the jargon version are
            // compared with 1.4.20. A lower version is refused; one that cannot be read is let through.
            int versionI = (Integer.parseInt(numbers[0]) * 1000 + Integer.parseInt(numbers[1])) * 1000
                    + Integer.parseInt(numbers[2]);

            if (versionI < 1004020) {

                throw new SRBException(
                        "This version of jargon is incompatible with this type of SRB authentication.  Please use version 1.4.20 or higher.");
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            //Couldnt read version number, so proceed as the unknown version may work.
        }

        SRBAccount srb = null;
        try {
            log.trace(name + ": Getting user associated with DN: "
                    + proxy.getName());

            if (retryWithDefault) {

                try {
                    log.trace(name + ": Using user: " + defaultuser
                            + " to find information");
                    SRBFileSystem fs = new SRBFileSystem(new SRBAccount(
                            hostname, port, defaultuser, defaultpass, "",
                            defaultdomain, ""));
                    // Looks up the SRB account mapped to the certificate DN and closes the lookup
                    // connection. The proxy is then attached so later calls authenticate with GSI.
                    srb = fs.srbGetUserByDn(0, proxy.getName().toString());
                    fs.close();
                    srb.setGSSCredential(proxy);
                } catch (NullPointerException ex) {
                    //this user failed to match the certificate so used the
                    //default ticketuser to find the information
                    log.warn(name
                            + ": NullPointer thrown, means certificate not associated with user: "
                            + defaultuser + " in srb, retrying with ticket user");
                    SRBFileSystem fs = new SRBFileSystem(new SRBAccount(
                            hostname, port, "ticketuser", "", "", "sdsc", ""));
                    srb = fs.srbGetUserByDn(0, proxy.getName().toString());
                    fs.close();
                    srb.setGSSCredential(proxy);
                } catch (SRBException srbex) {
                    //could not find user in default user account, trying with ticketuser
                    if (srbex.getType() == -2772) {
                        // Error type -2772 is treated as the default user not being found. Only
                        // that case falls back to ticketuser; other SRB errors propagate.
                        log.warn(name + ": Error: default user: " + defaultuser
                                + " not found, retrying with ticketuser");
                        SRBFileSystem fs = new SRBFileSystem(new SRBAccount(
                                hostname, port, "ticketuser", "", "", "sdsc",
                                ""));
                        srb = fs.srbGetUserByDn(0, proxy.getName().toString());
                        fs.close();
                        srb.setGSSCredential(proxy);
                    } else {
                        //other type of exception, not sure why it happened
                        throw srbex;
                    }
                }
            } else {
                log.trace(name + ": Using user: ticketuser to find information ");
                SRBFileSystem fs = new SRBFileSystem(new SRBAccount(hostname,
                        port, "ticketuser", "", "", "sdsc", ""));
                srb = fs.srbGetUserByDn(0, proxy.getName().toString());
                fs.close();
                srb.setGSSCredential(proxy);
            }
            log.info(name + ": User: " + srb.getUserName()
                    + " asscoicated with: " + proxy.getName().toString());
            srbFileSystem = new SRBFileSystem(srb);
        } catch (NullPointerException ex) {
            log.warn(name
                    + ": NullPointer thrown, means certificate not associated with user in srb",
                    ex);
            // A NullPointerException from any lookup, including the ticketuser fallbacks, is
            // reported as an unregistered DN with error type -3.
            throw new SRBException(proxy.getName().toString()
                    + " is not registered to SRB host: " + hostname,
                    -3);
        }
        srbFileSystem.setFirewallPorts(MIN_PORT, MAX_PORT);
        return true;
    }

    /**
     * Create a connection to SRB using Federated SRB stuff, maps DN to user.
     * This uses the ticketuser and sdsc domain.
     * 
     */
    public boolean connect(String hostname, int port, GSSCredential proxy)
            throws Exception {

        // Null defaults skip the default-user lookup, so only ticketuser is tried.
        return this.connect(hostname, port, proxy, null, null, null);

    }

    /**
     * Checks if proxy is still connected to SRB
     */
    public boolean isConnected() {

        if (srbFileSystem != null) {

            return srbFileSystem.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Closes the connection to SRB
     */
    public void disconnect() throws IOException {

        log.debug(name + ": Disconnecting from SRB...");
        if (srbFileSystem != null) {
            srbFileSystem.close();
        }
        // Clearing the field makes isConnected report false afterwards, and a second disconnect
        // skips close.
        srbFileSystem = null;
        log.debug(name + ": Disconnected");
    }

    /**
     * List the files at the specified location...
     */
    public GeneralFile[] ls(String path) {
        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        return srbFile.listFiles();
    }

    /**
     * List the files at the home directory...
     */
    public GeneralFile[] ls() {
        SRBFile srbFile = new SRBFile(srbFileSystem, srbFileSystem
                .getHomeDirectory());
        log.debug("home dir is: " + srbFile.getAbsolutePath());
        return srbFile.listFiles();

    }

    /**
     * Receives a srb file or folder and downloads the file(s). Returns a File
     * pointer to the file or folder.
     */
    public File getFile(Url srbUrl) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, srbUrl.getPath());
        return SRBUtil.getSRBFile(srbFile, downloadDirectory);
    }

    /**
     * Receives a srb file or folder and downloads the file(s). Returns a File
     * pointer to the file or folder.
     */
    public File getFile(Url srbUrl, boolean folderFilesOnly) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, srbUrl.getPath());
        return SRBUtil.getSRBFile(srbFile, downloadDirectory, folderFilesOnly,
                null);
    }

    /**
     * Receives a srb file or folder and downloads the file(s). Returns a File
     * pointer to the file or folder.
     */
    public File getFile(Url srbUrl, boolean folderFilesOnly, SRBLogErrors srbCE)
            throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, srbUrl.getPath());
        return SRBUtil.getSRBFile(srbFile, downloadDirectory, folderFilesOnly,
                srbCE);
    }

    /**
     * As above except take string SRBUrl
     */
    public File getFile(String path) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        return SRBUtil.getSRBFile(srbFile, downloadDirectory);
    }

    /**
     * As above except take string SRBUrl
     */
    public File getFile(String path, boolean folderFilesOnly) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        return SRBUtil.getSRBFile(srbFile, downloadDirectory, folderFilesOnly,
                null);
    }

    /**
     * 
     * @param path
     *            to download
     * @param folderFilesOnly
     *            only download the files directly in the folder
     * @param srbCE
     *            what to do if a download error occurs
     */
    public File getFile(String path, boolean folderFilesOnly,
            SRBLogErrors srbCE) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        // When srbCE reports isChecked, the up-front check is skipped. Missing or unreadable files
        // then reach SRBUtil's error policy instead of aborting here with FileNotFoundException or
        // ReadAccessException. The other getFile overloads never run this check.
        if (srbCE != null && srbCE.isChecked()) {
            log.info("Not checking SRB files");
        } else {
            // This will check that the source file can be read, exists, etc
            checkSRBFile(srbFile);
        }

        return SRBUtil.getSRBFile(srbFile, downloadDirectory, folderFilesOnly,
                srbCE);
    }

    /**
     * Determines if a path is a file or directory
     */
    public boolean isFile(String srbURL) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, srbURL);
        return srbFile.isFile();
    }

    /**
     * As above
     */
    public boolean isFile(Url srbURL) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, srbURL.getPath());
        return srbFile.isFile();
    }

    /**
     * Checks that the SRBFile exists, and that the files/folders can be read.
     * 
     * 
     */
    public static void checkSRBFile(SRBFile srbfile)
            throws FileNotFoundException, ReadAccessException {
        log.debug("Checking that the SRB file exists, can be read and if it is a single file.");

        if (!srbfile.exists()) { throw new FileNotFoundException(
                "SRB file not found: " + srbfile.getAbsolutePath()); }

        log.info(srbfile.getAbsolutePath() + " " + srbfile.canRead());

        // Is it a dir? if so check its sub files
        if (!srbfile.isFile()) {

            String[] children = srbfile.list();
            // An empty directory is treated as not found.
            if (children.length == 0) { throw new FileNotFoundException(
                    "SRB file: " + srbfile.getAbsolutePath() + " contains no data"); }

            // This first listing only logs read access; the second listing enforces it.
            GeneralFile[] files2 = srbfile.listFiles();
            for (GeneralFile generalFile : files2) {
                 log.debug(generalFile.getAbsolutePath() + " "
                 + generalFile.canRead());

            }

            GeneralFile[] files = srbfile.listFiles();
            for (GeneralFile generalFile : files) {

                // Only plain files must be readable. Subdirectories are not checked and their
                // contents are not visited.
                if (generalFile.isFile() && !generalFile.canRead()) { throw new ReadAccessException(
                        "No read access for SRB file: "
                                + generalFile.getAbsolutePath()); }
            }

        } else {

            if (!srbfile.canRead()) { throw new ReadAccessException(
                    "No read access for SRB file: " + srbfile.getAbsolutePath()); }
        }
    }

    /**
     * Checks that the SRBFile exists, and that the files/folders can be read.
     * 
     * 
     */
    public void checkSRBFile(String path) throws FileNotFoundException,
            ReadAccessException {

        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        checkSRBFile(srbFile);
    }

    /**
     * Gets the file size of a requested SRB file or folder.
     */
    public long getSize(String path) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, path);
        this.checkSRBFile(srbFile); // This will check that the source file can
        // be read, exists, etc
        return SRBUtil.getSRBFileSize(srbFile);
    }

    /**
     * Unlike getSize(String), this skips checkSRBFile, so existence and read access are not
     * verified first.
     */
    public long getSize(Url srbUrl) throws Exception {

        SRBFile srbFile = new SRBFile(srbFileSystem, srbUrl.getPath());
        return SRBUtil.getSRBFileSize(srbFile);
    }

    public void putFile(File file, String path, String filename)
            throws IOException {
        LocalFile localFile = new LocalFile(file);
        System.out.println("Home is " + home);
        System.out.println("Path is " + path);

        // A null or empty path uploads into the SRB home directory.
        if (path == null || path.equals("")) {
            path = srbFileSystem.getHomeDirectory();
        }
        System.out.println("path now " + path);
        System.out.println("file is " + file.getAbsolutePath());

        System.out.println("default resource is: "
                + srbFileSystem.getDefaultStorageResource());

        // The target is path + "/" + filename; for example, /home/u and a.txt give /home/u/a.txt.
        SRBFile srbFile = new SRBFile(srbFileSystem, path + "/" + filename);
        srbFile.copyFrom(localFile);
    }

    @Override
    public String toString() {

        StringBuffer buff = new StringBuffer();

        buff.append(" User: " + srbFileSystem.getUserName() + ", ");
        buff.append("Domain: " + srbFileSystem.getDomainName() + ", ");
        buff.append("Zone: " + srbFileSystem.getMcatZone() + ", ");
        buff.append("Home directory: " + srbFileSystem.getHomeDirectory() + ", ");

        // These values match those set by the connect methods: 51 for GSI and 53 for ENCRYPT1. Any
        // unlisted value is shown as its number.
        int auth = srbFileSystem.getOptions();
        String authS = "";
        if (auth == 53) {
            authS = "ENCRYPT1";
        } else if (auth == 51) {
            authS = "GSI_AUTH";
        } else if (auth == 54) {
            authS = "GSI_DELEGATE";
        } else if (auth == 48) {
            authS = "PASSWD_AUTH";
        } else {
            authS = auth + "";
        }

        buff.append("Auth type: " + authS + "");

        return buff.toString();
    }
}
