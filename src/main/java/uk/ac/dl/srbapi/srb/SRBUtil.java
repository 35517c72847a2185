package uk.ac.dl.srbapi.srb;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.local.LocalFile;
import edu.sdsc.grid.io.srb.SRBException;
import edu.sdsc.grid.io.srb.SRBFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

import uk.ac.dl.srbapi.util.Constants;

public class SRBUtil {
    
    /**
     * Setup log4j
     */
    private static Logger log = Logger.getLogger(SRBUtil.class);
    
    /**
     * Receives an SRBFile object and a temp directory, 
     * and places the requested file(s) in the directory.
     * 
     * The SRBFile can be an individual file or a folder, in the latter case a sub-directory is created
     * to store the downloaded sub-files.
     *
     * Returns a File pointer to the downloaded file or directory.
     *
     *@param srbFile	the srbfile to download
     *@param dir		the temp directory that all downloaded files will be placed
     *@param folderFilesOnly only dowload files in this folder and not in sub folders
     *@param srbCE what would cause the download to error
     *@return a File object that points to the result of the request
     */ 
    public static File getSRBFile(SRBFile srbFile, File dir, boolean folderFilesOnly, SRBLogErrors srbCE) throws Exception{
	//if no download directory define it
	if (dir == null) {
	    // With no directory given, a unique folder name under Constants.DOWNLOAD_DIR is chosen.
	    // setDownloadDir only picks the name; the mkdir calls below create the folder.
	    dir = setDownloadDir(Constants.DOWNLOAD_DIR + Math.random());
	}
	 // There are three paths. A single file is copied into dir, a folder with folderFilesOnly
	 // copies only its direct files, and any other folder is copied whole.
	 if (srbFile.isFile()) {
	        	if (!dir.exists()){
	        	    dir.mkdir();
			}							
			LocalFile local = new LocalFile(dir, srbFile.getName());
			try {
				//This will check that the source file can be read, exists, etc
					if (!srbFile.exists()) {
                        			throw new SRBException("File not found: Source file is not valid: " + srbFile.getAbsolutePath(), -1);
			            	}
                    			
		            	if (!srbFile.canRead()) {
                        			throw new SRBException("No read access for SRB file: " + srbFile.getAbsolutePath(), -2);
			            	}
			            	
			            	local.copyFrom(srbFile);
			} catch (SRBException ex) {
				// This only returns if sortException wrote the error to a file instead of
				// rethrowing it. The caller then gets the directory holding the .error file, not
				// the requested file.
				sortException((LocalFile)local.getParentFile(), srbFile, ex, srbCE);
				return local.getFile().getParentFile();
			}
	        	return local.getFile();
		}else if (folderFilesOnly) {
			return getSRBDirectorySingleFile(srbFile, dir, srbCE);
		}else {
	        	return getSRBDirectory(srbFile, dir, srbCE);
		}
    }
    
    /**
     * Convenience method to download all files, throwing if one fails.
     * 
     * @throws java.lang.Exception
     */
    public static File getSRBFile(SRBFile srbFile, File dir) throws Exception{
	// A null SRBLogErrors makes sortException rethrow every error, so the first failure aborts the
	// download.
	return getSRBFile(srbFile, dir, false, null);
    }
    

    
    /**
     * 
     *@param srbFile	the srbfile to download
     *@param localrandomdir is a temp directory to stage the download in
     *@param srbCE what would cause the download to error
     *@return the top level directory contains all downloaded files
     */
	private static File getSRBDirectory(SRBFile srbFile, File localrandomdir, SRBLogErrors srbCE) throws Exception{
	    	if (!localrandomdir.exists()){
	    	    localrandomdir.mkdir();
	    	}
		File localdir = new File(localrandomdir, srbFile.getName());
		if (!localdir.exists()){
		    localdir.mkdir();
		}
		
		// The copy targets the staging directory itself, so a saved .error file lands beside
		// localdir, not inside it.
		LocalFile local = new LocalFile(localrandomdir);
		try {
			//This will check that the source file can be read, exists, etc
				if (!srbFile.exists()) {
            			throw new SRBException("File not found: Source file is not valid: " + srbFile.getAbsolutePath(), -1);
            			}
            			
	            	if (!srbFile.canRead()) {
            			throw new SRBException("No read access for SRB file: " + srbFile.getAbsolutePath(), -2);
	            	}
					
	    		local.copyFrom(srbFile);
		} catch (SRBException ex) {
			sortException(local, srbFile, ex, srbCE);
		}
			
	    // localdir was created above, so it exists even when the copy failed and only an error
	    // file was written.
	    return localdir;
	}
	
		/**
     * 
     *@param srbFile	the srbfile to download
     *@param localrandomdir is a temp directory to stage the download in
     *@param srbCE what would cause the download to error
     *@return the top level directory contains all downloaded files
     */
	private static File getSRBDirectorySingleFile(SRBFile srbFile, File localrandomdir, SRBLogErrors srbCE) throws Exception{
	    	if (!localrandomdir.exists()){
	    	    localrandomdir.mkdir();
	    	}
		File localdir = new File(localrandomdir, srbFile.getName());
		if (!localdir.exists()){
		    localdir.mkdir();
		}
		
		//Create a local file with a name! This is so the user knows which SRB
		//dir failed if we are downloading a single files from a dir
		LocalFile local = new LocalFile(localrandomdir, srbFile.getName());
		try {
			//This will check that the source file exists
				if (!srbFile.exists()) {
            			throw new SRBException("File not found: Source file is not valid: " + srbFile.getAbsolutePath(), -1);
            			}
	        }catch (SRBException ex) {
				// Because local points at localdir's path, the error file is written inside
				// localdir as <name>.error.
				sortException(local, srbFile, ex, srbCE);
				return localdir;
		}
		
		GeneralFile[] downloadFiles = srbFile.listFiles();
					
		log.debug("Downloading to : " + local.getAbsolutePath());
	    	for (GeneralFile file : downloadFiles){
		    try {
		    	
			// Read access is tested before the isFile check, so an unreadable subdirectory also
			// goes through sortException even though it would never be copied.
			if (!file.canRead()) {
            			throw new SRBException("No read access for SRB file: " + file.getAbsolutePath(), -2);
	            	}
	            	
	            	// Subdirectories are skipped; only the direct child files are downloaded.
	            	if (file.isFile()){
				log.trace(file.getAbsolutePath());
			    	file.copyTo(local);   
	            	}
		    }catch (SRBException ex) {
					//This sub file failed for some reason, sort out error
					sortException(local, (SRBFile)file, ex, srbCE);
		    }
            	}
		return localdir;
	}
	      
