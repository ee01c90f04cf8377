/*
 * Checks riseTransitSet, which returns rise, transit and set as Julian days, against a worked
 * example for Venus. Also covers shifts to a local day, objects that never rise or set, a raised
 * horizon, and the observing variant that moves events already past to the next day.
 */
package sylelor.utils;

import static java.lang.Math.toRadians;
import static org.junit.Assert.*;
import static sylelor.utils.RiseTransitSet.*;

import org.junit.Test;

public class RiseTransitSetTest {
	/**
	 * M5 is five minutes in days, the tolerance of most checks.
	 */
	static final double JD = 2447240.5, M5 = 5 / 1440.;
	static final double PHI = toRadians(42.3333), LAM = toRadians(-71.0833);

	static double[] venus(double a, double jd, double tz) {
		return riseTransitSet(toRadians(a), toRadians(18.44092), PHI, LAM, jd, tz);
	}

	@Test public void meeusExample15a() {
		double[] x = venus(41.73129, JD, 0);
		assertEquals(JD + (12 + 25 / 60.) / 24, x[0], M5);
		assertEquals(JD + (19 + 41 / 60.) / 24, x[1], M5);
		assertEquals(JD + (2 + 55 / 60.) / 24, x[2], M5);
		// 6 sidereal hours after JD is 6 / 1.0027379 ≈ 5.98362 solar hours.
		assertEquals(JD + 5.98362 / 24, riseTransitSet(toRadians(177.74208 + 90), 0, 0, 0, JD, 0)[1], 5 / 86400.);
	}

	@Test public void localDayAndHorizon() {
		double[] x = venus(41.73129, JD + 0.5, -5);
		assertEquals(JD + (12 + 25 / 60.) / 24, x[0], M5);
		// In the local day the set falls after midnight, at 2:51 on the next date.
		assertEquals(JD + 1 + (2 + 51 / 60.) / 24, x[2], M5);
		for (int d : new int[] {80, -80}) {
			double[] c = riseTransitSet(0, toRadians(d), toRadians(60), 0, JD, 0);
			// At latitude 60°, a declination of 80° never sets and -80° never rises: no rise or
			// set, but a transit within the day.
			assertTrue(Double.isNaN(c[0]) && Double.isNaN(c[2]) && c[1] >= JD && c[1] < JD + 1);
		}
		double[] h = riseTransitSet(toRadians(41.73129), toRadians(18.44092), PHI, LAM, JD, 0, toRadians(10));
		x = venus(41.73129, JD, 0);
		assertEquals(x[1], h[1], 0);
		// A horizon 10° up makes the rise 61 minutes later and the set 61 minutes earlier.
		assertEquals(61 / 1440., h[0] - x[0], 1 / 1440.);
		assertEquals(61 / 1440., x[2] - h[2], 1 / 1440.);
	}

	@Test public void observeTakesNextSetAndTransit() {
		double[] d = venus(178, JD, 0);
		// At JD + 0.95 that day's transit and set are past, so the next day's are returned while
		// the rise stays.
		double[] o = riseTransitSetObserve(toRadians(178), toRadians(18.44092), PHI, LAM, JD + .95, 0);
		assertEquals(d[0], o[0], 0);
		assertEquals(d[1] + 1, o[1], M5);
		assertEquals(d[2] + 1, o[2], M5);
		o = riseTransitSetObserve(toRadians(178), toRadians(18.44092), PHI, LAM, JD + .3, 0);
		assertArrayEquals(d, o, 0);
	}
}
