package uk.ac.dl.srbapi.srb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;

import uk.ac.dl.srbapi.util.Constants;
import uk.ac.dl.srbapi.util.IOTools;

/**
 * Abstract class for common methods of the SRB download classes.
 * Provides logic for setting the default values for aspects of the Download
 * operation. For example setting the download directory, excluded and included errors
 * defaulting user SRB and reading timing stats.
 */
public abstract class GenericSRB extends Thread {

    /** The URLs currently being downloaded. */
    protected Collection<Url> URLs;
    
    /** The Collection of collections of SRB URLs. */
    protected Collection<Collection<Url>> collectionSRBUrls;
    
    /** Setting that defines the processing of folders only contain files. */
    private boolean folderFileOnly = true;
    
    /** Start time of the Thread in ms. */
    protected long starttime;
    
    /** Time in ms at which finding the file size finished. */
    protected long findsizetime;
    
    /** End time of the run in ms. */
    protected long totaltime;
    
    /** Total ammount of data to download. */
    private long totalsize;
    
    /** Actual amount downloaded. */
    private long downloadsize = 0;
    
    /** Location to download files to. */
    protected File downloadDir;
    
    /** Location of files downloaded. Used if zip is requested. This is the placed zip file should it be requested.*/
    protected File downloadedSRBFiles;
    
    /** The default user of the SRB. */
    private String defaultUser;
    
    /** The default password of the SRB for queries. */
    private String defaultPass;
    
    /** The default Domain of the SRB. */
    private String defaultDomain;
    
    /** SRBCredential to use to connect example Proxy. */
    protected GSSCredential proxy;
    
    /** Username associated with the proxy. */
    protected String username;
    
    /** SRBLogErrors methods for handling SRB errors */
    protected SRBLogErrors srbLogErrors;
    /** log4j logging. */
    static private Logger log = Logger.getLogger(GenericSRB.class);

    /**
     * Used to set the firewall ports needed to allow the SRB to download files.
     * @param min Minimum port to use
     * @param max Maximum port to use
     * @see Constants
     */
    public static void setPorts(int min, int max) {
        log.debug("setting port range to " + min + ":" + max);
        GenericSRB.MAX_PORT = max;
        GenericSRB.MIN_PORT = min;
    }
    /**
     * Static, so every downloader in the JVM shares one port range; setPorts changes it for all
     * instances.
     */
    protected static int MAX_PORT = Constants.MAX_PORT;
    protected static int MIN_PORT = Constants.MIN_PORT;

    /**
     * Zip the downloadDir and make it Retrievable using getFile method.
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    protected void zipFile() throws FileNotFoundException, IOException {
        // The zip is written next to the directory, so a directory named data yields a sibling
        // data.zip.
        File zip = new File(downloadDir.getAbsolutePath() + ".zip");
        log.debug("zipping dir "+downloadDir + " to file " + zip.getAbsolutePath());
        IOTools.zip(downloadDir, zip, false);

        downloadedSRBFiles = zip;
        log.debug("Zip file is " + downloadedSRBFiles.getAbsolutePath());
    }

    /**
     * Get the downloaded file.This is a zip file or directory.
     * If you specified to zip the files this is the zip file downloaded
     * else this is the directory that was downloaded
     *
     * @return The file downloaded with the this is either the mirror of the SRB directory or a zip file
     */
    public File getFile() {
        return downloadedSRBFiles;
    }

    /**
     * Return the SRB download time the SRB only. This is the download time it took to
     * retrieve the files.
     * @param type Measurement type.
     * @return Time in the measurement requested.
     */
    protected float getDownloadTime(int type) {
        // Depends on findsizetime and totaltime being set; while either is still zero the result
        // is meaningless.
        float time = (totaltime - findsizetime);
        return workOut(type, time);
    }

    /**
     * Return the total time from the start of run execution to the end.
     * This includes retrieving the directory size, downloading the files and any inherent overhead time
     * @param type Measurement type
     * @return Time in the measurement requested.
     */
    protected float getTotalTime(int type) {
        float time = totaltime - starttime;
        return workOut(type, time);
    }

