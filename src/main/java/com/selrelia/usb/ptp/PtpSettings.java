/*
 * Converts between camera-specific setting codes and numeric values for shutter speed, aperture
 * and ISO, encodes exposure compensation and image quality, and sends the chosen codes to a
 * Camera. A static initializer builds default code-to-number tables from the string tables in
 * PtpPropertyHelper. fillPropertyMap then narrows the public per-connection maps to the codes a
 * camera reports, and clearNumericPropertyMaps empties them. The setters search the per-connection
 * map with findBestValueLogarithmic when it has entries; otherwise they use a default table or a
 * direct conversion. All maps are shared static state, so the last fillPropertyMap call for a
 * property decides what later setters for that property see.
 */
package com.selrelia.usb.ptp;

import android.util.Log;

import com.selrelia.usb.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and keeps no per-instance state.
 */
public class PtpSettings {
    public static final String TAG = PtpSettings.class.getSimpleName();

    /** Maps Canon shutter speed code to numeric shutter speed in [s]. */
    private static final Map<Integer, Double> eosNumericShutterSpeedMap = new HashMap<Integer, Double>();
    /** Maps Canon aperture code to numeric aperture value. */
    private static final Map<Integer, Double> eosNumericApertureValueMap = new HashMap<Integer, Double>();
    /** Maps Canon iso code to numeric iso speed. */
    private static final Map<Integer, Double> eosNumericIsoSpeedMap = new HashMap<Integer, Double>();


    /** Maps Nikon shutter speed code (numerator << 16 + denominator) to numeric shutter speed in [s]. */
    private static final Map<Integer, Double> nikonNumericShutterSpeedMap = new HashMap<Integer, Double>();


    /** Maps shutter speed code of the connected camera to numeric shutter speed in [s]. */
    public static final Map<Integer, Double> numericShutterSpeedMap = new HashMap<Integer, Double>();
    /** Maps aperture code of the connected camera to numeric aperture value. */
    public static final Map<Integer, Double> numericApertureValueMap = new HashMap<Integer, Double>();
    /** Maps iso code of the connected camera to numeric iso speed. */
    public static final Map<Integer, Double> numericIsoSpeedMap = new HashMap<Integer, Double>();


    static {
        // This block must stay below the map declarations: static initializers run in textual
        // order, so placed earlier the maps would still be null here.
        putEosNumericValues();
        putNikonNumericValues();
    }

    /**
     * Values written to PTP property 0x5004 by setNikonImageQuality.
     */
    public static final int NK_Compression_BASIC = 0;
    public static final int NK_Compression_NORM = 1;
    public static final int NK_Compression_FINE = 2;
    public static final int NK_Compression_RAW = 3;
    public static final int NK_Compression_RAW_B = 4;
    public static final int NK_Compression_RAW_BASIC = 5;

    /**
     * Size codes passed as the first argument of EosCamera.setQuality; the S1 to S3 codes do not
     * follow on from L, M and S.
     */
    public static final int EOS_IMG_SIZE_L = 0x00;
    public static final int EOS_IMG_SIZE_M = 0x01;
    public static final int EOS_IMG_SIZE_S = 0x02;
    public static final int EOS_IMG_SIZE_S1 = 0x0E; //S1
    public static final int EOS_IMG_SIZE_S2 = 0x0F; //S2
    public static final int EOS_IMG_SIZE_S3 = 0x10; //S3

