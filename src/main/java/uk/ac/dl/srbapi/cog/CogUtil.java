package uk.ac.dl.srbapi.cog;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;
import org.gridforum.jgss.ExtendedGSSCredential;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;

/**
 * Helpers that turn a proxy file, or the text of one, into a GSS credential through the extended
 * GSS manager.
 */
public class CogUtil {

    /** log4j logging. */
    static private Logger log = Logger.getLogger(CogUtil.class);

    /**
     * Load a proxy from a file given the location of the file.
     * @param location The location of the proxy file.
     * @return  A GSSCredential representation of the proxy file
     * @throws Exception if cant load proxy
     */
    public static GSSCredential loadProxy(File location) throws Exception {

        try {
            //byte's for grid credential.
            byte[] data = new byte[(int) location.length()];

            //get the proxy file as a byte stream
            FileInputStream in = new FileInputStream(location);
            // A single read call is not guaranteed to fill the array, so a short read leaves
            // trailing zero bytes that are then parsed as part of the credential.
            in.read(data);
            in.close();

            // The cast to ExtendedGSSManager is needed because only the extended manager can
            // create a credential from exported bytes.
            ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();

            // create the credential from bytes. note the type is proxy.
            GSSCredential cred =
                    manager.createCredential(data, ExtendedGSSCredential.IMPEXP_OPAQUE, GSSCredential.DEFAULT_LIFETIME, null, GSSCredential.INITIATE_AND_ACCEPT);
            return cred;

        } catch (Exception e) {
            // Every failure, including a missing file, is rewrapped as a plain Exception with the
            // original as its cause.
            throw new Exception("Unable to create proxy", e);
        }
    }

    /**
     * Load a proxy from a file given the location of the file.
     * @param location The location of the proxy file on the Filesystem.
     * @return  A GSSCredential representation of the proxy file
     * @throws Exception if cant load proxy
     */
    public static GSSCredential loadProxy(String location) throws Exception {
        return loadProxy(new File(location));
    }

    /**
     * Load proxy from a string.
     * @param credential Credential as a string, IE contents of  a globus credential.
     * @return GSSCredential representation unmarshaled from string.
     * @throws Exception if cant load proxy
     */
    public static GSSCredential loadStringProxy(String credential) throws Exception {

        try {
            //byte's for grid credential.
            byte[] data = credential.getBytes();

            ExtendedGSSManager manager = (ExtendedGSSManager) ExtendedGSSManager.getInstance();

            // create the credential from bytes. note the type is proxy.
            GSSCredential cred =
                    manager.createCredential(data, ExtendedGSSCredential.IMPEXP_OPAQUE, GSSCredential.DEFAULT_LIFETIME, null, GSSCredential.INITIATE_AND_ACCEPT);
            return cred;
        } catch (Exception e) {
            throw new Exception("Unable to create proxy", e);
        }
    }
}
