package in.co.cc.nsdk.constants;

/**
 * Constants shared by the SDK's API calls.
 */
public class NordedexConstants {

    /**
     * Priority of a gateway request; ApiManager hands it to Volley's request priority of the same name.
     */
    public enum Priority {
        NORMAL
    }
}
