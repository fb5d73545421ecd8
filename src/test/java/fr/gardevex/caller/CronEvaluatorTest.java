package fr.gardevex.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class CronEvaluatorTest {

    /** A local time in the device's zone; 2026-12-17 is a Thursday. */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void acceptsOnlyFiveFieldsOfKnownFormsInRange() {
        for (String ok : new String[]{"*/15 8-20 * * 1-5", "0 0 1,15 * 0", "5-55/10 * * 1-12 7", "59 23 31 12 *"}) {
            assertTrue(ok, CronEvaluator.isValid(ok));
        }
        for (String bad : new String[]{null, " ", "* * * *", "* * * * * *", "61 * * * *", "* 24 * * *", "* * 0 * *",
                "* * * 13 *", "* * * * 8", "5/10 * * * *", "*/0 * * * *", "a * * * *", "10-5 * * * *", "1,,2 * * * *"}) {
            assertFalse(bad, CronEvaluator.isValid(bad));
        }
    }

    @Test
    public void nextTriggerIsTheFirstMatchingMinuteStrictlyAfter() {
        String expr = "*/15 8-20 * * 1-5";
        assertEquals(at(2026, 12, 17, 10, 15), CronEvaluator.getNextTriggerMillis(expr, at(2026, 12, 17, 10, 7)));
        assertEquals(at(2026, 12, 17, 10, 30), CronEvaluator.getNextTriggerMillis(expr, at(2026, 12, 17, 10, 15)));
        assertEquals(at(2026, 12, 18, 8, 0), CronEvaluator.getNextTriggerMillis(expr, at(2026, 12, 17, 20, 50)));
        assertEquals(at(2026, 12, 21, 8, 0), CronEvaluator.getNextTriggerMillis(expr, at(2026, 12, 18, 21, 0)));
        assertEquals(at(2026, 12, 20, 9, 0), CronEvaluator.getNextTriggerMillis("0 9 * * 7", at(2026, 12, 17, 10, 0)));
    }

    @Test
    public void restrictedDayFieldsMatchEitherDay() {
        assertEquals(at(2026, 12, 21, 12, 0), CronEvaluator.getNextTriggerMillis("0 12 1 * 1", at(2026, 12, 17, 10, 0)));
        assertEquals(at(2027, 1, 1, 12, 0), CronEvaluator.getNextTriggerMillis("0 12 1 * *", at(2026, 12, 17, 10, 0)));
        assertEquals(at(2027, 1, 4, 12, 0), CronEvaluator.getNextTriggerMillis("0 12 */1 * 1", at(2026, 12, 28, 13, 0)));
    }

    @Test
    public void invalidOrNeverMatchingGivesMaxAndAWord() {
        assertEquals(Long.MAX_VALUE, CronEvaluator.getNextTriggerMillis("0 0 30 2 *", at(2026, 12, 17, 10, 0)));
        assertEquals(Long.MAX_VALUE, CronEvaluator.getNextTriggerMillis("61 * * * *", at(2026, 12, 17, 10, 0)));
        assertEquals(at(2028, 2, 29, 0, 0), CronEvaluator.getNextTriggerMillis("0 0 29 2 *", at(2026, 12, 17, 10, 0)));
        assertEquals("Toutes les 30 min, de 8h à 20h", CronEvaluator.describe("*/30 8-20 * * *"));
        assertEquals("À 09:05 (lun à ven)", CronEvaluator.describe("5 9 * * 1-5"));
        assertEquals("Expression invalide", CronEvaluator.describe("61 * * * *"));
    }
}
