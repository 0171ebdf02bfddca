// Stand-in for the Play in-app update library (obfuscated name as SplashActivity uses it): update info
// with its availability (1 = no update, 2 = update available).
package y2;

public class a_2 {
    private final int availability;

    a_2(int availability) {
        this.availability = availability;
    }

    public int c() {
        return availability;
    }

    public boolean a(int updateType) {
        return availability == 2;
    }
}
