// Stand-in for android.util.FloatMath, which left Android at API 23: only the sqrt that
// XordActivity calls, done in float through java.lang.Math.
package android.util;

public final class FloatMath {
    private FloatMath() {
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
