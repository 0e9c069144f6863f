// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// The reward a user earned; the plug-in reads nothing of it.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
