package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Interval values are built, normalised, compared, printed and cloned; bad fields are refused. */
class IntervalTest
{
  @Test
  void buildNormaliseComparePrintClone()
  {
    // The constructor normalises carries. 1500 at precision 3 is 1.5 s, so 61 s plus 1 gives 62 s,
    // which is 1 min 2 s. That makes 62 min, which is 1 h 2 min. Then 26 h becomes 1 day 2 h,
    // printed as "2 02:02:02.500".
    VerticaDayTimeInterval dt = new VerticaDayTimeInterval(1, 25, 61, 61, 1500, 3, false);
    assertEquals("2 02:02:02.500", dt.toString());
    // HOUR TO SECOND keeps days folded into 50 hours. At precision 1, the fraction 5 is .5 s.
    VerticaDayTimeInterval hs = new VerticaDayTimeInterval(
      VerticaDayTimeInterval.INTERVAL_HOUR_TO_SECOND, 0, 50, 2, 2, 5, 1, false);
    assertEquals("50:02:02.5", hs.toString());
    assertEquals("1 00:00:00.500", new VerticaDayTimeInterval(1, 0, 0, 0, 500, 3, false).toString());
    // Equality and hash follow the total duration, not the interval type or the fraction digits.
    assertEquals(dt, hs);
    assertEquals(dt.hashCode(), hs.hashCode());
    // A zero interval is not negative, even when the flag is set.
    assertFalse(new VerticaDayTimeInterval(
      VerticaDayTimeInterval.INTERVAL_DAY, 0, 0, 0, 0, 0, 0, true).isNegative());
    VerticaDayTimeInterval dtc = dt.clone();
    assertEquals(dt, dtc);
    // The clone is independent. Setting 30 hours on 2 days renormalises to 3 days 6 hours; the
    // original is unchanged.
    dtc.setHour(30);
    assertEquals("3 06:02:02.500", dtc.toString());
    assertEquals("2 02:02:02.500", dt.toString());

    // 1 year 14 months normalises to "2-2". The MONTH type prints the 26 total months.
    VerticaYearMonthInterval ym = new VerticaYearMonthInterval(1, 14, false);
    assertEquals("2-2", ym.toString());
    VerticaYearMonthInterval m = new VerticaYearMonthInterval(
      VerticaYearMonthInterval.INTERVAL_MONTH, 1, 14, false);
    assertEquals("26", m.toString());
    assertEquals(ym, m);
    assertEquals(ym.hashCode(), m.hashCode());
    // Same magnitude with the opposite sign is not equal.
    assertNotEquals(ym, new VerticaYearMonthInterval(2, 2, true));
    assertEquals("-3", new VerticaYearMonthInterval(
      VerticaYearMonthInterval.INTERVAL_YEAR, 3, 0, true).toString());
    VerticaYearMonthInterval ymc = ym.clone();
    assertEquals(ym, ymc);
    // 2 years with 13 months becomes "3-1".
    ymc.setMonth(13);
    assertEquals("3-1", ymc.toString());
    assertEquals("2-2", ym.toString());
  }

  @Test
  void invalidFieldsRefusedWithDriverMessages()
  {
    int max = Integer.MAX_VALUE;
    refused("Interval fields must not be negative.",
      () -> new VerticaDayTimeInterval(-1, 0, 0, 0, 0, 0, false));
    refused("Interval fields must not be negative.",
      () -> new VerticaYearMonthInterval(1, -1, false));
    // 24 hours carry one more day past Integer.MAX_VALUE.
    refused("Interval field overflow in days.",
      () -> new VerticaDayTimeInterval(max, 24, 0, 0, 0, 0, false));
    refused("Interval field overflow in years.",
      () -> new VerticaYearMonthInterval(max, 12, false));
    // In months only, max / 12 + 1 years times 12 exceeds the int range.
    refused("Interval field overflow in months.", () -> new VerticaYearMonthInterval(
      VerticaYearMonthInterval.INTERVAL_MONTH, max / 12 + 1, 0, false));
    refused("Invalid interval type: 103",
      () -> new VerticaYearMonthInterval(103, 1, 1, false));
    refused("Invalid interval type: 101", () -> new VerticaDayTimeInterval(
      101, 1, 0, 0, 0, 0, 0, false));
  }

  /**
   * Matching by substring allows the driver to add context around the text.
   */
  private static void refused(String text, Executable build)
  {
    String msg = assertThrows(IllegalArgumentException.class, build).getMessage();
    assertTrue(msg.contains(text), msg);
  }
}
