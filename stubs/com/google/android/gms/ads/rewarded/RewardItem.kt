// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the reward type that
// OnUserEarnedRewardListener names. The stand-in grants no reward.
package com.google.android.gms.ads.rewarded

interface RewardItem
