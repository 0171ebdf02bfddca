// Stand-in for the Facebook Audience Network SDK: banner size constants.
package com.facebook.ads;

public class AdSize {
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    /** In dp; the width is the one the banner is given. */
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
