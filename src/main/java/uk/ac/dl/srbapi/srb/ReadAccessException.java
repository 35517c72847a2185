package uk.ac.dl.srbapi.srb;

/**
 * Exception for a situation that the user doesnt heave read access to a file
 */
public class ReadAccessException extends Exception{
    
    /**
     * Raised when the user cannot read a file.
     */
    public ReadAccessException() {
        super();
    }

    public ReadAccessException(String msg) {
        super(msg);
    }
}