    /**
     * Fills the three Canon default tables by parsing each display string of the matching
     * PtpPropertyHelper table. A string that does not parse is skipped, so its code is absent from
     * the numeric table and findBestValueLogarithmic can never choose it.
     */
    private static void putEosNumericValues() {
        // ApertureMap
        for (Map.Entry<Integer, String> mapEntry : PtpPropertyHelper.eosApertureValueMap.entrySet()) {
           try {
              eosNumericApertureValueMap.put(mapEntry.getKey(), Double.parseDouble(mapEntry.getValue()));
           } catch (Exception e){
               // Aperture parse failures print a stack trace whatever AppConfig.LOG says, unlike
               // the other two loops, which log only when it is set.
               e.printStackTrace();
           }
        }

        // ISOSpeedMap
        for (Map.Entry<Integer, String> mapEntry : PtpPropertyHelper.eosIsoSpeedMap.entrySet()) {
            try {
                eosNumericIsoSpeedMap.put(mapEntry.getKey(), Double.parseDouble(mapEntry.getValue()));
            } catch (Exception e) {
                if (AppConfig.LOG)
                    Log.i(TAG, "No numeric value for: " + mapEntry.getValue());
            }
        }

        // Shutter Speed Map
        for (Map.Entry<Integer, String> mapEntry : PtpPropertyHelper.eosShutterSpeedMap.entrySet()) {
            try {
                Integer key = mapEntry.getKey();
                double numerator = 0;
                double denominator = 0;
                String valueString = mapEntry.getValue();
                // A double quote marks seconds with a fraction, so 1"3 becomes 1.3 and is stored
                // as 1.3 / 1 = 1.3 s.
                valueString = valueString.replace("\"", ".");
                int divLoc = valueString.indexOf("/");
                // divLoc > 0 sends a string that starts with '/' whole to parseDouble, which
                // throws, so that entry is skipped.
                if (divLoc > 0) {
                    // The numerator goes through Integer.parseInt, so only whole numerators parse
                    // in fraction form; "1/250" yields 1 / 250 = 0.004 s.
                    numerator = Integer.parseInt(valueString.substring(0, divLoc));
                    denominator = Double.parseDouble(valueString.substring(divLoc + 1));
                } else {
                    numerator = Double.parseDouble(valueString);
                    denominator = 1.0;
                }
                // Zero or negative results are logged and not stored, so the table holds only
                // positive durations, which the ratio in findBestValueLogarithmic needs.
                if ((denominator > 0.0) && (numerator > 0.0)) {
                    eosNumericShutterSpeedMap.put(key, numerator / denominator);
                } else
                    Log.d(TAG, "EParsing result = 0: " + valueString);
            } catch (Exception e) {
                if (AppConfig.LOG)
                    Log.i(TAG, "No numeric value for: " + mapEntry.getValue());
            }
        }
    }

    /**
     * Builds the Nikon default table from the same Canon shutter-speed strings, parsed the same
     * way, but keys each speed by a packed numerator/denominator code instead of the Canon code.
     * Two strings that reduce to the same scaled pair share one key, and one entry overwrites the
     * other.
     */
    private static void putNikonNumericValues() {

        for (Map.Entry<Integer, String> mapEntry : PtpPropertyHelper.eosShutterSpeedMap.entrySet()) {
            try {
                double numerator = 0;
                double denominator = 0;
                String valueString = mapEntry.getValue();
                valueString = valueString.replace("\"", ".");
                int divLoc = valueString.indexOf("/");
                if (divLoc > 0) {
                    numerator = Integer.parseInt(valueString.substring(0, divLoc));
                    denominator = Double.parseDouble(valueString.substring(divLoc + 1));
                } else {
                    numerator = Double.parseDouble(valueString);
                    denominator = 1.0;
                }
                if ((denominator > 0.0) && (numerator > 0.0)) {
                    // Key packs the numerator into the high 16 bits and the denominator into the
                    // low 16 bits, e.g. "1/250" gives 1*65536+250 = 65786; fractional seconds are
                    // keyed in tenths, e.g. 1"3 gives 13/10. The long is cast to int, so a
                    // numerator of 32768 or more lands in the sign bit.
                    int scale = numerator == Math.rint(numerator) ? 1 : 10;
                    // For 1"3, round(1.3*10) = 13 and round(1.0*10) = 10, so the key is
                    // 13*65536+10 = 851978; fillPropertyMap decodes it back to 13/10 = 1.3.
                    long keyCode = Math.round(numerator * scale) * 65536L + Math.round(denominator * scale);
                    nikonNumericShutterSpeedMap.put((int) keyCode, numerator / denominator);
                } else
                    Log.d(TAG, "EParsing result = 0: " + valueString);
            } catch (Exception e) {
                if (AppConfig.LOG)
                    Log.i(TAG, "No numeric value for: " + mapEntry.getValue());
            }
        }

    }

