// Stand-in for the ad SDK's Ad (no registry serves that SDK): an ad that a listener is told about.
package com.facebook.ads;

public interface Ad {
}
