/*
 * Checks how UsageClock.tick counts play time toward a limit, clears it after rest and holds it
 * back while snoozed.
 */
package cn.rentalio.brain;

import static org.junit.Assert.*;

import org.junit.Test;

public class UsageClockTest {
    /**
     * A 10-second jump adds only 2000 ms, and a step back or a tick with the third flag set adds
     * nothing. 6000 to 8000 and 8000 to 9000 then bring the count to 5000, the limit.
     */
    @Test public void countsPlayTimeUpToTheLimit() {
        UsageClock clock = new UsageClock();
        assertFalse(clock.tick(0, true, false, 5000));
        assertFalse(clock.tick(10_000, true, false, 5000));
        assertEquals(2000, clock.used);
        assertFalse(clock.tick(5_000, true, false, 5000));
        assertEquals(2000, clock.used);
        assertFalse(clock.tick(6_000, true, true, 5000));
        assertEquals(2000, clock.used);
        assertFalse(clock.tick(8_000, true, false, 5000));
        assertTrue(clock.tick(9_000, true, false, 5000));
    }

    /**
     * Rest counts from the first idle tick at 3000, so 302999 keeps the count and 303000, 300000
     * ms later, clears it.
     */
    @Test public void fiveMinutesOfRestClearTheCountAndSnooze() {
        UsageClock clock = new UsageClock();
        clock.tick(0, true, false, 60_000);
        clock.tick(2_000, true, false, 60_000);
        assertFalse(clock.tick(3_000, false, false, 60_000));
        assertFalse(clock.tick(302_999, false, false, 60_000));
        assertEquals(2000, clock.used);
        clock.tick(303_000, false, false, 60_000);
        assertEquals(0, clock.used);
    }

    /**
     * A snooze at 0 holds the 1 ms limit until 600000, then fires once and clears; after reset, a
     * 1000 ms tick reaches the limit again.
     */
    @Test public void snoozeFiresOnceWhenItRunsOut() {
        UsageClock clock = new UsageClock();
        clock.snooze(0);
        assertFalse(clock.tick(1_000, true, false, 1));
        assertFalse(clock.tick(599_999, true, false, 1));
        assertTrue(clock.tick(600_000, true, false, 1));
        assertEquals(0, clock.snoozeUntil);
        clock.reset(700_000);
        assertEquals(0, clock.used);
        assertTrue(clock.tick(701_000, true, false, 1));
    }
}
