package uk.ac.dl.srbapi.srb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.srb.SRBException;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.ietf.jgss.GSSCredential;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.dl.srbapi.cog.CogUtil;

/**
 * Srb and SRBFileManagerThread against a store built for each test in a temporary folder.
 */
public class SrbTest {

    private static final String DN = "/O=Grid/OU=Test/CN=Test User";

    private static final String DATA = "/home/alice.dl/data";

    @TempDir
    File store;

    private File proxyFile;

    private GSSCredential proxy;

    /**
     * Runs before each test, so every test sees a fresh store and property value; the users line
     * ending in the proxy's DN is the one the proxy maps to, while admin has no DN.
     */
    @BeforeEach
    public void makeStore() throws Exception {
        System.setProperty(SRBFileSystem.STORE, store.getPath());
        write("account.properties", "host=localhost\nport=5544\nuser=admin\ndomain=dl\nzone=dlzone\npassword=adminpw\n");
        write("users", "alice|dl|secret|" + DN + "\nadmin|dl|adminpw|\nticketuser|sdsc||\n");
        write(DATA + "/a.txt", "aaa");
        write(DATA + "/sub/b.txt", "bb");
        proxyFile = new File(getClass().getResource("/proxy.pem").toURI());
        proxy = CogUtil.loadProxy(proxyFile);
    }

    /**
     * Creates missing parent folders, so nested SRB paths such as sub/b.txt can be written
     * directly.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(store, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Each call makes a new Srb, and connect with user and password must return true.
     */
    private static Srb logon() throws Exception {
        Srb srb = new Srb();
        assertTrue(srb.connect("alice", "secret"));
        return srb;
    }

    private static Set<String> names(File dir) {
        return new TreeSet<String>(List.of(dir.list()));
    }

    @Test
    public void logsOn() throws Exception {
        Srb srb = logon();
        assertTrue(srb.isConnected());
        assertEquals("/home/alice.dl", srb.getHome());
        assertEquals(" User: alice, Domain: dl, Zone: dlzone, Home directory: /home/alice.dl, Auth type: ENCRYPT1", srb.toString());
        srb.disconnect();
        assertFalse(srb.isConnected());
        assertThrows(SRBException.class, () -> new Srb().connect("alice", "wrong"));

        // The no-argument connect uses the default account from account.properties, here admin;
        // connecting with a user name and proxy file then switches back to that user.
        srb.connect();
        assertEquals("admin", srb.getUser());
        srb.connect("alice", proxyFile);
        assertEquals("alice", srb.getUser());
        // A proxy alone, without user or password, is expected to be refused.
        assertThrows(SRBException.class, () -> new Srb().connect(proxy));
    }

    @Test
    public void mapsDnToUser() throws Exception {
        Srb srb = new Srb();
        // The admin account with the proxy logs on but ends up as the user whose DN matches the
        // proxy, reported as a GSI logon.
        srb.connect("srb.example", 5544, proxy, "admin", "adminpw", "dl");
        assertEquals("alice", srb.getUser());
        assertTrue(srb.toString().endsWith("Auth type: GSI_AUTH"));

        // The same user is expected when the given user and password match no entry, so the DN
        // lookup decides the user here.
        srb.connect("srb.example", 5544, proxy, "nobody", "none", "dl");
        assertEquals("alice", srb.getUser());

        // A known admin with the wrong password fails with type -1004, the store's refused-logon
        // type.
        assertEquals(-1004, assertThrows(SRBException.class,
                () -> srb.connect("srb.example", 5544, proxy, "admin", "wrong", "dl")).getType());

        // Rewriting users removes admin and changes the DN, so no line matches the proxy; the
        // three-argument connect then fails with type -3.
        write("users", "alice|dl|secret|/O=Grid/CN=Someone Else\nticketuser|sdsc||\n");
        assertEquals(-3, assertThrows(SRBException.class, () -> srb.connect("srb.example", 5544, proxy)).getType());
    }

