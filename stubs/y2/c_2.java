// Stand-in for the Play in-app update library (obfuscated name as SplashActivity uses it): creates the update manager.
package y2;

import android.content.Context;

public class c_2 {
    private c_2() {
    }

    public static b_2 a(Context context) {
        return new b_2();
    }
}
