/*
 * Grades a resting heart rate and two more integer readings, RMSSD and SDNN, into the Types bands
 * using fixed thresholds, then merges the separate grades into one. classifyRHR picks a table by
 * age and the boolean gender flag, classifyRMSSD builds its bands from the shared static mean and
 * std, and classifySDNN switches scales at age 49. clasify and classifyHRV turn each band into a
 * 0-5 rank with typeToNum, round the mean rank and map it back with numToType, while typeToString
 * gives the display label. All methods are static, and apart from mean and std the class holds no
 * state.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

import android.util.Log;

public class Classification {

    /**
     * Log tag used only by the debug line in clasify.
     */
    private static final String TAG = "CTB";

    /**
     * Center and spread of the bands classifyRMSSD builds; they are mutable statics, but within
     * this class only the static block assigns them.
     */
    private static int mean, std;

    static {
        // With these values the half step std >> 1 is 6, so classifyRMSSD's band edges fall at 19,
        // 32, 44, 57, 70 and 83.
        mean = 38;
        std = 13;
    }

    /**
     * Returns the band for a resting rate from one of six age tables, each with separate
     * thresholds for the two values of gender; checks run top to bottom, so a rate inside two
     * ranges takes the earlier, better band, e.g. 84 with gender false at age 40 gives
     * Below_Average.
     */
    public static Types classifyRHR(int restingHR, int age, boolean gender) {

        // Under 18: lower the rate by 0.11 per missing year and use the 18-25 table
        if (age < 18) {
            // The cast truncates toward zero, so a positive rate drops by 1 or 2: at age 10 and
            // rate 80, 80 - 0.88 = 79.12 becomes 79, and at age 17, 79.89 still becomes 79.
            restingHR = (int) (restingHR - 0.11 * (18 - age));
            // Clamping the age sends every minor through the 18-25 table below.
            age = 18;
        }

        // The age ranges do not overlap and, after the clamp, cover every age, so exactly one
        // table runs, and its ranges for either gender cover every integer rate.
        if (age >= 18 && age <= 25) {
            // Example: gender true with rate 63 fails the 55 and 56-61 checks and lands in Good
            // (62-65).
            if (gender && restingHR <= 55) return Types.Athlete;
            else if (gender == false && restingHR <= 60) return Types.Athlete;
            else if (gender && restingHR >= 56 && restingHR <= 61) return Types.Excellent;
            else if (gender == false && restingHR >= 61 && restingHR <= 65) return Types.Excellent;
            else if (gender && restingHR >= 62 && restingHR <= 65) return Types.Good;
            else if (gender == false && restingHR >= 66 && restingHR <= 69) return Types.Good;
            else if (gender && restingHR >= 66 && restingHR <= 69) return Types.Above_Average;
            else if (gender == false && restingHR >= 70 && restingHR <= 73) return Types.Above_Average;
            else if (gender && restingHR >= 70 && restingHR <= 73) return Types.Average;
            else if (gender == false && restingHR >= 74 && restingHR <= 78) return Types.Average;
            else if (gender && restingHR >= 74 && restingHR <= 81) return Types.Below_Average;
            else if (gender == false && restingHR >= 79 && restingHR <= 84)
                return Types.Below_Average;
            else if (gender && restingHR >= 82) return Types.Poor;
            else if (gender == false && restingHR >= 85) return Types.Poor;
        } else if (age >= 26 && age <= 35) {
            if (gender && restingHR <= 54) return Types.Athlete;
            else if (gender == false && restingHR <= 59) return Types.Athlete;
            else if (gender && restingHR >= 55 && restingHR <= 61) return Types.Excellent;
            else if (gender == false && restingHR >= 60 && restingHR <= 64) return Types.Excellent;
            else if (gender && restingHR >= 62 && restingHR <= 65) return Types.Good;
            else if (gender == false && restingHR >= 65 && restingHR <= 68) return Types.Good;
            else if (gender && restingHR >= 66 && restingHR <= 70) return Types.Above_Average;
            else if (gender == false && restingHR >= 69 && restingHR <= 72) return Types.Above_Average;
            else if (gender && restingHR >= 71 && restingHR <= 74) return Types.Average;
            else if (gender == false && restingHR >= 73 && restingHR <= 76) return Types.Average;
            else if (gender && restingHR >= 75 && restingHR <= 81) return Types.Below_Average;
            else if (gender == false && restingHR >= 77 && restingHR <= 82)
                return Types.Below_Average;
            else if (gender && restingHR >= 82) return Types.Poor;
            else if (gender == false && restingHR >= 83) return Types.Poor;
        }

        // A plain if rather than else-if gives the same result, because each earlier table returns
        // for any rate.
        if (age >= 36 && age <= 45) {
            if (gender && restingHR <= 56) return Types.Athlete;
            else if (gender == false && restingHR <= 59) return Types.Athlete;
            else if (gender && restingHR >= 57 && restingHR <= 62) return Types.Excellent;
            else if (gender == false && restingHR >= 60 && restingHR <= 64) return Types.Excellent;
            else if (gender && restingHR >= 63 && restingHR <= 66) return Types.Good;
            else if (gender == false && restingHR >= 65 && restingHR <= 69) return Types.Good;
            else if (gender && restingHR >= 67 && restingHR <= 70) return Types.Above_Average;
            else if (gender == false && restingHR >= 70 && restingHR <= 73) return Types.Above_Average;
            else if (gender && restingHR >= 71 && restingHR <= 75) return Types.Average;
            else if (gender == false && restingHR >= 74 && restingHR <= 78) return Types.Average;
            else if (gender && restingHR >= 76 && restingHR <= 82) return Types.Below_Average;
            else if (gender == false && restingHR >= 79 && restingHR <= 84)
                return Types.Below_Average;
            else if (gender && restingHR >= 83) return Types.Poor;
            else if (gender == false && restingHR >= 84) return Types.Poor;
        }

        if (age >= 46 && age <= 55) {
            if (gender && restingHR <= 57) return Types.Athlete;
            else if (gender == false && restingHR <= 60) return Types.Athlete;
            else if (gender && restingHR >= 58 && restingHR <= 63) return Types.Excellent;
            else if (gender == false && restingHR >= 61 && restingHR <= 65) return Types.Excellent;
            else if (gender && restingHR >= 64 && restingHR <= 67) return Types.Good;
            else if (gender == false && restingHR >= 66 && restingHR <= 69) return Types.Good;
            else if (gender && restingHR >= 68 && restingHR <= 71) return Types.Above_Average;
            else if (gender == false && restingHR >= 70 && restingHR <= 73) return Types.Above_Average;
            else if (gender && restingHR >= 72 && restingHR <= 76) return Types.Average;
            else if (gender == false && restingHR >= 74 && restingHR <= 77) return Types.Average;
            else if (gender && restingHR >= 77 && restingHR <= 83) return Types.Below_Average;
            else if (gender == false && restingHR >= 78 && restingHR <= 83)
                return Types.Below_Average;
            else if (gender && restingHR >= 84) return Types.Poor;
            else if (gender == false && restingHR >= 84) return Types.Poor;
        }

        if (age >= 56 && age <= 65) {
            if (gender && restingHR <= 56) return Types.Athlete;
            else if (gender == false && restingHR <= 59) return Types.Athlete;
            else if (gender && restingHR >= 57 && restingHR <= 61) return Types.Excellent;
            else if (gender == false && restingHR >= 60 && restingHR <= 64) return Types.Excellent;
            else if (gender && restingHR >= 62 && restingHR <= 67) return Types.Good;
            else if (gender == false && restingHR >= 65 && restingHR <= 68) return Types.Good;
            else if (gender && restingHR >= 68 && restingHR <= 71) return Types.Above_Average;
            else if (gender == false && restingHR >= 69 && restingHR <= 73) return Types.Above_Average;
            else if (gender && restingHR >= 72 && restingHR <= 75) return Types.Average;
            else if (gender == false && restingHR >= 74 && restingHR <= 77) return Types.Average;
            else if (gender && restingHR >= 76 && restingHR <= 81) return Types.Below_Average;
            else if (gender == false && restingHR >= 78 && restingHR <= 83)
                return Types.Below_Average;
            else if (gender && restingHR >= 82) return Types.Poor;
            else if (gender == false && restingHR >= 84) return Types.Poor;
        }

        // Open-ended: every age from 66 up shares this table.
        if (age >= 66) {
            if (gender && restingHR <= 55) return Types.Athlete;
            else if (gender == false && restingHR <= 59) return Types.Athlete;
            else if (gender && restingHR >= 56 && restingHR <= 61) return Types.Excellent;
            else if (gender == false && restingHR >= 60 && restingHR <= 64) return Types.Excellent;
            else if (gender && restingHR >= 62 && restingHR <= 65) return Types.Good;
            else if (gender == false && restingHR >= 65 && restingHR <= 68) return Types.Good;
            else if (gender && restingHR >= 66 && restingHR <= 69) return Types.Above_Average;
            else if (gender == false && restingHR >= 69 && restingHR <= 72) return Types.Above_Average;
            else if (gender && restingHR >= 70 && restingHR <= 73) return Types.Average;
            else if (gender == false && restingHR >= 73 && restingHR <= 76) return Types.Average;
            else if (gender && restingHR >= 74 && restingHR <= 79) return Types.Below_Average;
            else if (gender == false && restingHR >= 77 && restingHR <= 84)
                return Types.Below_Average;
            else if (gender && restingHR >= 80) return Types.Poor;
            else if (gender == false && restingHR >= 84) return Types.Poor;
        }

        return Types.Average;

    }

    /**
     * Bands are one std wide and offset by half a std from mean, so Average is [32, 44) and each
     * step up or down moves 13; e.g. 50 falls in [44, 57) and returns Above_Average, and any value
     * of 83 or more is Athlete.
     */
    public static Types classifyRMSSD(int RMSSD) {
        if (RMSSD >= mean + (3 * std) + (std >> 1)) return Types.Athlete;
        else if (RMSSD >= mean + (2 * std) + (std >> 1)
                && RMSSD < mean + (3 * std) + (std >> 1)) return Types.Excellent;
        else if (RMSSD >= mean + (std) + (std >> 1)
                && RMSSD < mean + (2 * std) + (std >> 1)) return Types.Good;
        else if (RMSSD >= mean + (std >> 1)
                && RMSSD < mean + std + (std >> 1)) return Types.Above_Average;
        else if (RMSSD >= mean - (std >> 1)
                && RMSSD < mean + (std >> 1)) return Types.Average;
        else if (RMSSD >= mean - ((std >> 1) + std)
                && RMSSD < mean - (std >> 1)) return Types.Below_Average;
        else if (RMSSD < mean - ((std >> 1) + std)) return Types.Poor;

        return Types.Average;
    }

    /**
     * Two fixed scales split at 49: up to 49 the lower edges are 20, 35, 50, 65 and 80, above it
     * 15, 20, 30, 40 and 50, and neither scale yields Above_Average; e.g. SDNN 45 gives Average at
     * age 30 but Excellent at age 60.
     */
    public static Types classifySDNN(int SDNN, int age) {
        if (age <= 49) {
            if (SDNN >= 80) {
                return Types.Athlete;
            } else if (SDNN >= 65 && SDNN < 80) {
                return Types.Excellent;
            } else if (SDNN >= 50 && SDNN < 65) {
                return Types.Good;
            } else if (SDNN >= 35 && SDNN < 50) {
                return Types.Average;
            } else if (SDNN >= 20 && SDNN < 35) {
                return Types.Below_Average;
            } else if (SDNN < 20) {
                return Types.Poor;
            }
        } else {
            if (SDNN >= 50) {
                return Types.Athlete;
            } else if (SDNN >= 40 && SDNN < 50) {
                return Types.Excellent;
            } else if (SDNN >= 30 && SDNN < 40) {
                return Types.Good;
            } else if (SDNN >= 20 && SDNN < 30) {
                return Types.Average;
            } else if (SDNN >= 15 && SDNN < 20) {
                return Types.Below_Average;
            } else if (SDNN < 15) {
                return Types.Poor;
            }

        }
        return Types.Average;
    }

    /**
     * Combines three grades by mean rank: Athlete (5), Good (3) and Poor (0) sum to 8, 8/3 is
     * about 2.67, which rounds to 3 and returns Good; the mean of ranks 0-5 stays within 0-5, so
     * numToType's fallback is not reached.
     */
    public static Types clasify(int restingHR, int age, int RMSSD, int SDNN, boolean gender) {
        Types s1 = classifyRHR(restingHR, age, gender);
        Types s2 = classifyRMSSD(RMSSD);
        Types s3 = classifySDNN(SDNN, age);
        // Logs the three separate grades before they are merged.
        Log.d(TAG, "clasify rhr:" + s1 + "  rmssd: " + s2 + " sdnnT: " + s3);
        // The float cast avoids integer division, and Math.round sends halves up, so a mean of 2.5
        // becomes 3.
        return numToType(Math.round(((float) (typeToNum(s1) + typeToNum(s2) + typeToNum(s3))) / 3f));

    }

    /**
     * Same merge over two grades; a half rank rounds up, so Athlete (5) with Excellent (4) gives
     * 4.5 and returns Athlete, while Excellent with Average gives 3 and returns Good.
     */
    public static Types classifyHRV(int age, int RMSSD, int SDNN, boolean gender) {
        Types s2 = classifyRMSSD(RMSSD);
        Types s3 = classifySDNN(SDNN, age);
        return numToType(Math.round(((float) (typeToNum(s2) + typeToNum(s3))) / 2f));
    }

    /**
     * Display label for a band; Good and Above_Average share "Good" and Average shows as "Normal",
     * so two different bands can print the same text. A null argument throws NullPointerException
     * at the switch.
     */
    public static String typeToString(Types v) {
        String s = "";
        switch (v) {
            case Athlete:
                s = "Athlete";
                break;
            case Excellent:
                s = "Excellent";
                break;
            case Good:
            case Above_Average:
                s = "Good";
                break;
            case Average:
                s = "Normal";
                break;
            case Below_Average:
                s = "Room for Improvement";
                break;
            case Poor:
                s = "Poor";
                break;
        }

        return s;
    }

    /**
     * Rank used for averaging, from 0 for Poor to 5 for Athlete; Above_Average shares rank 3 with
     * Good, so the seven constants fold into six ranks, and the -1 start is overwritten by every
     * case.
     */
    public static int typeToNum(Types v) {
        int s = -1;
        switch (v) {
            case Athlete:
                s = 5;
                break;
            case Excellent:
                s = 4;
                break;
            case Good:
            case Above_Average:
                s = 3;
                break;
            case Average:
                s = 2;
                break;
            case Below_Average:
                s = 1;
                break;
            case Poor:
                s = 0;
                break;
        }

        return s;
    }

    public static Types numToType(int num) {
        // The inverse of typeToNum (0 to 5); any other number falls back to Poor.
        Types v = Types.Poor;
        switch (num) {
            case 5:
                v = Types.Athlete;
                break;
            case 4:
                v = Types.Excellent;
                break;
            case 3:
                // Rank 3 maps back to Good only, so a round trip through typeToNum turns
                // Above_Average into Good, and the merge methods never return Above_Average.
                v = Types.Good;
                break;
            case 2:
                v = Types.Average;
                break;
            case 1:
                v = Types.Below_Average;
                break;
            case 0:
                v = Types.Poor;
                break;
        }

        return v;
    }

    /**
     * Declared from worst to best.
     */
    public enum Types {Poor, Below_Average, Average, Above_Average, Good, Excellent, Athlete}

}
