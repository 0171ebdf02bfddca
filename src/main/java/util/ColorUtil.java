package util;

import android.content.Context;

public class ColorUtil {

    public static int getColor(Context context, int colorRes) {
        return context.getResources().getColor(colorRes, context.getTheme());
    }
}
