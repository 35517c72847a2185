/*
 * Measures the total byte size of one handler's Urls and stores it back in the handler. The work
 * runs as a Callable inside an executor, and the handler is returned so the caller can sum each
 * group's size. Local-file groups are measured with File.length. SRB groups open an Srb session,
 * ask it for each Url's size and then disconnect.
 */
package uk.ac.dl.srbapi.srb;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import uk.ac.dl.srbapi.util.LogonType;

/**
 * Get size of files on disk or on SRB
 * 
 *
 */
public class SRBSizeCallable implements Callable<SRBHandler> {

          private static Logger log=Logger.getLogger(SRBSizeCallable.class);
          private String name;
          private SRBHandler handler;
          /**
           * Kept as a field so finalize can reach the session if it is still open.
           */
          private Srb srb = null;

          public SRBSizeCallable(SRBHandler handler) {

                    this.name = handler.getName();
                    this.handler = handler;

          }  

          public SRBHandler call() throws Exception {

                    // Local paths are sized straight from disk with no connection.
                    if (handler.getType() == DownloadType.FILE) {
                   
                              long size=0;
                              log.trace("Getting sizes of files");
                              for (Url url : handler.getUrls()) {
                                        try {
                                                  // File.length gives 0 for a missing file, so such a
                                                  // path adds nothing. For example, files of 100 and
                                                  // 250 bytes give 350.
                                                  size += new File(url.getPath()).length();
                                        } catch (Exception ex) {
                                                  // A failing Url is logged and skipped, so the total
                                                  // comes out short instead of the call failing.
                                                  log.warn(handler.getName() + ": Error getting size of: " + url.getPath());
                                        }
                                        log.trace(url.getPath()+", total size: "+size);
                              }
                              handler.setSize(size);
                              
                    } else {

                              try {
                                        srb = new Srb(handler.getDownloadDir().getAbsolutePath(), handler.getName());
                                        // A connection is made only for CREDENTIAL_ONLY; other
                                        // logon types query the Srb without connecting here.
                                        if(handler.getLogonType()==LogonType.CREDENTIAL_ONLY){
                                                  log.info("Using " + handler.getProxy().getName() + " to logon");
                                                  srb.connect(handler.getHostname(), handler.getPort(), handler.getProxy(), handler.getDefaultUser(), handler.getDefaultPass(), handler.getDefaultDomain());
                                                  log.info("Connected status: " + srb.isConnected());
                                        }
                                        
                                        long size = 0;
                                        log.trace("Getting sizes of SRB");
                                        for (Url srbUrl : handler.getUrls()) {
                                                  try {
                                                            size += srb.getSize(srbUrl);
                                                  } catch (Exception ex) {
                                                            log.warn(handler.getName() + ": Error getting size of: " + srbUrl.getPath());
                                                  }
                                                  log.trace(srbUrl.getPath()+", total size: "+size);
                                        }
                                        handler.setSize(size);
                              } finally {
                                        // Runs even when the constructor or connect throws. Those
                                        // exceptions still leave call and reach the caller's
                                        // Future.
                                        if (srb != null) {
                                                  srb.disconnect();
                                        }

                              }
                    }
                    return handler;

          }

          /**
           * Disconnects a session that is still open when this object is collected.
           */
          @Override
          protected void finalize() throws Throwable {
                    try {

                              if (srb.isConnected()) {
                                        srb.disconnect();
                              }
                    } finally {
                              super.finalize();
                    }

          }
}