    /**
     * Replaces one public numeric map with entries for the codes in valuesArray. For a Canon
     * camera each code is looked up in the default table and dropped if it has none; for any other
     * camera the number is computed from the code itself. Other property codes only log.
     */
    public static void fillPropertyMap(Camera camera, int propertyCode, int[] valuesArray) {
        long tStart;
        switch (propertyCode) {
            case Camera.SHUTTER_SPEED:
                if (AppConfig.LOG)
                    Log.i(TAG, "fillPropertyMap: numericShutterSpeedMap");
                // Clearing first stops codes from an earlier call surviving; an empty valuesArray
                // leaves the map empty, so the setters fall back to their defaults.
                numericShutterSpeedMap.clear();
                tStart = System.currentTimeMillis();
                for (int val : valuesArray) {
                    if (camera instanceof EosCamera) {
                        if (eosNumericShutterSpeedMap.get(val) != null) {
                            numericShutterSpeedMap.put(val, eosNumericShutterSpeedMap.get(val));
                        }
                    } else {
                        // Reverses the packing in putNikonNumericValues: 65786 gives numer 1 and
                        // denom 250, so 0.004 s.
                        int numer = ((val >> 16) & 0xFFFF);
                        int denom = (val & 0xFFFF);
                        // Codes -1 and -2 are left out of the map.
                        if(val != -1){
                        if(val != -2){
                        numericShutterSpeedMap.put(val, (double) numer / denom);
                        }}
                    }
                }
                if (AppConfig.LOG)
                    Log.i(TAG, "filled PropertyMap : " + PtpPropertyHelper.virtualPropertyToString(propertyCode) + ", entries: " + numericShutterSpeedMap.size() + " in [ms] " + (System.currentTimeMillis() - tStart));
                break;
            case Camera.APERTURE_VALUE:
                if (AppConfig.LOG)
                    Log.i(TAG, "fillPropertyMap: numericApertureValueMap");
                numericApertureValueMap.clear();
                for (int val : valuesArray) {
                    if (camera instanceof EosCamera) {
                        if (eosNumericApertureValueMap.get(val) != null) {
                            numericApertureValueMap.put(val, eosNumericApertureValueMap.get(val));
                        }
                    } else {
                        // Non-Canon aperture codes are the f-number times 100, e.g. 560 gives 5.6,
                        // matching the fallback in setAperture.
                        numericApertureValueMap.put(val, val / 100.0);
                    }
                }
                if (AppConfig.LOG)
                    Log.i(TAG, "filled PropertyMap : " + PtpPropertyHelper.virtualPropertyToString(propertyCode) + ", entries: " + numericApertureValueMap.size());
                break;
            case Camera.ISO_SPEED:
                if (AppConfig.LOG)
                    Log.i(TAG, "fillPropertyMap: numericIsoSpeedMap");
                numericIsoSpeedMap.clear();
                for (int val : valuesArray) {
                    if (camera instanceof EosCamera) {
                        if (eosNumericIsoSpeedMap.get(val) != null) {
                            numericIsoSpeedMap.put(val, eosNumericIsoSpeedMap.get(val));
                        }
                    } else {
                        // Non-Canon ISO codes are the ISO number itself, e.g. 400 gives 400.0.
                        numericIsoSpeedMap.put(val, (double) val);
                    }
                }
                if (AppConfig.LOG)
                    Log.i(TAG, "filled PropertyMap : " + PtpPropertyHelper.virtualPropertyToString(propertyCode) + ", entries: " + numericIsoSpeedMap.size());
                break;
            default:
                if (AppConfig.LOG)
                    Log.i(TAG, "fillPropertyMap : " + PtpPropertyHelper.virtualPropertyToString(propertyCode) + " map not present!");
        }
    }

    /**
     * After this the setters use the default tables or direct conversions until fillPropertyMap
     * runs again.
     */
    public static void clearNumericPropertyMaps() {
        PtpSettings.numericShutterSpeedMap.clear();
        PtpSettings.numericApertureValueMap.clear();
        PtpSettings.numericIsoSpeedMap.clear();
    }