    @Test
    public void browses() throws Exception {
        Srb srb = logon();
        Set<String> names = new TreeSet<String>();
        for (GeneralFile file : srb.ls(DATA)) {
            names.add(file.getName());
        }
        assertEquals(Set.of("a.txt", "sub"), names);
        // ls without a path lists the home folder, whose only child is data.
        assertEquals("data", srb.ls()[0].getName());
        assertTrue(srb.isFile(DATA + "/a.txt"));
        assertFalse(srb.isFile(DATA));
        // Size counts a folder's files recursively: a.txt with 3 bytes plus sub/b.txt with 2 gives
        // 5.
        assertEquals(5, srb.getSize(DATA));

        assertThrows(FileNotFoundException.class, () -> srb.checkSRBFile(DATA + "/none"));
        // An empty folder counts as not found, like a missing path.
        new File(store, DATA + "/empty").mkdir();
        assertThrows(FileNotFoundException.class, () -> srb.checkSRBFile(DATA + "/empty"));
        // Clearing the owner read bit makes the file unreadable to the store, so the check fails
        // with ReadAccessException for the file and also for its parent folder.
        new File(store, DATA + "/a.txt").setReadable(false);
        assertThrows(ReadAccessException.class, () -> srb.checkSRBFile(DATA + "/a.txt"));
        assertThrows(ReadAccessException.class, () -> srb.checkSRBFile(DATA));
    }

    @Test
    public void downloads() throws Exception {
        assertEquals("aaa", Files.readString(logon().getFile(DATA + "/a.txt").toPath()));
        File folder = logon().getFile(DATA);
        assertEquals(Set.of("a.txt", "sub"), names(folder));
        assertEquals("bb", Files.readString(new File(folder, "sub/b.txt").toPath()));
        // With the flag set only a.txt comes back and the sub folder is left out.
        assertEquals(Set.of("a.txt"), names(logon().getFile(DATA, true)));

        new File(store, DATA + "/a.txt").setReadable(false);
        // With -2, the unreadable-source type, included, the error is logged as a.txt.error
        // instead of thrown; including only -1, or then excluding -2, makes it throw again.
        SRBLogErrors policy = new SRBLogErrors();
        policy.setIncludedExceptions(new int[] {-2});
        assertEquals(Set.of("a.txt.error"), names(logon().getFile(DATA, true, policy)));
        policy.setIncludedExceptions(new int[] {-1});
        assertThrows(SRBException.class, () -> logon().getFile(DATA, true, policy));
        policy.setExcludedExceptions(new int[] {-2});
        assertThrows(SRBException.class, () -> logon().getFile(DATA, true, policy));
        // Without a policy the unreadable file fails with type -2.
        assertEquals(-2, assertThrows(SRBException.class, () -> logon().getFile(DATA, true)).getType());
    }

    @Test
    public void uploads() throws Exception {
        File local = write("local.txt", "up");
        Srb srb = logon();
        // putFile writes into the given folder under the given name; a null folder puts it in the
        // user's home folder.
        srb.putFile(local, DATA, "put.txt");
        assertEquals("up", Files.readString(new File(store, DATA + "/put.txt").toPath()));
        srb.putFile(local, null, "home.txt");
        assertEquals("up", Files.readString(new File(store, "/home/alice.dl/home.txt").toPath()));
    }

    @Test
    public void batchDownloadsFromServers() throws Exception {
        // The two Urls name different ports, both reaching the one local store; the default user,
        // password and domain let each logon succeed, and the two files come back zipped.
        SRBFileManagerThread download = new SRBFileManagerThread(List.of(
                new Url("srb://localhost:5544" + DATA + "/a.txt"), new Url("srb://localhost:5545" + DATA + "/sub/b.txt")), proxy);
        download.setDefaultUser("admin");
        download.setDefaultPass("adminpw");
        download.setDefaultDomain("dl");
        assertEquals(Set.of("a.txt", "b.txt"), LocalBatchTest.entries(LocalBatchTest.finish(download)));

        // A Url with no port still reaches the store and, being a single file, comes back as the
        // file itself.
        download = LocalBatchTest.finish(new SRBFileManagerThread(List.of(new Url("srb://localhost" + DATA + "/a.txt")), proxy));
        assertEquals("aaa", Files.readString(download.getFile().toPath()));

        // A missing srb path fails the batch with type -1, the store's not-found type.
        download = LocalBatchTest.finish(new SRBFileManagerThread(List.of(new Url("srb://localhost" + DATA + "/none")), proxy));
        assertEquals(-1, ((SRBException) download.getException()).getType());
    }
}
