package in.co.cc.nsdk.model.appconfig;

/**
 * The try-and-buy "messages" object of the config.
 */
public class Messages {
}