    /**
     * Return the time used to find the file size to download
     * @param type Measurement type
     * @return Time in the measurement requested.
     */
    protected float getFileSizeTime(int type) {
        float time = findsizetime - starttime;
        return workOut(type, time);
    }

    /**
     * helper method to convert action into a give measurement
     * @param type Measurement type to use: 0 seconds, 1 minutes, 2 milliseconds.
     * @param time Time to convert
     * @return Converted measurement as a float
     */
    private float workOut(int type, float time) {
        float secs = 1000;
        float mins = secs * 60;
        // Any type outside 0 to 3 falls back to seconds, and type 3 passes this check but ends up
        // as minutes like type 1.
        if (type > 3 || type < 0) {
            type = 0;
        }
        if (type == 2) {
            return time;
        } else {
            // For example 90000 ms gives 90.0 with type 0 and 1.5 with type 1.
            return (type == 0) ? time / secs : time / mins;
        }
    }

    /**
     * get download rate calculated off the total time
     * @return download rate in Mbps
     */
    protected float getDownloadRate() {
        // Converts bytes to megabits using 1048576, so 1048576 bytes count as 8 Mb.
        float bits = ((getTotalsize() * 8.0f) / 1048576.0f);
        float timeSecs = getTotalTime(0);
        // If the total time is zero this float division returns Infinity or NaN rather than
        // throwing.
        return bits / timeSecs;
    }

    /**
     * get download rate calculated off the download time for just the SRB
     * @return download rate in Mbps
     */
    protected float getSRBDownloadRate() {
        float bits = ((getTotalsize() * 8.0f) / 1048576.0f);
        float timeSecs = getDownloadTime(0);
        return bits / timeSecs;
    }

    /**
     * show time stats to the logs
     * @param type Measurement type to use: 0 seconds, 1 minutes, 2 milliseconds.
     */
    protected void showTimeStats(int type) {

        NumberFormat nf = NumberFormat.getNumberInstance();

        DecimalFormat df = (DecimalFormat) nf;
        df.applyPattern("0.00");
        String measure = "secs";
        measure = (type == 1) ? "mins" : measure;
        measure = (type == 2) ? "milliseconds" : measure;
        // This line always logs type 0 whatever type was passed; the lines below use the requested
        // type.
        log.debug("Download time information in type: 0");
        log.debug("Total API time: " + df.format(getTotalTime(type)) + " " + measure);
        log.debug("SRB Download time: " + df.format(getDownloadTime(type)) + " " + measure);
        log.debug("SRB get file size time: " + df.format(getFileSizeTime(type)) + " " + measure);
        log.debug("API download rate: " + df.format(getDownloadRate()) + " Mbps");
        log.debug("SRB download rate: " + df.format(getSRBDownloadRate()) + " Mbps");
    }

    /**
     * Get the time stats as a String.
     * @return Time stat information in String format or message that no information is avaliable.
     */
    public String getTimeStats() {

        // Stats are only reported once all three timestamps have been set, since zero means not
        // yet recorded.
        if ((totaltime != 0) && ((findsizetime != 0) && (starttime != 0))) {
            NumberFormat nf = NumberFormat.getNumberInstance();

            DecimalFormat df = (DecimalFormat) nf;
            df.applyPattern("0.00");
            String measure = "secs";

            StringBuffer buff = new StringBuffer();
            buff.append("Download time information.");
            buff.append("\nTotal API time: " + df.format(getTotalTime(0)) + " " + measure);
            buff.append("\nSRB Download time: " + df.format(getDownloadTime(0)) + " " + measure);
            buff.append("\nSRB get file size time: " + df.format(getFileSizeTime(0)) + " " + measure);
            buff.append("\nAPI download rate: " + df.format(getDownloadRate()) + " Mbps");
            buff.append("\nSRB download rate: " + df.format(getSRBDownloadRate()) + " Mbps");
            return buff.toString();
        } else {
            return "No details avaliable";
        }
    }

