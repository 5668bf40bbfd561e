package com.aldedex.gps.subscription.helper;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it an IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {

    /**
     * Set once by the constructor and never reassigned.
     */
    IabResult mResult;

    /**
     * Wraps a result with no underlying cause.
     */
    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Every other constructor ends here; r must be non-null because its message becomes the
     * exception message.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     * You can use this if you want to know the error (if any) that
     * caused this exception to be thrown.
     *
     * @return The IAB result that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
}
