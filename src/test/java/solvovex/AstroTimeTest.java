/*
 * Checks AstroTime's day count, sidereal and Polaris angles, GMT offset, daylight saving flag and
 * clock strings against the JVM clock. Clock-based results are compared with SimpleDateFormat
 * readings taken just before and just after the call, and the default zone is changed per case and
 * restored after each test.
 */
package solvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AstroTimeTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final AstroTime astro = new AstroTime();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Asserts that the clock, formatted by pattern in zone just before or just after the call, gives the call's result. */
    private static void assertClock(String pattern, TimeZone in, java.util.function.Supplier<String> call) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(in);
        String before = format.format(new Date());
        String result = call.get();
        String after = format.format(new Date());
        assertTrue(result, Arrays.asList(before, after).contains(result));
    }

    @Test
    public void j2000DayFollowsTheClockInAnyZone() {
        // The zones include half-hour and quarter-hour offsets and daylight saving, and the day
        // count must ignore all of them.
        for (String id : new String[]{"UTC", "Australia/Sydney", "America/New_York", "Asia/Tokyo", "Asia/Kathmandu", "America/St_Johns", "Australia/Lord_Howe"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            // Milliseconds since the Unix epoch divided by 86400000 give days, and the fixed
            // offset 10957.5 is subtracted.
            double expected = System.currentTimeMillis() / 86400000.0 - 10957.5;
            // 2.0 / 86400 is a two-second tolerance expressed in days.
            assertEquals(id, expected, astro.getJ2000day(), 2.0 / 86400);
        }
    }

    @Test
    public void siderealTimeOfAKnownDayWrapsToOneTurn() {
        assertEquals(280.46061837, astro.getLocalSiderealTime(0.0, 0.0), 1e-9);
        // The clock string is degrees divided by 15 with truncated seconds. 280.46061837 / 15 =
        // 18.69737 h, which is 41.842 min and 50.55 s, so it reads 18:41:50.
        assertEquals("18:41:50", astro.getLocalSiderealTimeHMS());
        // The result is reduced into one turn. 11.446 degrees is 0.76308 h, which is 45.785 min
        // and 47.1 s, so it reads 00:45:47.
        assertEquals(11.4462657, astro.getLocalSiderealTime(1.0, 90.0), 1e-6);
        assertEquals("00:45:47", astro.getLocalSiderealTimeHMS());
        assertEquals(100.0 - 37.9595833, astro.getPolarisHourAngle(100.0), 1e-6);
    }

    private void assertGMTString(TimeZone in) {
        TimeZone.setDefault(in);
        // getJ2000day runs inside the timed window before getGMTString, so both fall between the
        // two samples.
        assertClock("HH:mm:ss", TimeZone.getTimeZone("UTC"), () -> {
            astro.getJ2000day();
            return astro.getGMTString();
        });
    }

    @Test
    public void gmtOffsetTimeAndDaylightSaving() {
        assertGMTString(TimeZone.getTimeZone("Asia/Kolkata"));
        // Etc/GMT+3 is three hours behind UTC with no daylight saving, so the offset is -3 and the
        // flag is false.
        assertGMTString(TimeZone.getTimeZone("Etc/GMT+3"));
        assertEquals(-3, astro.getGMTOffset());
        assertFalse(astro.isDaylightSavings());

        // one of the two is on summer time at any date
        TimeZone summer = TimeZone.getTimeZone("Europe/Paris");
        if (!summer.inDaylightTime(new Date()))
            summer = TimeZone.getTimeZone("Australia/Sydney");
        assertGMTString(summer);
        // The offset is the raw offset in whole hours without summer time. For example, a raw
        // offset of 3600000 ms gives 1.
        assertEquals(summer.getRawOffset() / 3600000, astro.getGMTOffset());
        assertTrue(astro.isDaylightSavings());
    }

    @Test
    public void localTimeIn24And12Hours() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertClock("HH:mm:ss", TimeZone.getDefault(), () -> astro.getLocalTime(false));
        assertClock("h:mm:ss a", TimeZone.getDefault(), () -> astro.getLocalTime(true));
    }
}