    /**
     * Returns the key whose value is closest to value on a logarithmic scale. An exact match is
     * returned first; otherwise each entry is scored by the ratio larger/smaller, which is 1 for
     * equal values and grows by the same amount above and below. For a target of 0.01 s, 1/60
     * scores 1.67 and 1/125 scores 1.25, so 1/125 is chosen.
     */
    public static int findBestValueLogarithmic(Map<Integer, Double> valueMap, double value) {
        int bestValue = 0;
        double minDiff = 1000.0;
        // containsValue and equals compare through Double.equals, so only a stored value identical
        // to the target takes this path.
        if (valueMap.containsValue(value)) {
            for (Map.Entry<Integer, Double> entry : valueMap.entrySet()) {
                if (entry == null) {
                    Log.d(TAG, "entry == null!");
                }
                if (entry.getValue() == null) {
                    Log.d(TAG, "entry.getValue() == null! for key: " + entry.getKey());
                }
                if (entry.getValue().equals(value)) {
                    return entry.getKey();
                }
            }
        }

        // Only a strictly smaller ratio replaces the best, so on a tie the entry met first in
        // HashMap order wins. Starting at 1000 means an empty map, a map where every ratio is 1000
        // or more, or a target of 0, whose ratios are infinite or NaN, returns 0.
        for (Map.Entry<Integer, Double> entry : valueMap.entrySet()) {
            double val = entry.getValue();
            int id = entry.getKey();
            double diff = Math.max(val, value) / Math.min(val, value);
            if (diff < minDiff) {
                minDiff = diff;
                bestValue = id;
            }
        }
        return bestValue;
    }

    /**
     * Chooses a shutter-speed code for sSeconds, writes it to the camera and returns it. For a
     * camera that is neither EosCamera nor NikonCamera, -1 is still passed to setProperty and
     * returned; for a null camera nothing is sent and -1 is returned.
     */
    public static int setShutterSpeed(Camera camera, double sSeconds) {
        long tms = System.currentTimeMillis();
        int valueToSet = -1;
        if (camera != null) {
            if (camera instanceof EosCamera) {
                if (numericShutterSpeedMap.isEmpty()) {
                    valueToSet = findBestValueLogarithmic(eosNumericShutterSpeedMap, sSeconds);
                } else {
                    valueToSet = findBestValueLogarithmic(numericShutterSpeedMap, sSeconds);
                }
            } else if (camera instanceof NikonCamera) {
                if (numericShutterSpeedMap.isEmpty()) {
                    valueToSet = findBestValueLogarithmic(nikonNumericShutterSpeedMap, sSeconds);  // get appropriate default values
                } else {
                    valueToSet = findBestValueLogarithmic(numericShutterSpeedMap, sSeconds);  // get appropriate values
                }
            }
            camera.setProperty(Camera.SHUTTER_SPEED, valueToSet);
            if (AppConfig.LOG)
                Log.i(TAG, String.format("setShutterSpeed %.3f s, value: %1d, 0x%02X", sSeconds, valueToSet, valueToSet));
            return valueToSet;
        } else {
            if (AppConfig.LOG)
                Log.i(TAG, "PtpSettings.setShutterSpeed: Camera == null!");
        }
        return -1;
    }

    /**
     * Follows setShutterSpeed. With an empty map, a Nikon code is computed directly as the
     * f-number times 100, e.g. 5.6 gives 560, without checking that the camera offers it.
     */
    public static int setAperture(Camera camera, double value) {
        int valueToSet = -1;
        if (camera != null) {
            if (camera instanceof EosCamera) {
                if (numericApertureValueMap.isEmpty()) {
                    valueToSet = findBestValueLogarithmic(eosNumericApertureValueMap, value);
                } else {
                    valueToSet = findBestValueLogarithmic(numericApertureValueMap, value);
                }
            } else if (camera instanceof NikonCamera) {
                if (numericApertureValueMap.isEmpty()) {
                    valueToSet = (int) Math.round(value * 100.0);
                } else {
                    valueToSet = findBestValueLogarithmic(numericApertureValueMap, value);
                }
            }
            camera.setProperty(Camera.APERTURE_VALUE, valueToSet);
            if (AppConfig.LOG)
                Log.i(TAG, String.format("setAperture %.1f, value: %1d, 0x%02X", value, valueToSet, valueToSet));
            return valueToSet;
        } else {
            if (AppConfig.LOG)
                Log.i(TAG, "PtpSettings.setAperture: Camera == null!");
        }
        return -1;
    }

