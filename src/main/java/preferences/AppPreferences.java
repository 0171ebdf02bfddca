/*
 * A lazily created singleton with no state; getInstance builds it on the first call without
 * locking.
 */
package preferences;

public class AppPreferences {
    private static AppPreferences instance;

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }
}
