/*
 * Checks that CogUtil loads the same proxy from a File, from a path string and from the PEM text,
 * each giving the test DN, and that text without a credential or a missing file both fail with
 * "Unable to create proxy".
 */
package uk.ac.dl.srbapi.cog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class CogUtilTest {

    static final String DN = "/O=Grid/OU=Test/CN=Test User";

    @Test
    public void loadsProxyOrFails() throws Exception {
        File proxy = new File(getClass().getResource("/proxy.pem").toURI());
        assertEquals(DN, CogUtil.loadProxy(proxy).getName().toString());
        assertEquals(DN, CogUtil.loadProxy(proxy.getPath()).getName().toString());
        assertEquals(DN, CogUtil.loadStringProxy(Files.readString(proxy.toPath())).getName().toString());

        Exception e = assertThrows(Exception.class, () -> CogUtil.loadStringProxy("no credential"));
        assertEquals("Unable to create proxy", e.getMessage());
        // none.pem sits beside the real proxy, so its folder exists and only the file itself is
        // expected to be absent.
        e = assertThrows(Exception.class, () -> CogUtil.loadProxy(new File(proxy.getParentFile(), "none.pem")));
        assertEquals("Unable to create proxy", e.getMessage());
    }
}
