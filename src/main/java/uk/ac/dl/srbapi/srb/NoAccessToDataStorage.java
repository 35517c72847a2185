/*
 * Checked exception with an optional message; both constructors simply pass through to Exception.
 */
package uk.ac.dl.srbapi.srb;

/**
 * User doesnt have access
 */
public class NoAccessToDataStorage extends Exception{

    
    public NoAccessToDataStorage() {
        super();
    }

    public NoAccessToDataStorage(String msg) {
        super(msg);
    }
}
