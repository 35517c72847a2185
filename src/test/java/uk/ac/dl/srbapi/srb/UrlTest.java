package uk.ac.dl.srbapi.srb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class UrlTest {

    @Test
    public void readsLocations() throws Exception {
        Url srb = new Url("srb://srb.example:6000/home/user.dl/data.txt");
        assertEquals("srb.example", srb.getHost());
        assertEquals(6000, srb.getPort());
        assertEquals("/home/user.dl/data.txt", srb.getPath());
        assertEquals("data.txt", srb.getName());
        assertEquals("srb.example:6000", srb.getHostAndPort());
        assertFalse(srb.isFile());
        // Without a port an srb location uses 5544.
        assertEquals("srb.example:5544", new Url("srb://srb.example/home").getHostAndPort());

        Url local = new Url("file:///tmp/data.txt");
        assertTrue(local.isFile());
        assertEquals("/tmp/data.txt", local.getPath());
        // A file location always gives localhost and port 0.
        assertEquals("localhost:0", local.getHostAndPort());

        // A path whose top folder does not exist on this machine is read as one under
        // /mnt/dataportal.
        Url portal = new Url("file:///no-such-top-folder/data.txt");
        assertEquals("/mnt/dataportal/no-such-top-folder/data.txt", portal.getPath());
        assertEquals("data.txt", portal.getName());
    }
}
