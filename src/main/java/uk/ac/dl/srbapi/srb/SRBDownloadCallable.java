package uk.ac.dl.srbapi.srb;

import edu.sdsc.grid.io.srb.SRBException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import uk.ac.dl.srbapi.util.IOTools;
import uk.ac.dl.srbapi.util.LogonType;

/**
 * Helper method for downloading any given Collection of SRB URL's or file URL's.
 * Once the Callable call method is invoked the Collection of SRB URLs or file URL
 * should have been downloaded into the given directory.
 * @see Srb
 */
public class SRBDownloadCallable implements Callable<SRBHandler> {

    /** log4j logging. */
    static private Logger log = Logger.getLogger(SRBDownloadCallable.class);
    /** Name of the download process. */
    private String name;
    /** The handler object encpsulating the details of the download */
    private SRBHandler handler;
    /** Srb functionality for performing SRB operations */
    private Srb srb = null;

    /**
     * Constructor to downlaod the Collection of Url objects held by the handler.
     * @param handler The handler holding the details of the download
     */
    public SRBDownloadCallable(SRBHandler handler) {
        // The name is copied at construction, so later renaming of the handler does not affect it.
        this.name = handler.getName();
        this.handler = handler;
    }

    @Override
    public SRBHandler call() throws Exception {

        // FILE mode copies local paths into the download directory without any SRB connection.
        if (handler.getType() == DownloadType.FILE) {

            //check if single file contained within Collection<Url>
            if (handler.getUrls().size() == 1 && new File(handler.getUrls().iterator().next().getPath()).isFile()) {

                // Single file mode is set only for exactly one URL that is a regular file; a
                // single directory does not qualify.
                handler.setIsSingleFile(true);
            }

            //may need to make download dir
            if (!handler.getDownloadDir().exists()) {
                // mkdir creates one level only, so the parent of the download directory must
                // already exist.
                log.trace("Creating download dir:? " + handler.getDownloadDir().mkdir());
            }

            File localFile;

            //for each SRB URL
            for (Url url : handler.getUrls()) {

                localFile = new File(url.getPath());
                File downloadTO = null;

                try {


                    //check file exists and can read the file
                    if (!localFile.exists()) {
                        // These negative codes are local markers that let sortException match them
                        // against the included and excluded lists.
                        throw new SRBException("File not found: Source file is not valid: " + url.getName(), -1);
                    } else if (!localFile.canRead()) {
                        throw new SRBException("No read access for file: " + url.getName(), -2);
                    }


                    // Directories pass the checks but are not copied.
                    if (localFile.isFile()) {

                        //copy to localDownloadDir/ with the same file name
                        downloadTO = new File(handler.getDownloadDir(), localFile.getName());

                        IOTools.fileCopy(localFile, downloadTO);

                    }

                } catch (SRBException ex) {

                    // srb exception if downloading
                    //so handle any error logging
                    log.error("Error downloading local file: " + localFile.getAbsolutePath(), ex);
                    // Depending on the error settings the error is either recorded in a .error
                    // file and the loop continues, or it is rethrown and the remaining URLs are
                    // skipped.
                    sortException(handler.getDownloadDir(), url.getName(), ex,handler.getSrbLogErrors());
                    
                }
            }
        } else {


            try {

                //srb start
                srb = new Srb(handler.getDownloadDir().getAbsolutePath(), handler.getName());
                //logon
                if (handler.getLogonType()== LogonType.CREDENTIAL_ONLY) {
                    log.info("Using " +  handler.getProxy().getName() +" to logon");
                    srb.connect(handler.getHostname(), handler.getPort(), handler.getProxy(),  handler.getDefaultUser(),  handler.getDefaultPass(),  handler.getDefaultDomain());
                    log.info("Connected status: " + srb.isConnected());
                    
                }


                //check if single file
                if ( handler.getUrls().size() == 1 && srb.isFile(handler.getUrls().iterator().next())) {
                     handler.setIsSingleFile(true);
                }

                //while there is URLs get next one
                for (Url srbUrl : handler.getUrls()) {

                    log.trace(srbUrl.getPath() + " : files only? " + handler.isFilesInFoldersOnly());
                    // Error filtering is applied only when settings exist and this is not a single
                    // download.
                    if ((handler.getSrbLogErrors() != null) && (!handler.isSingleDownload())) {

                        srb.getFile(srbUrl,  handler.isFilesInFoldersOnly(), handler.getSrbLogErrors());
                    } else {

                        srb.getFile(srbUrl,  handler.isFilesInFoldersOnly());
                    }
                }
                // Disconnect runs here and again in finally, so disconnect must tolerate being
                // called twice.
                srb.disconnect();
            } finally {
                if (srb != null) {
                    srb.disconnect();
                }
            }
        }

        return handler;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Last-chance cleanup in case call ended without reaching its disconnect.
            if (srb != null && srb.isConnected()) {
                srb.disconnect();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Appends the error message of a failed download to a .error file in the given directory.
     * @param localfile The directory to write the error file to
     * @param downloadFile name of the file that failed to download
     * @param exception the thrown exception
     * @throws Exception if the error file cannot be created
     */
    private static void saveError(File localfile, String downloadFile, SRBException exception) throws Exception {

        // The file is named after the failed item, so item x gives x.error in the download
        // directory.
        File file = new File(localfile.getPath(), downloadFile +".error");
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            file.createNewFile();
        }

        log.info("Saving error message for zip: " + file);
        BufferedWriter writer = null;
        try {
            // Appends, so repeated failures for the same name accumulate in one file.
            writer = new BufferedWriter(new FileWriter(file, true));
            writer.write("Error downloading : " + downloadFile);
            writer.write("\r\n");
            writer.write("\r\n");
            writer.write("Reason:");
            writer.write("\r\n");
            writer.write("\r\n");
            writer.write(exception.getMessage() + "\r\n\r\n");


            writer.close();
        } catch (IOException ex) {

            log.trace("Error writing file", ex);
            if (writer != null) {
                writer.close();
            }
            // The error could not be recorded, so it is reported with the write failure.
            exception.addSuppressed(ex);
            throw exception;
        }
    }

    /**
     * Either saves the error to an error file or rethrows it, depending on the error handling settings.
     * @param localfile The directory to write the error file to
     * @param downloadFile name of the file that failed to download
     * @param exception the thrown exception
     * @param check the error handling settings
     * @throws Exception the exception if it is not to be saved
     */
    private static void sortException(File localfile, String  downloadFile, SRBException exception, SRBLogErrors check) throws Exception {
        log.trace("Sorting out exception: " + exception);
        log.trace("type: " + exception.getType());
        // Null settings mean no filtering, so every error propagates to the caller of call.
        if (check == null) {

            //throw the exception it get thrown in callable
            throw (exception);

        } else if (exception instanceof SRBException) {

            // In all-exceptions mode errors are saved by default and only excluded codes are
            // rethrown; otherwise only included codes are saved and the rest are rethrown.
            if (check.isAllExceptions()) {

                //so we include all exceptions but the listed
                //the list is the exclusive list
                if ((check.getExcludedExceptions() != null) && check.getExcludedExceptions().length > 0) {

                    //got it
                    //only if matches the list
                    for (int errorCode : check.getExcludedExceptions()) {
                        if (exception.getType() == errorCode) {
                            log.trace("matched error code: " + errorCode + " for exclusion");
                            throw (exception);
                        }
                    }
                }


                saveError(localfile, downloadFile,exception);
            } else {

                //so we exclude everything but the list
                if ((check.getIncludedExceptions() != null) && check.getIncludedExceptions().length > 0) {

                    //only if matches one
                    //doesnt match all so throw
                    for (int errorCode : check.getIncludedExceptions()) {

                        if (exception.getType() == errorCode) {
                            log.trace("matched error code: " + errorCode + " for inclusion");
                            saveError(localfile, downloadFile,exception);
                            return;
                        }
                    }
                }

                // Reached when the include list is null, empty or has no match.
                throw (exception);

            }

        } else {

            throw (exception);
        }
    }
}
