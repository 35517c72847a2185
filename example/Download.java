/*
 * Command-line batch download that loads the proxy named by the first argument and turns every
 * later argument into a Url. It runs one SRBFileManagerThread over them and prints its progress
 * every half second until it finishes, then the failure or the resulting file with its timings.
 */
import java.util.ArrayList;
import java.util.Collection;

import org.ietf.jgss.GSSCredential;

import uk.ac.dl.srbapi.cog.CogUtil;
import uk.ac.dl.srbapi.srb.SRBFileManagerThread;
import uk.ac.dl.srbapi.srb.Url;

/**
 * Downloads srb:// and file:// locations with the user's proxy.
 * Usage: java Download.java proxy.pem url [url ...]
 */
public class Download {

    public static void main(String[] args) throws Exception {
        GSSCredential proxy = CogUtil.loadProxy(args[0]);
        Collection<Url> urls = new ArrayList<Url>();
        // Starting at 1 skips the proxy path; with no further arguments the collection is empty.
        for (int i = 1; i < args.length; i++) {
            urls.add(new Url(args[i]));
        }

        SRBFileManagerThread download = new SRBFileManagerThread(urls, proxy);
        download.start();
        while (!download.isFinished()) {
            System.out.println(download.getPercentageComplete() + "%");
            Thread.sleep(500);
        }

        if (download.getException() != null) {
            System.out.println("Failed: " + download.getException());
        } else {
            System.out.println("Downloaded: " + download.getFile());
            System.out.println(download.getTimeStats());
        }
    }
}
