package com.nortebex.jdbc;

import com.nortebex.core.VDriver;
import com.nortebex.dsi.dataengine.utilities.DSITimeSpan;
import com.nortebex.localization.VMessageKey;

import java.util.Locale;

/**
 * An entity representing a value of DAY TO SECOND data type in a Vertica
 * database.
 * <P>
 * Objects of this type have the following fields: DAY, HOUR, MINUTE, SECOND,
 * FRACTIONAL PART (of SECOND), and a PRECISION (which describes the number of
 * digits in the FRACTIONAL PART).
 * <P>
 * If fields are out of range and/or if their integer value is so large that
 * they will not fit within 4 bytes, and exception is thrown.
 * <P>
 * As a convenience, it is possible to subset the DAY TO SECOND data type.
 * However, the subsetting must be done in a way that preserves contiguity of
 * fields.
 */
public class VerticaDayTimeInterval
    extends DSITimeSpan implements Cloneable
{
  /**
   * Codes for the ten DAY TO SECOND subsets. checkType and isDayTimeInterval accept exactly these
   * values, and 107 is not among them.
   */
  public static final int INTERVAL_DAY = 103;
  public static final int INTERVAL_HOUR = 104;
  public static final int INTERVAL_MINUTE = 105;
  public static final int INTERVAL_SECOND = 106;
  public static final int INTERVAL_DAY_TO_HOUR = 108;
  public static final int INTERVAL_DAY_TO_MINUTE = 109;
  public static final int INTERVAL_DAY_TO_SECOND = 110;
  public static final int INTERVAL_HOUR_TO_MINUTE = 111;
  public static final int INTERVAL_HOUR_TO_SECOND = 112;
  public static final int INTERVAL_MINUTE_TO_SECOND = 113;

  private static final int NANOS_PER_SEC = 1000000000;
  private static final int SECONDS_PER_MIN = 60;
  private static final int MINS_PER_HOUR = 60;
  private static final int HOURS_PER_DAY = 24;
  /**
   * Shared by all instances and reset to the default locale by every constructor. It is used only
   * to localize exception messages.
   */
  private static Locale s_locale;

  /**
   * Number of digits in the fraction field. Precision 3 with a fraction of 250 means 0.250
   * seconds.
   */
  private int fracPrecision;

  /**
   * Create a new DAY TO SECOND VerticaDayTimeInterval object with the input
   * values.
   *
   * @param days the <i>DAY</i> field input value
   * @param hours the <i>HOUR</i> field input value
   * @param minutes the <i>MINUTE</i> field input value
   * @param seconds the <i>SECOND</i> field input value
   * @param microseconds the high-resolution <i>FRACTIONAL PART</i> field input
   * value (represents sub-second values)
   * @param precision the number of digits in the <i>FRACTIONAL PART</i>
   * represented by the microseconds input
   * @param negative whether the interval is negative
   * @throws IllegalArgumentException if fields are out of range
   */
  public VerticaDayTimeInterval(int days,
                       int hours,
                       int minutes,
                       int seconds,
                       int microseconds,
                       int precision,
                       boolean negative)
  {
    this(INTERVAL_DAY_TO_SECOND, days, hours, minutes, seconds,
      microseconds, precision, negative);
  }

  /**
   * Create a new VerticaDayTimeInterval object of the given subset type with
   * the input values.
   *
   * @param intervaltype the DAY TO SECOND subset to represent with this object
   * @param days the <i>DAY</i> field input value
   * @param hours the <i>HOUR</i> field input value
   * @param minutes the <i>MINUTE</i> field input value
   * @param seconds the <i>SECOND</i> field input value
   * @param microseconds the high-resolution <i>FRACTIONAL PART</i> field input
   * value (represents sub-second values)
   * @param precision the number of digits in the <i>FRACTIONAL PART</i>
   * represented by the microseconds input
   * @param negative whether the interval is negative
   * @throws IllegalArgumentException if fields are out of range
   */
  public VerticaDayTimeInterval(int intervaltype,
                       int days,
                       int hours,
                       int minutes,
                       int seconds,
                       int microseconds,
                       int precision,
                       boolean negative)
  {
    // checkType runs before anything else, so an unknown type fails before any state is built. The
    // base fields start at zero and convertAndSet fills them.
    super(checkType(intervaltype), 0, 0, 0, 0, 0, negative);
    s_locale = Locale.getDefault();
    convertAndSet(days, hours, minutes, seconds, microseconds, precision);
  }

  /**
   * Local method to verify the database's interval type
   * @param type The type to check
   * @return returns the type if it is a valid interval type
   */
  private static int checkType(int type)
  {
    // Throws IllegalArgumentException for any code outside the ten subset constants.
    // isDayTimeInterval repeats this list, so the two must change together.
    switch (type)
    {
      case INTERVAL_DAY:
      case INTERVAL_HOUR:
      case INTERVAL_MINUTE:
      case INTERVAL_SECOND:
      case INTERVAL_DAY_TO_HOUR:
      case INTERVAL_DAY_TO_MINUTE:
      case INTERVAL_DAY_TO_SECOND:
      case INTERVAL_HOUR_TO_MINUTE:
      case INTERVAL_HOUR_TO_SECOND:
      case INTERVAL_MINUTE_TO_SECOND:
        return type;
      default:
        throw new IllegalArgumentException(
          VDriver.s_msgSrc.loadMessage(s_locale, 101,
          VMessageKey.ERROR_INVALID_INTERVAL_TYPE.toString(), type + ""));
    }
  }

  /**
   * Fetch the precision with which the fractional part was represented.
   *
   * @return Get the fractional part's digit count
   */
  public int getPrecision()
  {
    return this.fracPrecision;
  }


  /**
   * Internal method to convert all fields to their largest possible values for
   * storage into the object.
   *
   * Ex. a 61 second value will be locally stored as 0 days, 0 hours, 0
   * minutes and 61 seconds but is converted to 0 days, 0 hours, 1 minute, 1
   * second for storage in the fields.
   *
   * @param days the <i>DAY</i> field input value
   * @param hours the <i>HOUR</i> field input value
   * @param minutes the <i>MINUTE</i> field input value
   * @param seconds the <i>SECOND</i> field input value
   * @param microseconds the high-resolution <i>FRACTIONAL PART</i> field input
   * value (represents sub-second values)
   * @param precision the number of digits in the <i>FRACTIONAL PART</i>
   * represented by the microseconds input
   *
   * @throws IllegalArgumentException if fields are out of range or overflow
   */
  private void convertAndSet(int days,
                              int hours,
                              int minutes,
                              int seconds,
                              int microseconds,
                              int precision)
  {
    // Inputs must be non-negative because the sign is kept only in the negative flag. Since inputs
    // are checked here, a negative value further down can only come from a carry that went past
    // Integer.MAX_VALUE.
    if (days < 0 || hours < 0 || minutes < 0 || seconds < 0 ||
        microseconds < 0 || precision < 0)
    {
      throw new IllegalArgumentException(
          VDriver.s_msgSrc.loadMessage(s_locale, 101,
          VMessageKey.ERROR_NEGATIVE_INTERVAL_FIELD.toString()));
    }

    // We start with 1 (10^0) so that if precision == 0, the divisor is 1
    int divisor = 1;
    // divisor ends as 10^precision; precision 6 gives 1,000,000.
    for (int i = precision; i != 0; i--)
    {
      divisor *= 10;
    }

    // Bring overflowing microseconds into seconds
    if (precision > 0 && microseconds >= divisor)
    {
      // Example: precision 3 and 1500 adds 1 second and leaves a fraction of 500.
      seconds += (microseconds / divisor);
      microseconds = microseconds % divisor;
    }

    // A carry past Integer.MAX_VALUE shows up as a negative count. The same check follows each
    // carry for minutes, hours and days.
    if (seconds < 0)
    {
      throw new IllegalArgumentException(
        VDriver.s_msgSrc.loadMessage(s_locale, 101,
          VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "seconds"));
    }
    // Each unit carries into the next larger one, so 61 seconds becomes 1 minute 1 second. After
    // this cascade only days can exceed their normal range.
    if (seconds >= SECONDS_PER_MIN)
    {
      minutes += (seconds / SECONDS_PER_MIN);
      seconds = seconds % SECONDS_PER_MIN;
    }
    if (minutes < 0)
    {
      throw new IllegalArgumentException(
        VDriver.s_msgSrc.loadMessage(s_locale, 101,
          VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "minutes"));
    }
    if (minutes >= MINS_PER_HOUR)
    {
      hours += (minutes / MINS_PER_HOUR);
      minutes = minutes % MINS_PER_HOUR;
    }
    if (hours < 0)
    {
      throw new IllegalArgumentException(
        VDriver.s_msgSrc.loadMessage(s_locale, 101,
          VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "hours"));
    }
    if (hours >= HOURS_PER_DAY)
    {
      days += (hours / HOURS_PER_DAY);
      hours = hours % HOURS_PER_DAY;
    }
    if (days < 0)
    {
      throw new IllegalArgumentException(
        VDriver.s_msgSrc.loadMessage(s_locale, 101,
          VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "days"));
    }

    // Subsets without a DAY field fold whole days back into hours. The two steps below then fold
    // hours into minutes and minutes into seconds, so the subset's leading field holds the total.
    // An HOUR value of 1 day 2 hours is stored as 26 hours.
    int type = getIntervalType();
    switch (type)
    {
      case INTERVAL_HOUR:
      case INTERVAL_MINUTE:
      case INTERVAL_SECOND:
      case INTERVAL_HOUR_TO_MINUTE:
      case INTERVAL_HOUR_TO_SECOND:
      case INTERVAL_MINUTE_TO_SECOND:
        if (days != 0)
        {
          hours += HOURS_PER_DAY*days;
          days = 0;
        }
        // Multiplying by 24 can wrap past Integer.MAX_VALUE, and a negative result is reported as
        // hour overflow.
        if (hours < 0)
        {
          throw new IllegalArgumentException(
            VDriver.s_msgSrc.loadMessage(s_locale, 101,
              VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "hours"));
        }
    }
    // This runs after the day fold, so for MINUTE subsets the hours here already include the days.
    // A MINUTE value of 1 day stores 1440 minutes.
    switch (type)
    {
      case INTERVAL_MINUTE:
      case INTERVAL_SECOND:
      case INTERVAL_MINUTE_TO_SECOND:
        if (hours != 0)
        {
          minutes += MINS_PER_HOUR*hours;
          hours = 0;
        }
        if (minutes < 0)
        {
          throw new IllegalArgumentException(
            VDriver.s_msgSrc.loadMessage(s_locale, 101,
              VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "minutes"));
        }
    }
    // SECOND is the only subset without a MINUTE field. Its minutes here already include any
    // folded days and hours.
    if (type == INTERVAL_SECOND)
    {
      if (minutes != 0)
      {
        seconds += SECONDS_PER_MIN*minutes;
        minutes = 0;
        if (seconds < 0)
        {
          throw new IllegalArgumentException(
            VDriver.s_msgSrc.loadMessage(s_locale, 101,
              VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "seconds"));
        }
      }
    }

    // Set the normalized values
    super.setDay(days);
    // Every field is set through super because this class's setters call convertAndSet again and
    // would recurse without end.
    super.setHour(hours);
    super.setMinute(minutes);
    super.setSecond(seconds);
    super.setFraction(microseconds);
    this.fracPrecision = precision;
    // A zero-length interval is never stored as negative, so -0 and 0 compare equal and print the
    // same.
    if (0 == days && 0 == hours && 0 == minutes &&
        0 == seconds & 0 == microseconds)
    {
      setIsNegative(false);
    }
  }

  /**
   * Set the value of the DAY field.
   *
   * @param days the new value of the DAY field
   * @throws IllegalArgumentException if the new value is negative or too large
   * to be represented by 4 bytes
   */
  @Override
  public void setDay(int days)
  {
    // Each setter re-normalizes every field with one value replaced, so other fields can change
    // too. setSecond(90) adds one minute and stores 30 seconds.
    convertAndSet(days, getHour(), getMinute(), getSecond(), getFraction(),
                  getPrecision());
  }

  /**
   * Set the value of the HOUR field.
   *
   * @param hours the new value of the HOUR field
   * @throws IllegalArgumentException if the new value is negative or too large
   * to be represented by 4 bytes
   */
  @Override
  public void setHour(int hours)
  {
    convertAndSet(getDay(), hours, getMinute(), getSecond(), getFraction(),
                  getPrecision());
  }

  /**
   * Set the value of the MINUTE field.
   *
   * @param minutes the new value of the MINUTE field
   * @throws IllegalArgumentException if the new value is negative or too large
   * to be represented by 4 bytes
   */
  @Override
  public void setMinute(int minutes)
  {
    convertAndSet(getDay(), getHour(), minutes, getSecond(), getFraction(),
                  getPrecision());
  }

  /**
   * Set the value of the SECOND field.
   *
   * @param seconds the new value of the SECOND field
   * @throws IllegalArgumentException if the new value is negative or too large
   * to be represented by 4 bytes
   */
  @Override
  public void setSecond(int seconds)
  {
    convertAndSet(getDay(), getHour(), getMinute(), seconds, getFraction(),
                  getPrecision());
  }

  /**
   * Set the value of the FRACTIONAL PART (of SECOND) field.
   *
   * @param microseconds the new value to represent sub-second units in the
   * FRACTIONAL PART (of SECOND) field
   * @param newPrecision the number of digits in <i>microseconds</i>
   * @throws IllegalArgumentException if the new value is negative or too large
   * to be represented by 4 bytes
   */
  public void setFraction(int microseconds, int newPrecision)
  {
    // Fraction and precision are replaced together so the digit count always matches the stored
    // fraction.
    convertAndSet(getDay(), getHour(), getMinute(), getSecond(), microseconds,
                  newPrecision);
  }

  /**
   * Set whether the interval is negative.
   *
   * @param isNeg whether the interval should be negative
   */
  @Override
  public void setIsNegative(boolean isNeg)
  {
    super.setIsNegative(isNeg);
  }

  /**
   * Compute hash code of this object
   *
   * @return the hash code of this object
   */
  @Override
  public int hashCode()
  {
    // All negative intervals hash to -1. Other values hash from total nanoseconds, with the
    // fraction scaled to 9 digits by mulWith; precision 3 gives mulWith 1,000,000. A fraction of 5
    // at precision 1 and 500 at precision 3 therefore hash alike.
    int hash = 1;
    int mulWith = 1;

    // precision is how many digits we use, we normalize to 9 digits of nanosecond
    for(int i = fracPrecision; i < 9; i++)
    {
      // Pre-calculate the multiplier
      mulWith *= 10;
    }

    // Shortcut negative intervals
    if (isNegative())
    {
      return -hash;
    }

    hash *= getDay() * HOURS_PER_DAY * MINS_PER_HOUR *
      SECONDS_PER_MIN * NANOS_PER_SEC + getHour() * MINS_PER_HOUR *
      SECONDS_PER_MIN * NANOS_PER_SEC + getMinute() * SECONDS_PER_MIN *
      NANOS_PER_SEC + getSecond() * NANOS_PER_SEC + getFraction() * mulWith;

    return hash;
  }

  /**
   * Compare this value to an arbitrary object
   *
   * @param obj the object to compare to this
   * @return whether the objects are equal
   */
  @Override
  public boolean equals(Object obj)
  {
    // Any object of another type, including null, is unequal.
    if (obj instanceof VerticaDayTimeInterval)
    {
      VerticaDayTimeInterval other = (VerticaDayTimeInterval) obj;

      // transform the supplied object into an exact match for our format
      // this assists in comparison of diff intervals and non-infinite diff
      // precisions
      VerticaDayTimeInterval tInterval =
        new VerticaDayTimeInterval(INTERVAL_DAY_TO_SECOND,
        other.getDay(), other.getHour(), other.getMinute(), other.getSecond(),
        other.getFraction(), other.getPrecision(), other.isNegative());

      // Check if we need to convert ourself to match the other format
      VerticaDayTimeInterval thisInterval =
        this.getIntervalType() == INTERVAL_DAY_TO_SECOND
        ? this
        : new VerticaDayTimeInterval(INTERVAL_DAY_TO_SECOND, getDay(),
        getHour(), getMinute(), getSecond(), getFraction(), getPrecision(),
                          isNegative());

      // Transform fraction to match the longer precision
      int precision1 = thisInterval.getPrecision();
      int precision2 = tInterval.getPrecision();
      int fraction1 = thisInterval.getFraction();
      int fraction2 = tInterval.getFraction();

      // If we drop precision because the other value was greater...
      if (precision1 > precision2 && fraction2 != 0)
      {
        fraction2 *= Math.pow(10, precision1 - precision2);
      }
      // If we gain precision because the other value's precision was smaller...
      else if (precision1 < precision2 && fraction1 != 0)
      {
        fraction1 *= Math.pow(10, precision2 - precision1);
      }

      // Both sides are now DAY_TO_SECOND with fractions on one scale. An HOUR value of 26 equals 1
      // day 2 hours, and 0.5 at precision 1 equals 0.500 at precision 3. The signs must match as
      // well.
      return tInterval.isNegative() == thisInterval.isNegative()
        && tInterval.getDay() == thisInterval.getDay()
        && tInterval.getHour() == thisInterval.getHour()
        && tInterval.getMinute() == thisInterval.getMinute()
        && tInterval.getSecond() == thisInterval.getSecond()
        && fraction1 == fraction2;
    }

    return false;
  }

  /**
   * Copy this object and return the copy
   *
   * @return a copy of this object
   */
  @Override
  public VerticaDayTimeInterval clone()
  {
    // The copy is rebuilt through the constructor and passes the same validation. The stored
    // fields are already normalized, so nothing is carried.
    return new VerticaDayTimeInterval(getIntervalType(), getDay(), getHour(),
                                      getMinute(), getSecond(), getFraction(),
                                      getPrecision(), isNegative());
  }

  /**
   * Get a human-readable version of this interval.
   *
   * @return a String representing this DAY TO SECOND object
   */
  @Override
  public String toString()
  {
    // Leading fields that are zero are dropped. DAY_TO_SECOND of 0 days 1 hour 2 minutes 3 seconds
    // prints 01:02:03, and an all-zero value prints 0.
    int type = getIntervalType();

    int days = getDay();
    int hours = getHour();
    int mins = getMinute();
    int secs = getSecond();
    int fraction = getFraction();

    String negFlag = isNegative() ? "-" : "";
    // fracStr is a format suffix, not text: precision 3 gives .%03d, so a fraction of 5 prints
    // .005. It is empty when the fraction or the precision is zero.
    String fracStr = (fraction != 0 && getPrecision() != 0) ?
      ".%0" + getPrecision() + "d" : "";

    String[] parts = { "", "", "", "" };

    switch (type)
    {
      case INTERVAL_DAY:
        parts[0] = String.format("%d", days);
        break;
      case INTERVAL_HOUR:
        parts[1] = String.format("%d", hours);
        break;
      case INTERVAL_MINUTE:
        parts[2] = String.format("%d", mins);
       break;
      case INTERVAL_SECOND:
        parts[3] = String.format("%d" + fracStr, secs, fraction);
        break;
      case INTERVAL_DAY_TO_HOUR:
        parts[1] = hours == 0 ? "" : String.format("%d", hours);
        parts[0] = String.format("%d ", days);
        break;
      case INTERVAL_DAY_TO_MINUTE:
        parts[2] = mins == 0 && hours == 0 ? "" : String.format(":%02d",
          mins);
        parts[1] = parts[2] == "" ? "" : String.format("%02d", hours);
        parts[0] = days == 0 && (mins != 0 || hours != 0) ? "" :
          String.format("%d ", days);
        break;
      case INTERVAL_DAY_TO_SECOND:
        parts[3] = secs == 0 && fracStr == "" ? "" :
          String.format(":%02d" + fracStr, secs, fraction);
        parts[2] = parts[3] == "" && mins == 0 && hours == 0 ? "" :
          String.format(":%02d", mins);
        parts[1] = parts[2] == "" ? "" : String.format("%02d", hours);
        parts[0] = days == 0 && (parts[3] != "" || mins != 0 || hours != 0) ? "" :
          String.format("%d ", days);
        break;
      case INTERVAL_HOUR_TO_MINUTE:
        parts[2] = mins == 0 && hours == 0 ? "" : String.format(":%02d",
          mins);
        parts[1] = parts[2] == "" ? "0" : String.format("%02d", hours);
       break;
      case INTERVAL_HOUR_TO_SECOND:
        parts[3] = secs == 0 && fracStr == "" ? "" :
          String.format(":%02d" + fracStr, secs, fraction);
        parts[2] = hours == 0 && mins == 0 && parts[3] == "" ? "" :
          String.format(":%02d", mins);
        parts[1] = parts[2] == "" ? "0" : String.format("%02d", hours);
        break;
      case INTERVAL_MINUTE_TO_SECOND:
        parts[3] = secs == 0 && fracStr == "" ? "" :
          String.format(":%02d" + fracStr, secs, fraction);
        parts[2] = mins == 0 && secs == 0 ? "0" : String.format("%02d",
          mins);
        break;
      default:
        throw new RuntimeException("Unexpected Failure. Interval Type not supported.");
    }

    // trim removes the space left after the day count when no time fields follow, so 2 days prints
    // 2.
    return (negFlag + parts[0] + parts[1] + parts[2] +
            parts[3]).trim();
  }

  @Override
  public int getIntervalType()
  {
    return super.getIntervalType();
  }

  /**
   * Uses the same list as checkType but returns false instead of throwing.
   */
  public static boolean isDayTimeInterval(int type)
  {
    switch (type)
    {
      case INTERVAL_DAY:
      case INTERVAL_HOUR:
      case INTERVAL_MINUTE:
      case INTERVAL_SECOND:
      case INTERVAL_DAY_TO_HOUR:
      case INTERVAL_DAY_TO_MINUTE:
      case INTERVAL_DAY_TO_SECOND:
      case INTERVAL_HOUR_TO_MINUTE:
      case INTERVAL_HOUR_TO_SECOND:
      case INTERVAL_MINUTE_TO_SECOND:
        return true;
      default:
        return false;
    }
  }
}
