package uk.ac.dl.srbapi.srb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.sdsc.grid.io.srb.SRBException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch downloads of file:// Urls through SRBFileManagerThread.
 */
public class LocalBatchTest {

    @TempDir
    File dir;

    /**
     * Starts the thread and waits at most 60 seconds; isFinished must then be true, so a hung
     * download fails here instead of blocking the run.
     */
    static SRBFileManagerThread finish(SRBFileManagerThread download) throws InterruptedException {
        download.start();
        download.join(60000);
        assertTrue(download.isFinished());
        return download;
    }

    /** The entry names of the zip that a batch gave, after checking its download folder is gone. */
    static Set<String> entries(SRBFileManagerThread download) throws Exception {
        assertNull(download.getException());
        File zip = download.getFile();
        assertTrue(zip.getName().endsWith(".zip"));
        // Stripping .zip gives the folder the files were gathered in, which must already be
        // deleted once zipped.
        assertFalse(new File(zip.getPath().replaceFirst("\\.zip$", "")).exists());
        Set<String> names = new TreeSet<String>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    private Url url(String name, String text) throws Exception {
        File file = new File(dir, name);
        if (text != null) {
            Files.writeString(file.toPath(), text);
        }
        // With text null no file is written, giving a Url to a missing source.
        return new Url("file://" + file.getAbsolutePath());
    }

    @Test
    public void zipsSeveralFiles() throws Exception {
        SRBFileManagerThread download = finish(new SRBFileManagerThread(List.of(url("a.txt", "aaa"), url("b.txt", "bb")), null));
        assertEquals(Set.of("a.txt", "b.txt"), entries(download));
        // A finished batch is expected to report 99, not 100.
        assertEquals(99, download.getPercentageComplete());
        assertTrue(download.getTimeStats().startsWith("Download time information."));
    }

    @Test
    public void givesOneFileItself() throws Exception {
        SRBFileManagerThread download = finish(new SRBFileManagerThread(List.of(url("a.txt", "aaa")), null));
        assertEquals("a.txt", download.getFile().getName());
        assertEquals("aaa", Files.readString(download.getFile().toPath()));
    }

    @Test
    public void missingFileFailsOrIsLogged() throws Exception {
        Collection<Url> urls = List.of(url("a.txt", "aaa"), url("missing.txt", null));
        SRBFileManagerThread download = finish(new SRBFileManagerThread(urls, null));
        assertEquals(-1, ((SRBException) download.getException()).getType());
        // The counter thread that measures progress ends with the failed download.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is nested in SRBFileManagerThread are joined, so other
            // threads in the JVM are left alone.
            if (thread.getClass().getEnclosingClass() == SRBFileManagerThread.class) {
                thread.join(3000);
                assertFalse(thread.isAlive());
            }
        }

        download = new SRBFileManagerThread(urls, null);
        // With no error types excluded, the missing source is logged as missing.txt.error beside
        // a.txt instead of failing the batch.
        download.setExcludedErrors(new int[0]);
        assertEquals(Set.of("a.txt", "missing.txt.error"), entries(finish(download)));
    }
}