    /**
     * Set the firewall information required to poke holes in your firewall, incoming connections on this
     * range are needed for the SRB download operations.
     * @param min Minimum port to use
     * @param max Maximum port to use
     */
    public void setFireWallPorts(int min, int max) {
        // Unlike setPorts, this writes the Constants defaults and leaves the MIN_PORT and MAX_PORT
        // already copied into this class unchanged.
        Constants.MAX_PORT = max;
        Constants.MIN_PORT = min;
    }

    /**
     * Get the default user. This is used if no user is defined within the URL
     * location.
     * @return The default SRB user asociated with run operation.
     * @see  Url
     */
    public String getDefaultUser() {
        return defaultUser;
    }

    /**
     * Sets the default user. This is used if no user is defined within the URL
     * location.
     * @param defaultUser The SRB user to associate with a download that has not specified a user.
     */
    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    /**
     * Get the default password. This is used for SRB queries.
     * @return The password used to connect to the SRB.
     */
    public String getDefaultPass() {
        return defaultPass;
    }

    /**
     * Set default password used for SRB queries.
     * @param defaultPass The password used to connect to the SRB.
     */
    public void setDefaultPass(String defaultPass) {
        this.defaultPass = defaultPass;
    }

    /**
     * Get default domain of the SRB.
     * @return The domain that the SRB directories are located in.
     */
    public String getDefaultDomain() {
        return defaultDomain;
    }

    /**
     * Set default domain of the SRB.
     * This is the domain that the SRB directories are located in.
     * @param defaultDomain The domain that the SRB directories are located in.
     */
    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    /**
     * Defines the list of errors included in SRB operation, all other excetions
     * are excluded.
     * @param includedExceptions All SRB exceptions to include in the SRB operations.
     * @see SRBLogErrors
     */
    public void setIncludedErrors(int[] includedExceptions) {
        // The error settings object is created lazily, so calling either set method is what makes
        // it non-null.
        if (getSrbLogErrors() == null) {
            srbLogErrors = new SRBLogErrors();
        }
        if (includedExceptions != null) {
            log.trace("adding list of excluded includes: " + includedExceptions.length);
        }
        // A null array is passed through as it is; only the trace log is skipped for null.
        srbLogErrors.setIncludedExceptions(includedExceptions);

    }

    /**
     * Defines the list of errors excluded in SRB operations, all other exceptions will be included.
     * @param excludedExceptions All SRB exceptions to exclude in the SRB operations.
     * @see SRBLogErrors
     */
    public void setExcludedErrors(int[] excludedExceptions) {

        if (getSrbLogErrors() == null) {
            srbLogErrors = new SRBLogErrors();
        }
        if (excludedExceptions != null) {
            log.trace("adding list of excluded exceptions: " + excludedExceptions.length);
        }

        srbLogErrors.setExcludedExceptions(excludedExceptions);
    }

    protected SRBLogErrors getSrbLogErrors() {
        return srbLogErrors;
    }

    protected File getDownloadDir() {
        return downloadDir;
    }

    protected void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    protected void setSize(long size) {
        this.downloadsize = size;
    }

    protected long getTotalsize() {
        return totalsize;
    }

    protected long getDownloadsize() {
        return downloadsize;
    }

    protected void setTotalsize(long totalsize) {
        this.totalsize = totalsize;
    }

    protected boolean isFolderFileOnly() {
        return folderFileOnly;
    }

    /**
     * A property that defines the processing of folders. If a folder is
     * located before its file then it CANNOT be downloaded and is effectively 
     * invisible to the classes that reads them. 
     * To overcome this set this field to true that
     * will cause the class to read the top level of the directory
     * to find any file and then when all files have been downloaded
     * then start the recursive search for sub folders.<br>
     * <b>If this property is set when the Uri Path is a file then
     * it is ignored.</b>
     * @param folderFileOnly set true to indicate a two pass of the directory
     * structure
     */
    public void setFolderFileOnly(boolean folderFileOnly) {
        this.folderFileOnly = folderFileOnly;
    }

    public Collection<Url> getURLs() {
        return URLs;
    }

    public void setSrbURLs(Collection<Url> URLs) {
        this.URLs = URLs;
    }
}
