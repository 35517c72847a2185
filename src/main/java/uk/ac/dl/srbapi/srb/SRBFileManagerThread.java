package uk.ac.dl.srbapi.srb;

import edu.sdsc.grid.io.srb.SRBException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;

import uk.ac.dl.srbapi.util.Constants;
import uk.ac.dl.srbapi.util.IOTools;
import uk.ac.dl.srbapi.util.LogonType;

/**
 * Class to download files from SRB a {@link Thread}. When multiple files are
 * to be downloaded they are grouped by their SRB host and port location and then
 * downloaded. 
 * 
 */
public class SRBFileManagerThread extends GenericSRB {

    /**
     * Logging using {@link Logger}
     */
    private static Logger log = Logger.getLogger(SRBFileManagerThread.class);
    /**
     * Files are downloaded at the same time from different SRB servers if this
     * option is set to true
     */
    private boolean concurrentDownloads = true;
    /**
     * Set nowhere in this class, so it stays false here.
     */
    private boolean gotTotalSize = false;
    private volatile boolean isfinished = false;
    /**
     * Set once the downloaded size has reached the total size.
     */
    private boolean copied = false;
    /**
     * Raised once every download task has returned or failed, or stopDownload is called; the
     * counter thread polls it to end its loop.
     */
    private volatile boolean isfinisheddownloading = false;
    /**
     * If any exceptions have been caught they are available here
     */
    private Exception exception;
    /**
     * Single files are downloaded differently
     */
    private boolean singleDownload = false;
    /**
     * Kept as a field so stopDownload can shut down a pool still running from another thread.
     */
    private ExecutorService downloadExecutor = null;
    private ExecutorService sizeExecutor = null;
    /**
     * Set from downloadSRBFiles; when true the download directory is kept, because its only file
     * becomes the result.
     */
    private boolean isSingleFile = false;
    private LogonType logonType=LogonType.CREDENTIAL_ONLY;

    private boolean isFinishedDownloading() {
        return isfinisheddownloading;
    }