	public static long getSRBFileSize(SRBFile srbFile) throws Exception{
	    return getSize(srbFile);
	}
	
	/**
	 * This sums length over the whole tree. For example, a folder holding files of 10 and 20 bytes
	 * plus a subfolder with one 5-byte file gives 35.
	 */
	private static long getSize(SRBFile srbfile) throws Exception{
	    long size = 0;
	    
	    if (srbfile.isDirectory()){
            	String []children= srbfile.list();
           	 for (int i=0; i<children.length; i++) {
                	size+=getSize(new SRBFile(srbfile, children[i]));
		   	 // This logs the running total, not this child's own size.
		   	 log.trace(children[i] + ": " + size);
	      }
          }else{
	      size += srbfile.length();
          }
          return size;
	}
	
	/**
	 * Returns the first name not yet present: if "d" exists it tries "d0", then "d1", and so on.
	 * Only Constants.DOWNLOAD_DIR is created here; the returned directory is not.
	 */
	public static File setDownloadDir(String dir){
	    if (! (new File(Constants.DOWNLOAD_DIR).exists())){
	   	 new File(Constants.DOWNLOAD_DIR).mkdir();
	    }
	    File download = new File(dir);
	    int num = 0;
	    
	    if (download.exists()){
		do {
		    download = new File(dir + num);
		    num++;
		}while(download.exists());
	    }
	    log.debug("Set download dir to " + download.getAbsolutePath());
	    return download;
	}
	
	/**
	 * Receives an SRBException and decides, using the included/excluded error codes
	 * of check, whether the error is saved to an error file or rethrown.
	 * This lets as much of the requested SRB data as possible be downloaded.
	 */
	private static void sortException(LocalFile localfile, SRBFile srbfile, SRBException exception, SRBLogErrors check)  throws Exception{
		log.trace("Sorting out exception: " + exception);
		log.trace("type: " + exception.getType());
		// Without a policy, every error is rethrown.
		if (check == null){
			throw exception;
		}
		
		// This is always true for a non-null exception, since the parameter is already declared as
		// SRBException.
		if (exception instanceof SRBException){
			// In all-exceptions mode every error code is saved except the excluded ones, which are
			// rethrown. A null or empty excluded list saves everything.
			if (check.isAllExceptions()){
				if ((check.getExcludedExceptions() != null) && (check.getExcludedExceptions().length > 0)){
					int[] excluded = check.getExcludedExceptions();
					for (int errorCode : excluded){
						if (exception.getType() == errorCode){
							log.trace("matched error code: " + errorCode + " for exclusion");
							throw exception;
						}
					}
				}
				//not in the excluded list so save the error
				saveError(localfile, srbfile, exception);
				return;
			}else{
				//not checking all exceptions, so just the included for exception
				if ((check.getIncludedExceptions() != null) && (check.getIncludedExceptions().length > 0)) {
					int[] included = check.getIncludedExceptions();
					for (int errorCode : included){
						if (exception.getType() == errorCode){
							log.trace("matched error code: " + errorCode + " for inclusion");
							saveError(localfile, srbfile, exception);
							return;
						}
					}
				}
			}
			
			throw exception;	
		}else{
			//Dont know what type of exception
			throw exception;
		}
	}
	
	
	/**
	 * Writes a text version of the error to a file
	 */
	private static void saveError(LocalFile localfile, SRBFile srbfile, SRBException exception) throws Exception{
		// The file is named after the SRB file and placed in localfile's directory; for example,
		// data.dat gives data.dat.error.
		File file = new File (localfile.getPath(), srbfile.getName() + ".error");
		if (!file.exists()){
			if (!file.getParentFile().exists()){
				file.getParentFile().mkdir();
			}
			file.createNewFile();
		}
		log.info("Saving error message for zip: " + file.getAbsolutePath());
                BufferedWriter writer = null;
                try{
                	
                	// The file is opened in append mode, so repeated failures for the same name
                	// accumulate in one file.
                	writer = new BufferedWriter(new FileWriter(file, true));
                	writer.write("Error downloading : " + srbfile.getAbsolutePath());
                	writer.write("\r\n");
                	writer.write("\r\n");
                	writer.write("Reason:");
                	writer.write("\r\n");
                	writer.write("\r\n");
                	writer.write(exception.getMessage() + "\r\n\r\n");
                	writer.write(exception.getStandardMessage() + "\r\n\r\n");
                	writer.write("SRB Error type: " + exception.getType());
	        	writer.close();
        	}catch (IOException ex){
        		// The SRB error could not be recorded, so it is rethrown with the write failure.
        		log.trace("Error writing file", ex);
				if (writer != null) {
                		writer.close();
            			}
				exception.addSuppressed(ex);
				throw exception;
        	}
	}
}
