/*
 * Helpers for choosing a config file: a stored flag for the picker choice, and an explicit intent
 * for FileSelect.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;

import com.zalvedor.activities.FileSelect;

public class ProfileHelper {

    public enum ConfigSource {
        OVPN_CONFIG
    }

    /**
     * This reads the same "MyPrefsVPN" file the application opens, and gives false when the key
     * was never written.
     */
    public static boolean prefersOldFileChooser(Context context) {
        return context.getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE).getBoolean("useInternalFileSelector", false);
    }

    /**
     * An intent for FileSelect, or null when nothing handles it.
     */
    public static Intent getFilePicker(Context context, ConfigSource source) {
        Intent intent = new Intent(context, FileSelect.class);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }
}
