/*
 * Supplies small numeric helpers: seeded random integers, linear interpolation, a cheap distance
 * estimate and angle normalisation. randomInt needs initRandom to run first.
 */
package elnono.wizi.label.view;

import java.util.Random;

// Clase para las > Utilidades Matematicas <
public final class MathUtil {
    private static Random random;
    private static double TWO_PI;

    public static void initRandom () {
        random = new Random (System.currentTimeMillis ());
    } //initRandom

    public static int randomInt (int minVal, int maxVal) {
        int result;
        // nextFloat lies in [0, 1), so floor gives 0..max-min and both bounds can occur; 20..400
        // yields 381 values.
        result = (int) Math.floor (random.nextFloat () * (maxVal - minVal + 1)) + minVal;

        return result;
    } // randomInt

    public static float lerpFloat(float lowBound, float highBound, float ratio) {
        return lowBound + ((highBound-lowBound) * ratio);
    } // lerpFloat

    public static double lerp (double lowBound, double highBound, float ratio) {
        return lowBound + ((highBound-lowBound) * ratio);
    } // lerp


    public static double approxDistance (double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;

        dx = Math.abs (dx);
        dy = Math.abs (dy);

        double dist = 0;
        if (dx > dy) {
            // Adds 0.3125 of the smaller axis to the larger; dx 3 and dy 4 give 4.9375 against a
            // true 5.
            dist = dx + (dy * 0.3125);
        } else {
            dist = dy + (dx * 0.3125);
        }

        return dist;
    } // approxDistance

    public static double toRadians (double lonGeographicDegrees) {
        return (lonGeographicDegrees * java.lang.Math.PI) / 180.0;
    } // toRadians

    public static double normalizeAngle (double angle) {
        // Positive angles land in (0, 2π], so exactly 2π stays. Zero and negative angles land in
        // [0, 2π).
        if (angle > 0) {
            while (angle > TWO_PI) {
                angle -= TWO_PI;
            }
        } else {
            while (angle < 0) {
                angle += TWO_PI;
            }
        }

        return angle;
    } // normalizeAngle

    static {
        TWO_PI = (2 * java.lang.Math.PI);
    } //static
} // MathUtil
