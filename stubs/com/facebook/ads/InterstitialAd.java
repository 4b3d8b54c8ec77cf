// Stand-in for the ad SDK's InterstitialAd (no registry serves that SDK): only named as a type.
package com.facebook.ads;

public class InterstitialAd {
}
