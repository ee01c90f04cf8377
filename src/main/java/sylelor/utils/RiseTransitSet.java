package sylelor.utils;

import java.util.function.Function;

public class RiseTransitSet {
 
    /**
     * Earth's rotation rate relative to the stars in radians per solar day, about 1.0027 turns. It
     * turns a sidereal angle into a fraction of a day.
     */
    private static final double OMEGA_SID = 6.300388098979895;   // rad/day
    private static final double PI2 = 2 * Math.PI;
 
    private static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }
 
    // UT 0-hour JD (Meeus)
    private static double jd0UT(double jd) {
        // Julian days start at noon, so this rounds down to the previous 0h UT. For example,
        // 2451545.3 gives 2451544.5.
        return Math.floor(jd - 0.5) + 0.5;
    }
 
    // GMST (rad) of the given JD, constrained to [0, 2π)
    private static double gmstAt(double jd) {
        // GMST at 0h plus the elapsed part of the day scaled by the sidereal rate, wrapped into
        // one turn.
        double jd0 = jd0UT(jd);
        return wrap2pi(gmst0(jd0) + (jd - jd0) * OMEGA_SID);
    }
 
    /**
     * Event times as JD (day fraction corresponds to local time)
     * @param alpha0 RA target (rad)
     * @param delta0 Dec target (rad)
     * @param phi Location's latitude (rad)
     * @param lambda Location's longitude (rad)
     * @param date JD (day fraction designates local time)
     * @param timezone Timezone delta relative to UTC (hour)
     * @param h0 Altitude corresponding to "rise" as horizon altitude (rad)
     * @return double[3] Rise/Transit/Set Julian Date
     */
    public static double[] riseTransitSet(
        double alpha0, double delta0,
        double phi, double lambda, double date,
        double timezone, double h0) 
	{
        // Timezone is converted from hours to days. t0 is the JD of local midnight: with tz 1/24,
        // the date is shifted to local time, floored to 0h, then shifted back.
        double tz = timezone / 24;
        double t0 = Math.floor(date + tz - 0.5) + 0.5 - tz;
 
        // Greenwich sidereal time at the start of the local day
        double g0 = gmstAt(t0);
 
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double sinD0 = Math.sin(delta0);
        double cosD0 = Math.cos(delta0);
        // Cosine of the hour angle at which altitude equals h0. The 1e-16 avoids dividing by zero
        // at the poles or at a declination of ±90°. Clamping keeps acos defined.
        double arg = clamp((Math.sin(h0) - sinPhi * sinD0) / (cosPhi * cosD0 + 1.e-16), -1.0, 1.0);
 
        Double h = null;
        // At or near ±1 the object never crosses h0, because it is always above or always below
        // it. h stays null and rise and set come out as NaN.
        if (!(arg > + 0.99999999999999 || arg < -0.99999999999999))
            h = Math.acos(arg);
 
        double alpha = wrap2pi(alpha0);  // (rad)
        Double hr = null;
        Double hs = null;
        if (h != null) {
            // hr and hs are the right ascensions that are on the meridian at rise and at set.
            hr = wrap2pi(alpha0 - h);
            hs = wrap2pi(alpha0 + h);
        }
 
 
        // Maps a sidereal angle to the fraction of the local day, 0 to 1, when local sidereal time
        // (g0 plus longitude east) reaches it.
        Function<Double, Double> f = (x) -> {
            double dTime = wrap2pi(x - (g0 + lambda));  // sidereal
            return (((dTime / OMEGA_SID) % 1) + 1) % 1; //  day 0-1
        };
 
        // Output order is rise, transit, set: rise from alpha - h, transit from alpha and set from
        // alpha + h.
        double transit = f.apply(alpha) + t0;
        double rise = Double.NaN;
        double set = Double.NaN;
        if (h != null) {
            rise = f.apply(hr) + t0;
            set = t0 + f.apply(hs);
        }
        return new double[] {rise, transit, set};
    }
 
    public static double[] riseTransitSet(
        double a0, double d0, double p, double ell, double JD, double timezone) 
	{
        // -34' is the usual allowance for refraction at the horizon. A point source is assumed,
        // with no semidiameter.
        double h0 = Math.toRadians(-0.5667); // horizon altitude of -34'
        return riseTransitSet(a0, d0, p, ell, JD, timezone, h0);
    }
 
    // if set and rise both lie before the date, take the next day's set (and transit if late)
    public static double[] riseTransitSetObserve(
        double a0, double d0, double p, double ell, double JD, double timezone) 
	{
        double[] xs = riseTransitSet(a0, d0, p, ell, JD, timezone);
        // Index 0 is rise, 1 transit and 2 set. This applies only to objects that rise and set;
        // with NaN values every comparison is false.
        if (xs[2] < xs[0] && xs[0] < JD && xs[2] < JD) {  // set before rise, both before the date
            double[] xs2 = riseTransitSet(a0, d0, p, ell, JD + 1., timezone);
            xs[2] = xs2[2];
            // A transit more than half a day before the date is swapped for the next day's
            // transit.
            if (xs[1] + 0.5 < JD) xs[1] = xs2[1];  // also use tomorrow's transit if yesterday's is late
        }
        return xs;
    }
 
    // GMST (rad) at 0h of given Julian Date
    private static double gmst0(double jd) {
        // T counts Julian centuries since J2000.0. The polynomial gives GMST in seconds. Taking
        // the remainder twice folds a negative value into 0 to 86400 before it is scaled to a
        // fraction of a day.
        double t = (jd - 2451545.) / 36525;  // Jul. centuries of J2000.0
        double s = ((8640184.812866 * t + 24110.54841 + 0.093104 * t * t - 6.2e-6 * t * t * t) % 86400 + 86400) % 86400 / 86400;
        return s * PI2;
    }
 
    private static double wrap2pi(double v) {
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by one
        // turn, into [0, 2π).
        double x = v % PI2;
        return x < 0 ? x + PI2 : x;
    }
}