    /**
     * Have grid files been downloaded.
     * <p/>
     * Note will return false until files are downloaded and packaged in the
     * download directory, or an error has occurred.
     *
     * @return if this thread has finished its work
     */
    public boolean isFinished() {
        return isfinished;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * New instance of SRBFileManagerThread with a list of
     * {@link Url}'s to download.
     *
     * <b>With this constructor files will be downloaded concurrently</b>
     *
     * @param URLs list of Url's to download
     * @param credential client credential, use to logon to applications if no
     * password is given.
     */
    public SRBFileManagerThread(Collection<Url> URLs, GSSCredential credential) {

        proxy = credential;
        setSrbURLs(URLs);
        //this creates a temp path for the download directory
        setDownloadDir(SRBUtil.setDownloadDir(Constants.DOWNLOAD_DIR + Math.random()));
        markSingleDownload(URLs);
    }

    /**
     * New instance of SRBFileManagerThread with a list of
     * {@link Url}'s to download.
     *
     * Same as {@link #SRBFileManagerThread(java.util.Collection, org.ietf.jgss.GSSCredential)
     * } but also sets the concurrent download option
     *
     * @param URLs list of Url's to download
     * @param credential client credential, use to logon to applications if no
     * password is given.
     * @param concurrentDownloads concurrent downloads from different SRB servers
     */
    public SRBFileManagerThread(Collection<Url> URLs, GSSCredential credential, boolean concurrentDownloads) {

        proxy = credential;
        setSrbURLs(URLs);
        this.concurrentDownloads = concurrentDownloads;
        //this creates a temp path for the download directory
        setDownloadDir(SRBUtil.setDownloadDir(Constants.DOWNLOAD_DIR + Math.random()));
        markSingleDownload(URLs);
    }

    /**
     * New instance of SRBFileManagerThread with a list of
     * {@link Url}'s to download.
     *
     * <p/>
     * Same as {@link #SRBFileManagerThread(java.util.Collection, org.ietf.jgss.GSSCredential, boolean)
     * } but also takes the total size of the files
     *
     * <b>Only use this when all files have been resolved and the total sized is
     * know</b>
     *
     * @param URLs list of Url's to download
     * @param bytes total size of all files to download in bytes
     * @param credential client credential, used to logon to applications if no
     * password is given.
     * @param concurrentDownloads concurrent downloads from different SRB servers
     */
    public SRBFileManagerThread(Collection<Url> URLs, long bytes, GSSCredential credential, boolean concurrentDownloads) {
        proxy = credential;
        setSrbURLs(URLs);
        this.concurrentDownloads = concurrentDownloads;
        //We have the total size!
        setTotalsize(bytes);
        //this creates a temp path for the download directory
        setDownloadDir(SRBUtil.setDownloadDir(Constants.DOWNLOAD_DIR + Math.random()));
        markSingleDownload(URLs);
    }

    /**
     * Marks the job as single when exactly one Url is given; every handler is told this flag.
     */
    private void markSingleDownload(Collection<Url> URLs) {
        if (URLs.size() == 1) {
            singleDownload = true;
        }
    }

    //Kept between 1 and 99 percent while work is in progress
    public int getPercentageComplete() {

        //Files downloaded from grid, but not copied:
        if (isFinishedDownloading()) {
            // Held at 99 until run sets isfinished, so a caller polling the percentage never sees
            // 100 while zipping or cleanup is still going on.
            return 99;
            //All bytes are in the download directory:
        } else if ((getTotalsize() != 0) && (getTotalsize() == getDownloadsize())) {
            // Sizes match before the task pool has returned, so the bytes are on disk but the job
            // is not yet done.
            copied = true;
            return 99;
            //Total size not known yet:
        } else if (getTotalsize() == 0) {
            return 1;
        } else {
            //Files downloading from grid:
            log.trace("Downloaded " + getDownloadsize() + " bytes from a total of " + getTotalsize() + " bytes");
            // Float division avoids integer truncation; 512 of 1024 bytes gives 50, while 1023 of
            // 1024 rounds to 100 and is reported as 99.
            int percent = Math.round(((float) getDownloadsize() / getTotalsize()) * 100);
            if (percent == 100) {
                return 99;
            } else if (percent == 0) {
                return 1;
            } else {
                return percent;
            }
        }
    }

    /**
     * Group the files into download tasks,
     *
     * @param collectionUrls download sets
     * @return a collection of srb handlers to work with
     */
    private Collection<SRBHandler> getHandlers(Collection<Collection<Url>> collectionUrls) {
        Collection<SRBHandler> handlers = new ArrayList<SRBHandler>();

        //All srb locations:
        for (Collection<Url> srbUrls : collectionUrls) {
            SRBHandler handler = new SRBHandler();
            handler.setDownloadDir(getDownloadDir());
            handler.setLogonType(logonType);
            handler.setFilesInFoldersOnly(isFolderFileOnly());
            // The proxy credential is passed only for credential logon; other logon types use the
            // default user, password and domain.
            if(logonType==LogonType.CREDENTIAL_ONLY){
                handler.setProxy(proxy);
            }
            handler.setSingleDownload(singleDownload);
            handler.setDefaultDomain(getDefaultDomain());
            handler.setDefaultUser(getDefaultUser());
            handler.setDefaultPass(getDefaultPass());
            handler.setSrbLogErrors(getSrbLogErrors());
            //All names will be the same at this stage
            handler.setName(srbUrls.iterator().next().getHostAndPort());
            handler.setUrls(srbUrls);
            handlers.add(handler);
        }
        return handlers;

    }

    /**
     * Immediately stops the download process. All current downloads will be
     * stopped, the local directory of files deleted and all threads will be
     * stopped.
     *
     * Calls {@link Thread#stop()
     * } on this
     */
    public void stopDownload() {
        try {

            // Flags are raised first so pollers and the counter thread see the stop before the
            // slower shutdown below.
            isfinisheddownloading = true;
            isfinished = true;

            if (sizeExecutor != null && !sizeExecutor.isTerminated()) {
                log.trace("size Executor not finsihed, shutdown()");
                sizeExecutor.shutdown();
                try {
                    // Gives running tasks two seconds to end after shutdown before they are
                    // interrupted with shutdownNow.
                    Thread.sleep(2000);
                    if (!sizeExecutor.isTerminated()) {
                        log.trace("size Executor not finsihed, shutdownNow()");
                        sizeExecutor.shutdownNow();
                    }
                } catch (Exception ex) {
                }
            }

            if (downloadExecutor != null && !downloadExecutor.isTerminated()) {
                log.trace("download Executor not finsihed, shutdown()");
                downloadExecutor.shutdown();

                try {
                    Thread.sleep(2000);
                    if (!downloadExecutor.isTerminated()) {
                        log.trace("download Executor not finsihed, shutdownNow()");
                        downloadExecutor.shutdownNow();
                    }
                } catch (Exception ex) {
                }
            }

            //Delete files:
            if (!isSingleFile && downloadDir.exists()) {
                log.trace("Deleted: " + downloadDir.getAbsolutePath() + "? " + IOTools.deleteDirectory(downloadDir));
            }

            //Finally stop this thread
            this.stop();
        } catch (Exception d) {
        }
    }

    /**
     * Download the grid files and zip them when there is more than one file.
     *
     * Terminates when the files are downloaded to the server
     *
     */
    public void run() {

        //The srb urls, key is server name and port:
        HashMap<String, Collection<Url>> hashmapSRBUrls = sortByLocations(getURLs());
        //All srb locations:
        Collection<Collection<Url>> collectionSRBUrls = hashmapSRBUrls.values();

        //Create out handlers to logon to make downloads:
        Collection<SRBHandler> handlers = getHandlers(collectionSRBUrls);

        starttime = System.currentTimeMillis();

        //If the size of the files has not already been found find them:
        if (getTotalsize() == 0) {

            try {

                setTotalsize(getTotalDownloadSize(handlers));

            } catch (ExecutionException ex) {
                log.warn("Exception getting file size", ex);
                // Unwraps the task's own exception so callers of getException see the server
                // error, not the executor wrapper.
                if (ex.getCause() instanceof Exception) {
                    exception = (Exception) ex.getCause();
                } else {
                    exception = ex;
                }
                isfinished = true;
                return;
            } catch (Exception e) {
                log.warn("Exception getting file size", e);
                exception = e;
                isfinished = true;
                return;
            }
        }
        findsizetime = System.currentTimeMillis();

        //Counts the downloaded files for % downloaded
        createCounterThread(getDownloadDir());

        try{
            isSingleFile = downloadSRBFiles(handlers);
            isfinisheddownloading = true;
        }catch  (ExecutionException exex) {
                isfinisheddownloading = true;
                log.warn("Exception downloading files", exex);
                //Delete files:
                log.info("Deleted dir: " + downloadDir.getAbsolutePath() + "? " + IOTools.deleteDirectory(downloadDir));

                // Only SRBException causes are unwrapped here; other causes stay wrapped in the
                // ExecutionException.
                if(exex.getCause() instanceof SRBException){
                    exception=(SRBException) exex.getCause();
                }else{
                    exception=exex;
                }

                totaltime = System.currentTimeMillis();
                //Finally stop this thread
                isfinished = true;
                return;
            } catch (Exception ex) {
            isfinisheddownloading = true;
            log.warn("Exception downloading files", ex);
            //Delete files:
            log.info("Deleted dir: " + downloadDir.getAbsolutePath() + "? " + IOTools.deleteDirectory(downloadDir));
            exception=ex;
            totaltime = System.currentTimeMillis();
            //Finally stop this thread
            isfinished = true;
            return;
        }

        try {
            if (isSingleFile) {
                    // With one handler and one file the file itself is the result; no zip is made
                    // and the directory is kept.
                    downloadedSRBFiles = downloadDir.listFiles()[0];
            } else {
                zipFile();
            }
        } catch (Exception e) {
            log.warn("Error zipping directory: " + downloadDir);
            exception=e;
            log.info("Deleted dir: " + downloadDir.getAbsolutePath() + "? " + IOTools.deleteDirectory(downloadDir));
            // isfinished is still set by the finally block even on this early return.
            return;
        } finally {
            if(!isSingleFile){
                //Always delete downloaded directory
                log.info("Deleted dir: " + downloadDir.getAbsolutePath() + "? " + IOTools.deleteDirectory(downloadDir));
            }
            

            totaltime = System.currentTimeMillis();
            //Finally stop this thread
            isfinished = true;
        }
    }

    private void createCounterThread(final File file_directory) {
        //Counts the downloaded files for % downloaded
        Thread count = new Thread() {

            public void run() {
                log.info("Starting counter thread on directory: " + file_directory);
                // Polls once a second, recording the on-disk size for getPercentageComplete until
                // downloading ends.
                while (!isFinishedDownloading()) {
                    try {
                        setSize(IOTools.getSize(file_directory));
                        Thread.sleep(1000);
                    } catch (Exception i) {
                        //Do not care
                    }
                }
                log.info("Ending counter thread");
            }
        };
        // Daemon so the counter never keeps the JVM alive if this thread dies without raising the
        // flag.
        count.setDaemon(true);
        count.start();
    }

    /**
     * Download each of the {@link SRBHandler}'s srbUrls into the download
     * directory, using the other values in each handler. Each handler will have
     * it own {@link Srb} to transfer the files, this is the case in the most
     * part for each SRB server called
     *
     * Concurrent downloads will be made if this is true. Note that a max of 4
     * concurrent downloads will be made.
     *
     * @param handlers handlers to download the files
     * @return if a single file was downloaded by a single handler
     * @throws Exception if something goes wrong when downloading the files
     */
    private boolean downloadSRBFiles(Collection<SRBHandler> handlers) throws Exception {

        boolean isFile = false;
        try {

            Collection<Callable<SRBHandler>> srbDownloads = new ArrayList<Callable<SRBHandler>>();
            for (SRBHandler srbHandle : handlers) {
                srbDownloads.add(new SRBDownloadCallable(srbHandle));
            }

            log.trace("Concurrent downloads? " + concurrentDownloads);

            //This will make sure that only 4 concurrent download are tried
            if (concurrentDownloads) {
                // Pool size is capped at 4; with one server per handler, at most four servers are
                // read at once.
                if (handlers.size() > 4) {
                    downloadExecutor = new ScheduledThreadPoolExecutor(4);
                } else {
                    downloadExecutor = new ScheduledThreadPoolExecutor(handlers.size());
                }

            } else {
                downloadExecutor = new ScheduledThreadPoolExecutor(1);
            }

            // invokeAll blocks until every task has completed, so the polling loop below finds
            // them all done on the first pass.
            List<Future<SRBHandler>> listFutures = downloadExecutor.invokeAll(srbDownloads);
            boolean finished = true;
            do {
                for (Future<SRBHandler> future : listFutures) {
                    if (future.isDone()) {
                        // future.get rethrows a task's failure as ExecutionException, which run
                        // handles.
                        isFile = future.get().isSingleFile();
                        log.trace(future.get().getName() + " is finished downloading files:  IsSingleFile? " + isFile);
                    } else {
                        log.trace("Not finished downloading yet");
                        finished = false;
                        Thread.sleep(1000);
                        break;
                    }
                }

            } while (!finished);

            log.info("Finished downloading all files.");
            // The single-file answer only counts when one server handled the whole request;
            // otherwise results are zipped.
            if (handlers.size() == 1) {
                return isFile;
            } else {
                return false;
            }

        } finally {
            // Shutdown lets pending tasks finish but stops the pool from taking new ones.
            downloadExecutor.shutdown();
        }
    }

    /**
     * Get the total size in bytes of the files requested by the user to be
     * downloaded
     *
     * @param handlers handlers to measure the size of thr files
     * @return the size of all the files downloaded
     * @throws java.lang.Exception error getting the size of the files from the
     * grid
     */
    private long getTotalDownloadSize(Collection<SRBHandler> handlers) throws Exception {
        log.debug("Checking total size");
        long size = 0;
        try {

            Collection<Callable<SRBHandler>> srbSizes = new ArrayList<Callable<SRBHandler>>();
            for (SRBHandler srbHandle : handlers) {
                srbSizes.add(new SRBSizeCallable(srbHandle));
            }

            log.trace("Concurrent downloads? " + concurrentDownloads);

            //This will make sure that only 4 concurrent download are tried
            if (concurrentDownloads) {
                if (handlers.size() > 4) {
                    sizeExecutor = new ScheduledThreadPoolExecutor(4);
                } else {
                    sizeExecutor = new ScheduledThreadPoolExecutor(handlers.size());
                }

            } else {
                sizeExecutor = new ScheduledThreadPoolExecutor(1);
            }

            List<Future<SRBHandler>> listFutures = sizeExecutor.invokeAll(srbSizes);
            boolean finished = true;
            do {
                for (Future<SRBHandler> future : listFutures) {
                    if (future.isDone()) {
                        log.trace(future.get().getName() + " is finished getting size");
                    } else {
                        log.trace("Not finished getting sizes yet");
                        finished = false;
                        Thread.sleep(1000);
                        break;
                    }
                }

            } while (!finished);
            // Adds each server's total; the Long from getSize is unboxed, which would fail if a
            // task had not set it.
            for (Future<SRBHandler> future : listFutures) {
                size += future.get().getSize();
                log.info(future.get().getUrls() + " size is: " + future.get().getSize());
            }

            log.info("Total size is: " + size + " bytes");
            return size;

        } finally {
            sizeExecutor.shutdown();
        }
    }

    /**
     * Sorts the Urls by their SRB location. This information is taken from
     * their host and port, e.g srb://srbserver:port
     *
     * @param Urls srb locations to sort
     * @return HashMap&lt;String,Collection&lt;{@link Url}&gt;&gt; of the
     * srb locations
     */
    private HashMap<String, Collection<Url>> sortByLocations(Collection<Url> Urls) {
        HashMap<String, Collection<Url>> hostsAndPorts = new HashMap<String, Collection<Url>>();

        //This hashmap will contain the URls by their host and port:
        for (Url url : Urls) {

            // Urls with the same host and port share one handler and one connection.
            if (hostsAndPorts.containsKey(url.getHostAndPort())) {
                //If already put API Url in add it
                hostsAndPorts.get(url.getHostAndPort()).add(url);
            } else {
                //Not found yet so create new
                Collection<Url> newurls = new HashSet<Url>();
                newurls.add(url);
                hostsAndPorts.put(url.getHostAndPort(), newurls);
            }
        }
        return hostsAndPorts;

    }
}
