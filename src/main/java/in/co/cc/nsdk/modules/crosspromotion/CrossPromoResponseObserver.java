package in.co.cc.nsdk.modules.crosspromotion;

import java.util.ArrayList;

/*
    Hears the parsed campaigns together with the game spot they are wanted for
 */

public interface CrossPromoResponseObserver {
    /**
     * gameSpotName is the spot id the game asked for, as held in CrossPromoSpotModel.
     */
    void onResponseReceived(ArrayList<CrossPromoMainModel> campaignList, String gameSpotName);
}
