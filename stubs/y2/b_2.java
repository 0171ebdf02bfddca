// Stand-in for the Play in-app update library (obfuscated name as SplashActivity uses it): the update
// manager; there is no store here, so it always reports that no update is available.
package y2;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class b_2 {
    private b3.b_2 listener;

    b_2() {
    }

    public Task<a_2> c() {
        return Tasks.forResult(new a_2(1));
    }

    public void a(a_2 info, int updateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // No update is ever available here, so no update flow is started.
    }

    public void d(b3.b_2 listener) {
        this.listener = listener;
    }

    public void b() {
        listener = null;
    }
}
