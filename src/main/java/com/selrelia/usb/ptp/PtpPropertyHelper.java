/*
 * Turns camera property values into display labels. Code tables written as strings are parsed into
 * maps once, when the class loads, and mapToString picks a table or an arithmetic format by the
 * PTP property code. Canon values go through the lookup tables and a signed-eighths formula; Nikon
 * values go through fraction, hundredths and thousandths formulas. virtualPropertyToString and
 * showProperty add the app's property names for display.
 */
package com.selrelia.usb.ptp;

import java.util.HashMap;
import java.util.Map;

/** Turns property codes and values into the labels that a camera shows. */
public class PtpPropertyHelper {

    /** Canon EOS shutter speed code -> label; a '"' stands for the decimal point of seconds. */
    public static final Map<Integer, String> eosShutterSpeedMap = new HashMap<>();
    /** Canon EOS aperture code -> f-number. */
    public static final Map<Integer, String> eosApertureValueMap = new HashMap<>();
    /** Canon EOS ISO code -> ISO speed. */
    public static final Map<Integer, String> eosIsoSpeedMap = new HashMap<>();

    private static final Map<Integer, String> eosShootingModeMap = new HashMap<>();
    private static final Map<Integer, String> exposureProgramMap = new HashMap<>();

    static {
        // Each table is pairs of a hex code and a label separated by single spaces, so no label
        // may contain a space.
        put(eosShutterSpeedMap, "0C Bulb 10 30\" 13 25\" 14 20\" 15 20\" 18 15\" 1B 13\" 1C 10\" 1D 10\" 20 8\" 23 6\""
                + " 24 6\" 25 5\" 28 4\" 2B 3\"2 2C 3\" 2D 2\"5 30 2\" 33 1\"6 34 1\"5 35 1\"3 38 1\" 3B 0\"8 3C 0\"7"
                + " 3D 0\"6 40 0\"5 43 0\"4 44 0\"3 45 0\"3 48 1/4 4B 1/5 4C 1/6 4D 1/6 50 1/8 53 1/10 54 1/10"
                + " 55 1/13 58 1/15 5B 1/20 5C 1/20 5D 1/25 60 1/30 63 1/40 64 1/45 65 1/50 68 1/60 6B 1/80"
                + " 6C 1/90 6D 1/100 70 1/125 73 1/160 74 1/180 75 1/200 78 1/250 7B 1/320 7C 1/350 7D 1/400"
                + " 80 1/500 83 1/640 84 1/750 85 1/800 88 1/1000 8B 1/1250 8C 1/1500 8D 1/1600 90 1/2000"
                + " 93 1/2500 94 1/3000 95 1/3200 98 1/4000 9B 1/5000 9C 1/6000 9D 1/6400 A0 1/8000");
        put(eosApertureValueMap, "08 1.0 0B 1.1 0C 1.2 0D 1.2 10 1.4 13 1.6 14 1.8 15 1.8 18 2.0 1B 2.2 1C 2.5"
                + " 1D 2.5 20 2.8 23 3.2 24 3.5 25 3.5 28 4.0 2B 4.5 2C 4.5 2D 5.0 30 5.6 33 6.3 34 6.7 35 7.1"
                + " 38 8.0 3B 9.0 3C 9.5 3D 10 40 11 43 13 44 13 45 14 48 16 4B 18 4C 19 4D 20 50 22 53 25"
                + " 54 27 55 29 58 32 5B 36 5C 38 5D 40 60 45 63 51 64 54 65 57 68 64 6B 72 6C 76 6D 80 70 91");
        put(eosIsoSpeedMap, "00 Auto 28 6 30 12 38 25 40 50 48 100 4B 125 4D 160 50 200 53 250 55 320 58 400"
                + " 5B 500 5D 640 60 800 63 1000 65 1250 68 1600 6B 2000 6D 2500 70 3200 73 4000 75 5000"
                + " 78 6400 7B 8000 7D 10000 80 12800 83 16000 85 20000 88 25600 90 51200 98 102400");
        put(eosShootingModeMap, "00 P 01 Tv 02 Av 03 M 04 Bulb 05 A-DEP 06 DEP 07 C 08 Lock 09 Auto");
        put(exposureProgramMap, "01 M 02 P 03 A 04 S 05 Creative 06 Action 07 Portrait");
    }

