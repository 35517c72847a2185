package uk.ac.dl.srbapi.srb;

/**
 * Sets which SRB errors will be logged.
 * 
 * <p> There are two options, 'included' and 'excluded' exceptions are chosen by setting the arrays with the index of
 * the exception constants.
 * 
 */
public class SRBLogErrors {
          
          /**
           * Read only when allExceptions is false.
           */
          protected int[] includedExceptions;
          /**
           * Read only when allExceptions is true; every other exception is then logged.
           */
          protected int[] excludedExceptions;
          protected boolean allExceptions=false;
          /**
           * Stays false until one of the two setters is called, so callers can tell defaults from
           * an explicit choice.
           */
          private boolean checked=false;
          
          protected int[] getIncludedExceptions(){
                    return includedExceptions;
          }
          
          /**
           * Set the exceptions, via their indices, which will be logged upon error with an SRB file.
           * 
           * @param includedExceptions srb exceptions constants to include
           */
          protected void setIncludedExceptions(int[] includedExceptions){
                    // The include list and exclude list are exclusive: the last setter called
                    // decides which list applies.
                    this.allExceptions=false;
                    this.checked=true;
                    this.includedExceptions=includedExceptions;
          }
          
          protected int[] getExcludedExceptions(){
                    return excludedExceptions;
          }
          
          /**
           * Set the exceptions, via their indices, which will <b>not</b> be logged upon error with an SRB file.
           * All other exceptions are then included.
           * 
           * @param excludedExceptions srb exceptions constants to exclude
           */
          protected void setExcludedExceptions(int[] excludedExceptions){
                    this.allExceptions=true;
                    this.checked=true;
                    this.excludedExceptions=excludedExceptions;
          }
          
          /**
           * If this is true then all exceptions apart from the excluded ones are included.
           * 
           * @return if all exceptions are set to be included
           */
          protected boolean isAllExceptions(){
                    return allExceptions;
          }

          /**
           * If any of the options have been set.
           *           
           * @return if options to logging has been checked
           */
          public boolean isChecked() {
                    return checked;
          }
}
