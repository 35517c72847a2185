/*
 * Stand-in for the JARGON SRB client, written for this project over a local SRB store
 * (a folder on this machine, see README.md). It is not the JARGON library.
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.ietf.jgss.GSSException;

/**
 * A logon to the SRB store: the folder named by the system property srb.store, whatever the
 * host and port. Its file users lists each user as user|domain|password|certificate DN.
 */
public class SRBFileSystem {

    /** The system property that names the store's folder. */
    public static final String STORE = "srb.store";

    private SRBAccount account;
    /** The store's folder; SRB path /a/b is its a/b. */
    File store;
    private boolean connected;
    private int minPort;
    private int maxPort;

    /**
     * Logs on: with GSI (option 51) the credential's DN must be the user's, otherwise the
     * password must be.
     * @throws SRBException type -2772 where the store lists no such user, another negative type
     * where the password or DN is wrong
     */
    public SRBFileSystem(SRBAccount account) throws IOException, GSSException {
        // This stub reads a folder on this machine and ignores the account's host and port, unlike
        // JARGON, which connects to the SRB server at that host and port.
        store = store();
        String[] user = findUser(0, account.userName);
        if (user == null || !user[1].equals(account.domainName)) {
            throw new SRBException("No such user: " + account.userName + "@" + account.domainName, -2772);
        }
        boolean accepted = (account.options == 51)
                ? account.credential != null && user[3].equals(account.credential.getName().toString())
                : user[2].equals(account.password);
        if (!accepted) {
            throw new SRBException("Logon refused for user: " + account.userName, -1004);
        }
        this.account = account;
        connected = true;
    }

    static File store() throws SRBException {
        String store = System.getProperty(STORE);
        if (store == null) {
            throw new SRBException("Set the system property " + STORE + " to the SRB store folder", -1);
        }
        return new File(store);
    }

    /** The user table's first line whose column holds the value, split, or null. */
    private String[] findUser(int column, String value) throws IOException {
        for (String line : Files.readAllLines(new File(store, "users").toPath())) {
            String[] user = line.split("\\|", 4);
            if (user.length == 4 && user[column].equals(value)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The account registered for a certificate DN, on this host and port, or null where none is.
     */
    public SRBAccount srbGetUserByDn(int catalogType, String dn) throws IOException {
        String[] user = findUser(3, dn);
        if (user == null) {
            return null;
        }
        return new SRBAccount(account.host, account.port, user[0], null, "", user[1], account.mcatZone);
    }

    public void setFirewallPorts(int minPort, int maxPort) {
        this.minPort = minPort;
        this.maxPort = maxPort;
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() throws IOException {
        connected = false;
    }

    public String getUserName() {
        return account.userName;
    }

    public String getDomainName() {
        return account.domainName;
    }

    public String getMcatZone() {
        return account.mcatZone;
    }

    public String getHomeDirectory() {
        return account.getHomeDirectory();
    }

    public int getOptions() {
        return account.options;
    }

    /** The store's folder, where the files are kept. */
    public String getDefaultStorageResource() {
        return store.getPath();
    }
}