    /**
     * A later pair with the same code replaces the earlier one. For example, the pair 2B 3"2
     * stores 0x2B with the label 3"2.
     */
    private static void put(Map<Integer, String> map, String table) {
        String[] entries = table.split(" ");
        for (int i = 0; i < entries.length; i += 2) {
            map.put(Integer.parseInt(entries[i], 16), entries[i + 1]);
        }
    }

    private static String label(Map<Integer, String> map, int value) {
        String label = map.get(value);
        // Values missing from a table show as hex, so 153 gives "0x99".
        return label == null ? String.format("0x%X", value) : label;
    }

    /** The label of a value of a PTP property (Canon EOS or Nikon code). */
    public static String mapToString(int productId, int ptpPropertyCode, int value) {
        // Only the code and value decide the label, and both vendors' codes share one switch
        // because they do not overlap.
        switch (ptpPropertyCode) {
            case 0xD102: // EOS shutter speed
                return label(eosShutterSpeedMap, value);
            case 0xD101: // EOS aperture
                return label(eosApertureValueMap, value);
            case 0xD103: // EOS ISO
                return label(eosIsoSpeedMap, value);
            case 0xD105: // EOS shooting mode
                return label(eosShootingModeMap, value);
            case 0xD104: // EOS exposure compensation, signed eighths of a stop
                // Only the low byte counts, as a signed number of eighths: 0x0C gives +1.5 EV,
                // 0xF8 gives -8 / 8 = -1.0 EV, and 0x03 rounds 0.375 to +0.4 EV.
                return String.format("%+.1f EV", (byte) value / 8.0);
            case 0xD100: // Nikon exposure time, numerator << 16 | denominator
                if (value == 0xFFFFFFFF) {
                    return "Bulb";
                }
                // For example, 0x0001007D is 1/125; 0x000A0001 is 10 seconds, shown as 10";
                // 0x000D000A is 1.3 seconds, shown as 1"3.
                int numerator = value >>> 16, denominator = value & 0xFFFF;
                if (numerator == 1 && denominator > 1) {
                    return "1/" + denominator;
                }
                double seconds = numerator / (double) denominator;
                return seconds == (int) seconds ? (int) seconds + "\"" : String.valueOf(seconds).replace('.', '"');
            case 0x5007: // f-number x 100
                // For example, 560 gives 5.6.
                return String.valueOf(value / 100.0);
            case 0x500F: // ISO
                return String.valueOf(value);
            case 0x500E: // exposure program mode
                return label(exposureProgramMap, value);
            case 0x5010: // exposure bias, 1/1000 EV
                // The low 16 bits are read as a signed count of thousandths: 0xFCE0 is -800, which
                // gives -0.8 EV.
                return String.format("%+.1f EV", (short) value / 1000.0);
            default:
                return String.valueOf(value);
        }
    }

    /**
     * Unknown numbers give "Property " followed by the number, such as "Property 7".
     */
    public static String virtualPropertyToString(int property) {
        switch (property) {
            case Camera.SHUTTER_SPEED:
                return "ShutterSpeed";
            case Camera.APERTURE_VALUE:
                return "ApertureValue";
            case Camera.ISO_SPEED:
                return "IsoSpeed";
            case Camera.SHOOTING_MODE:
                return "ShootingMode";
            case Camera.EXPOSURE_COMPENSATION:
                return "ExposureCompensation";
            default:
                return "Property " + property;
        }
    }

    public static String showProperty(PtpCamera camera, int property, int value) {
        // Without a camera the value is shown in decimal, as in "IsoSpeed: 400"; with a camera it
        // gets that camera's label.
        return virtualPropertyToString(property) + ": "
                + (camera == null ? String.valueOf(value) : camera.propertyToString(property, value));
    }
}
