/*
 * Carries the settings and results for one group of Urls that share an SRB host and port.
 * SRBFileManagerThread builds one per group and fills it through the setters. The size task and
 * the download task each receive the same instance, read its logon details and Urls, and write
 * their results back into it. Those results are the byte count in size and the single-file flag.
 */
package uk.ac.dl.srbapi.srb;

import java.io.File;
import java.util.Collection;

import org.ietf.jgss.GSSCredential;

import uk.ac.dl.srbapi.util.LogonType;

/**
 * Handlers for getting size and downing in the {@link SRBFileManagerThread}
 *
 */
public class SRBHandler {

    private String name;
    private GSSCredential proxy;
    private Collection<Url> srbUrls;
    private File downloadDir;
    private boolean filesInFoldersOnly;
    private String defaultUser;
    private String defaultPass;
    private String defaultDomain;
    private int port;
    private String hostname;
    private SRBLogErrors srbLogErrors;
    private boolean isSingleFile = false;
    private boolean isSingleDownload = false;
    /**
     * Boxed so that it stays null until the size task stores a total; unboxing it before then
     * throws NullPointerException.
     */
    private Long size;
    private LogonType logonType;

    public LogonType getLogonType() {
        return logonType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
    
    /**
     * Picks how the Urls are read. The group name "localhost:0" selects local disk and any other
     * name selects SRB. The name must be set first, or equals throws NullPointerException.
     */
    public DownloadType getType(){
                  
                  if(name.equals("localhost:0")){
                            return DownloadType.FILE;
                  }
                  
                  return DownloadType.SRB;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<Url> getUrls() {
        return srbUrls;
    }

    /**
     * Host and port are copied from the first Url only. This holds for the whole group because the
     * Urls were grouped by host and port. An empty collection throws NoSuchElementException here.
     */
    public void setUrls(Collection<Url> urls) {
        this.srbUrls = urls;
        setHostname(urls.iterator().next().getHost());
        setPort(urls.iterator().next().getPort());
    }
    
    public void setLogonType(LogonType logonType){
              this.logonType=logonType;
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public GSSCredential getProxy() {
        return proxy;
    }

    public void setProxy(GSSCredential proxy) {
        this.proxy = proxy;
    }

    public boolean isFilesInFoldersOnly() {
        return filesInFoldersOnly;
    }

    public void setFilesInFoldersOnly(boolean filesInFoldersOnly) {
        this.filesInFoldersOnly = filesInFoldersOnly;
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public String getDefaultPass() {
        return defaultPass;
    }

    public void setDefaultPass(String defaultPass) {
        this.defaultPass = defaultPass;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public boolean isSingleFile() {
        return isSingleFile;
    }

    public void setIsSingleFile(boolean isSingleFile) {
        this.isSingleFile = isSingleFile;
    }

    public SRBLogErrors getSrbLogErrors() {
        return srbLogErrors;
    }

    public void setSrbLogErrors(SRBLogErrors srbLogErrors) {
        this.srbLogErrors = srbLogErrors;
    }

    public boolean isSingleDownload() {
        return isSingleDownload;
    }

    public void setSingleDownload(boolean isSingleDownload) {
        this.isSingleDownload = isSingleDownload;
    }
    
    
}
