/*
 * Stand-in for the JARGON SRB client, written for this project over a local SRB store
 * (a folder on this machine, see README.md). It is not the JARGON library.
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.ietf.jgss.GSSCredential;

/**
 * The account an {@link SRBFileSystem} logs on with.
 */
public class SRBAccount {

    String host;
    int port;
    String userName;
    String password;
    String homeDirectory;
    String domainName;
    String mcatZone;
    /** 51 for GSI; anything else logs on with the password. */
    int options;
    GSSCredential credential;

    /**
     * The default account, from the store's settings file account.properties (host, port, user,
     * domain, zone, password).
     */
    public SRBAccount() throws IOException {
        Properties settings = new Properties();
        try (Reader in = new FileReader(new File(SRBFileSystem.store(), "account.properties"))) {
            settings.load(in);
        }
        host = settings.getProperty("host");
        port = Integer.parseInt(settings.getProperty("port"));
        userName = settings.getProperty("user");
        domainName = settings.getProperty("domain");
        mcatZone = settings.getProperty("zone");
        password = settings.getProperty("password");
    }

    public SRBAccount(String host, int port, String userName, String password, String homeDirectory,
            String domainName, String mcatZone) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.homeDirectory = homeDirectory;
        this.domainName = domainName;
        this.mcatZone = mcatZone;
    }

    /** The version of this client, in the form 1.4.N&amp;. */
    public static String getVersion() {
        return "stand-in 1.4.20&";
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The given home, or else /home/&lt;user&gt;.&lt;domain&gt;. */
    public String getHomeDirectory() {
        if (homeDirectory == null || homeDirectory.isEmpty()) {
            return "/home/" + userName + "." + domainName;
        }
        return homeDirectory;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getMcatZone() {
        return mcatZone;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    /** Sets the proxy to log on with, and GSI (51) as the way to log on. */
    public void setGSSCredential(GSSCredential credential) {
        this.credential = credential;
        this.options = 51;
    }
}
