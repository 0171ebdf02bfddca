// Stand-in for the Vungle SDK: keeps the user's COPPA status; nothing is sent anywhere.
package com.vungle.warren;

public class Vungle {
    private static boolean userCoppaStatus = false;

    private Vungle() {
    }

    public static void updateUserCoppaStatus(boolean isUserCoppa) {
        userCoppaStatus = isUserCoppa;
    }
}
