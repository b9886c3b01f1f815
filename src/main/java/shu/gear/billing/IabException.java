package shu.gear.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    /**
     * The exception message is taken from the result, and the result stays available through
     * getResult.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    /** Returns the result that caused the exception. */
    public IabResult getResult() { return result; }
}