    /**
     * Canon targets of 1 or less send code 0 without a lookup; a Nikon target with an empty map is
     * truncated to an int, so 400.7 sends 400.
     */
    public static int setISO(Camera camera, double value) {
        int valueToSet = -1;
        if (camera != null) {
            if (camera instanceof EosCamera) {
                if (value > 1) {
                    if (numericIsoSpeedMap.isEmpty()) {
                        valueToSet = findBestValueLogarithmic(eosNumericIsoSpeedMap, value);
                    } else {
                        valueToSet = findBestValueLogarithmic(numericIsoSpeedMap, value);
                    }
                } else { // ISO <= 1 -> code 0
                    valueToSet = 0;
                }
            } else if (camera instanceof NikonCamera) {
                if (numericIsoSpeedMap.isEmpty()) {
                    valueToSet = (int) value;
                } else {
                    valueToSet = findBestValueLogarithmic(numericIsoSpeedMap, value);
                }
            }
            camera.setProperty(Camera.ISO_SPEED, valueToSet);
            if (AppConfig.LOG)
                Log.i(TAG, String.format("setISO %.1f, value: %1d, 0x%02X", value, valueToSet, valueToSet));
            return valueToSet;
        } else {
            if (AppConfig.LOG)
                Log.i(TAG, "PtpSettings.setISO: Camera == null!");
        }
        return -1;
    }

    /**
     * Clamps the target to -5..+5 EV, then encodes it per camera and writes it as
     * EXPOSURE_COMPENSATION, with no table lookup.
     */
    public static int setExposure(Camera camera, double value) {
        int valueToSet = -1;
        if (value < -5){
            value = -5;
        }
        if (value > 5){
            value = 5;
        }
        if (camera != null) {
            if (camera instanceof EosCamera) {
                // Canon uses eighths of a stop in one two's-complement byte: +0.5 EV gives 4, -1
                // EV gives -8, which the mask turns into 0xF8 = 248.
                int e = (int)Math.round(value * 8.0);
                e = e & 0xff;
                valueToSet = e;
            } else if (camera instanceof NikonCamera) {
                // thirds of a stop, in 1/1000 EV
                int e = (int)Math.round(Math.round(value * 3.0) * 333.3333);
                // Rounding to whole thirds comes first: +1 EV gives 3*333.3333 = 999.9999, rounded
                // to 1000, and -2/3 EV gives -667, which the 16-bit mask turns into 64869.
                e = e & 0xffff;
                valueToSet = e;
            }
            camera.setProperty(Camera.EXPOSURE_COMPENSATION, valueToSet);
            if (AppConfig.LOG)
                Log.i(TAG, String.format("setISO %.1f, value: %1d, 0x%02X", value, valueToSet, valueToSet));
            return valueToSet;
        } else {
            if (AppConfig.LOG)
                Log.i(TAG, "PtpSettings.setExposure: Camera == null!");
        }
        return -1;
    }

    /**
     * Dispatches by camera type; a null camera or any other type leaves the quality unchanged.
     */
    public static void setQuality(Camera camera, String typeRequested){
        if (camera != null) {
            if (camera instanceof EosCamera) {
                PtpSettings.setCanonImageQuality((EosCamera) camera, typeRequested);
            }else if (camera instanceof NikonCamera) {
                PtpSettings.setNikonImageQuality(camera, typeRequested);
            }
        }
    }



