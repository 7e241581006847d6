package in.co.cc.nsdk.subscription.util;

/**
 * What a billing call came to: a code (0 is success, the billing service's codes are positive and
 * IabHelper's own negative) and a few words on what happened.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Any nonzero code is a failure, including IabHelper's negative ones.
     */
    public boolean isFailure() {
        return response != IabHelper.RESULT_OK;
    }

    @Override
    public String toString() {
        // IabHelper logs this after each operation.
        return "billing result " + response + ": " + message;
    }
}
