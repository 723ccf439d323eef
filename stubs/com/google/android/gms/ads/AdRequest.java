// Stand-in for Google Play services' ad request (com.google.android.gms.ads): it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
