// Stand-in for the Play in-app update library (obfuscated name as SplashActivity uses it): told when the install state changes.
package b3;

import com.google.android.play.core.install.InstallState;

public interface b_2 {
    void a(InstallState state);
}
