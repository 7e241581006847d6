package in.co.cc.nsdk.model.appconfig;

/**
 * One entry of the config's ad "incentive" list.
 */
public class Incentive {
}
