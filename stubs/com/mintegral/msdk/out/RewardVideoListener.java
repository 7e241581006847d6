/* Stand-in for the Mintegral SDK's RewardVideoListener (not served by any registry): the six callbacks
 * of MTGRewardVideoHandler. */
package com.mintegral.msdk.out;

public interface RewardVideoListener {
    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String errorMsg);

    void onAdShow();

    void onShowFail(String errorMsg);

    void onVideoAdClicked(String unitId);

    void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);
}