    /**
     * Parses a quality text into size, format, fine flag and compression for EosCamera.setQuality.
     * A leading R selects RAW and CR selects format 3. Text after a '+' describes the accompanying
     * JPEG, so "RAW+LF" gives RAW, compression 2, size L and fine.
     */
    public static void setCanonImageQuality(EosCamera camera, String typeRequested) {
        int pFormat = EosCamera.FORMAT_JPEG;
        int pCompression = 0x1;
        int pSize = EOS_IMG_SIZE_S;
        String code = typeRequested.toUpperCase().trim();

        // Debug form "D size m r": the parts after D are parsed as ints and sent to the four-int
        // setQuality overload. A missing part throws ArrayIndexOutOfBoundsException and a
        // non-number throws NumberFormatException.
        if (code.startsWith("D")) {
            String parts[] = code.split(" ");
            pSize = Integer.parseInt(parts[1]);
            int m = Integer.parseInt(parts[2]);
            int r = Integer.parseInt(parts[3]);
            // An m above 4 is raised by 8, so 5 is sent as 13, while 4 stays 4.
            if (m > 4) {
                m = m + 8;
            }
            camera.setQuality(pSize, m, r, pFormat);
            Log.d(TAG, "* setEOSImgQualDebug s:" + pSize + " r:" + m + " f:" + r);
            return;
        }
        if (code.startsWith("R")) {
            pFormat = EosCamera.FORMAT_RAW;
        }else{
            pFormat = EosCamera.FORMAT_JPEG;
        }
        if (code.startsWith("CR")) {
            pFormat = 3;
        }
        // The format was set from the whole text above; this cut then keeps only the part after
        // the '+' for the fine and size checks.
        if (code.contains("+")) {
            pCompression = 2;
            int pos = code.indexOf("+");
            code = code.substring(pos + 1);
        } else {
            pCompression = 1;
        }

        boolean pFine = false;
        // F anywhere in the remaining text sets fine, so "LF" and "SF" are both fine.
        if (code.contains("F")) {
            pFine = true;
        } else {
            pFine = false;
        }
        // Size defaults to L, and the S check below can override the M/L choice.
        if (code.startsWith("M")) {
            pSize = EOS_IMG_SIZE_M;
        } else {
            pSize = EOS_IMG_SIZE_L;
        }
        // S1, S2 and S3 prefixes replace plain S with the codes 0x0E, 0x0F and 0x10.
        if (code.startsWith("S")) {
            pSize = EOS_IMG_SIZE_S;
            if(code.startsWith("S1")){
                pSize = EOS_IMG_SIZE_S1;
            }else if(code.startsWith("S1") || (code.startsWith("S2"))){
                pSize = EOS_IMG_SIZE_S2;
            }else if(code.startsWith("S3")){
                pSize = EOS_IMG_SIZE_S3;
            }
        }

        Log.d(TAG, "* setImageQuality, Quality: " + code + ", Raw: " + pFormat + ", Size: " + pSize + ", fine: " + pFine);
        camera.setQuality(pSize, pFormat, pFine, pCompression);
    }


    /**
     * Maps a quality text to an NK_Compression value and writes it to property 0x5004 when the
     * text starts with R, L, M or S; other texts send nothing. FINE or NORM anywhere, or F or N as
     * the second letter, set the compression, and NORM is checked last, so it wins. Always returns
     * -1.
     */
    public static int setNikonImageQuality(Camera camera, String typeRequested) {
        typeRequested = typeRequested.toUpperCase();
        int pFormat = NK_Compression_BASIC;
        // The second letter is checked so that short codes like "LF" or "MN" pick their
        // compression; the quality button sends no empty text.
        if(typeRequested.contains("FINE") || typeRequested.substring(1).startsWith("F")){
            pFormat = NK_Compression_FINE;
        }
        if(typeRequested.contains("NORM") || typeRequested.substring(1).startsWith("N")){
            pFormat = NK_Compression_NORM;
        }
        // A leading R replaces the compression with RAW_B, or RAW_BASIC when the text has a '+',
        // and no later branch matches such a text.
        if(typeRequested.startsWith("R")){
            if(typeRequested.contains("+")){
                pFormat = NK_Compression_RAW_BASIC;
            }else{
                pFormat = NK_Compression_RAW_B;
            }
            camera.setPtpProperty(0x5004, pFormat); // CompressionSetting
        }
        if (typeRequested.startsWith("L")) {
            PtpSettings.setNikonImageSize("L");
            // Length 1 means a bare "L" with no compression letter, which sends FINE instead of
            // BASIC.
            if(typeRequested.length() == 1){
                pFormat = NK_Compression_FINE;
            }
            camera.setPtpProperty(0x5004, pFormat);
        }
        if (typeRequested.startsWith("M")) {
            PtpSettings.setNikonImageSize("M");
            // A bare "M" sends NORM.
            if(typeRequested.length() == 1){
                pFormat = NK_Compression_NORM;
            }
            camera.setPtpProperty(0x5004, pFormat);
        }
        if (typeRequested.startsWith("S")) {
            // S has no bare-letter default, so "S" alone sends BASIC.
            PtpSettings.setNikonImageSize("S");
            camera.setPtpProperty(0x5004, pFormat);
        }

        return -1;
    }

    /**
     * Returns -1 for every input.
     */
    public static int setNikonImageSize(String typeRequested) {


        return -1;
    }


}
