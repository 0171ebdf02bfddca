// Stand-in for the Facebook Audience Network SDK: keeps the data processing options it is given.
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }
}
