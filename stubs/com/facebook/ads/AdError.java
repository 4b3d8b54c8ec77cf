// Stand-in for the ad SDK's AdError (no registry serves that SDK): why an ad failed to load.
package com.facebook.ads;

public class AdError {
}
