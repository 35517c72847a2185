package uk.ac.dl.srbapi.srb;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Receives and handles a URL to a Uniform Resource Locator.
 */

public class Url implements Serializable {

    private String toDownloadUrl;

    private URL url;

    /**
     * @param downloadUrl
     *            eg: srb://srb.example:5544/home/user.name/test
     */
    public Url(String downloadUrl) throws MalformedURLException {

        toDownloadUrl = downloadUrl;
        /* by default the srb protocol is not supported so we change it to ftp */
        String srburlReplaced = downloadUrl;
        if (downloadUrl.startsWith("srb://")) {
            srburlReplaced = downloadUrl.replaceFirst("srb://", "ftp://");
        }
        url = new URL(srburlReplaced);

        if (this.isFile()) {
            File local = new File(url.getFile());
            File[] roots = File.listRoots();

            if (roots.length == 1 && roots[0].toString().equals("/")) {
                //single "/" root, so check against its top level directories
                roots = roots[0].listFiles();

                boolean isRoot = false;

                // For example, file:/data/x is kept only if /data is a top-level directory;
                // otherwise it becomes /mnt/dataportal/data/x.
                for (File root : roots) {
                    if (url.getFile().startsWith(
                            root.getAbsolutePath() + "/")) {
                        //drive is present in roots to use straight way
                        isRoot = true;
                        break;
                    }
                }

                if (!isRoot) {
                    File newFile = new File("/mnt/dataportal/" + local.toString());
                    toDownloadUrl = newFile.getAbsolutePath();
                    System.out.println(toDownloadUrl);
                    url = newFile.toURL();
                }
            }
            System.out.println(url);
        }
    }

    public String getPath() {

        return url.getPath();
    }

    public String getHost() {

        return url.getHost();
    }

    public String getFile() {

        return url.getFile();
    }

    public String getName() {

        int index = toDownloadUrl.lastIndexOf("/");
        return toDownloadUrl.substring(index + 1, toDownloadUrl.length());
    }

    public int getPort() {

        // -1 means the URL gave no port, so 5544 is returned instead.
        if (url.getPort() == -1) { return 5544; }
        return url.getPort();
    }

    public String getHostAndPort() {
        if (this.isFile()) {
            return "localhost:0";

        } else {
            return this.getHost() + ":" + this.getPort();
        }
    }

    @Override
    public String toString() {

        return toDownloadUrl;
    }

    public boolean isFile() {

        if (url.getProtocol().equals("file")) { return true; }

        return false;
    }

    public URL getURL() {
        return url;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (toDownloadUrl != null ? toDownloadUrl.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object srbUrl) {
        boolean is_equal = false;

        if (srbUrl instanceof Url) {
            Url url = (Url) srbUrl;

            // Two Urls with null strings are unequal, although hashCode maps null to 0.
            if (this.toDownloadUrl != null && url.toDownloadUrl != null
                    && toDownloadUrl.equals(url.toDownloadUrl)) {
                is_equal = true;
            }
        } else {
            is_equal = false;
        }
        return is_equal;
    }
}
