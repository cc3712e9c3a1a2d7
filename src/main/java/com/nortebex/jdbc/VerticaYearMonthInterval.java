package com.nortebex.jdbc;

import com.nortebex.core.VDriver;
import com.nortebex.dsi.dataengine.utilities.DSIMonthSpan;
import com.nortebex.localization.VMessageKey;

import java.util.Locale;

/**
 * Holds a sign flag plus year and month fields that are never negative. Values are folded into the
 * fields that the interval type provides.
 */
public class VerticaYearMonthInterval extends DSIMonthSpan implements Cloneable {

    /* SQL interval type constants */
    public static final int INTERVAL_YEAR = 101;
    public static final int INTERVAL_YEAR_TO_MONTH = 107;
    public static final int INTERVAL_MONTH = 102;

    private static final int MONTHS_PER_YEAR = 12;

    /**
     * This is shared by all instances and is used only for error messages. Each constructor call
     * overwrites it with the current default locale.
     */
    private static Locale s_locale;

    public VerticaYearMonthInterval(int year, int month, boolean negative) {
        this(INTERVAL_YEAR_TO_MONTH, year, month, negative);
    }

    /**
     * Constructor that initializes the VerticaYearMonthInterval with the
     * year and month fields based on the interval type. The year and month
     * values are folded into the fields that the interval type provides.
     *
     * For e.g INTERVAL_YEAR only keeps a year field; whole years contained in the
     * month parameter are added to it, and the month parameter can be passed in as 0.
     *
     * @param intervalType
     *          The type of interval constructed
     * @param year
     *          The year field value for the INTERVAL_YEAR_TO_MONTH and INTERVAL_YEAR
     *          interval types.
     * @param month
     *          The month field value for the INTERVAL_YEAR_TO_MONTH and INTERVAL_MONTH
     *          interval types
     * @param negative
     *          Boolean representing if the interval is positive or negative
     */
    public VerticaYearMonthInterval(int intervalType, int year, int month, boolean negative) {
        // The type is checked before any field is set. The base starts at 0 years and 0 months,
        // and convertAndSet fills both.
        super(checkType(intervalType), 0, 0, negative);
        s_locale = Locale.getDefault();
        convertAndSet(year, month);
    }

    @Override
    public void setYear(int year) {
        // The current month is kept and the pair is normalized again. On an INTERVAL_MONTH holding
        // 5 months, setYear(2) stores 2*12+5 = 29 months.
        convertAndSet(year, getMonth());
    }


    @Override
    public void setMonth(int month) {
        // On INTERVAL_YEAR_TO_MONTH holding 1 year, setMonth(14) stores 2 years 2 months.
        convertAndSet(getYear(), month);
    }

    @Override
    public int hashCode() {
        // The hash is the signed total number of months. INTERVAL_YEAR 1 and INTERVAL_MONTH 12
        // both give 12, which matches equals ignoring the type.
        int sign = isNegative() ? -1 : 1;
        return sign * (MONTHS_PER_YEAR * getYear() + getMonth());
    }

    @Override
    public boolean equals(Object obj) {
        // The interval type is ignored: both sides are normalized to year-to-month first. So
        // INTERVAL_MONTH 14 equals INTERVAL_YEAR_TO_MONTH 1-2, but the sign flags must still
        // match.
        if(obj instanceof VerticaYearMonthInterval) {

            // Convert both to year-to-month form
            VerticaYearMonthInterval obMonth = (VerticaYearMonthInterval) obj;

            // Convert input obj to VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH
            obMonth = new VerticaYearMonthInterval(VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH, obMonth.getYear(), obMonth.getMonth(), obMonth.isNegative());

            VerticaYearMonthInterval thisMonth;

            // Cover case this object is not a INTERVAL_YEAR_TO_MONTH interval
            if (this.getIntervalType() != VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH) {
                // Convert this object to VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH
                thisMonth = new VerticaYearMonthInterval(VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH, this.getYear(), this.getMonth(), this.isNegative());
            } else {
                thisMonth = this;
            }

            //Compare sign, year, and month fields
            return (thisMonth.isNegative() == obMonth.isNegative()) && (thisMonth.getYear() == obMonth.getYear())
                    && (thisMonth.getMonth() == obMonth.getMonth());
        } else {
            return false;
        }
    }

    @Override
    public VerticaYearMonthInterval clone() {
        // The fields are already normalized for the type, so rebuilding with the same type
        // reproduces them.
        return new VerticaYearMonthInterval(this.getIntervalType(), this.getYear(), this.getMonth(), this.isNegative());
    }

    public String toString() {
        int type = getIntervalType();
        int year = getYear();
        int month = getMonth();
        // Single-field intervals only show the negative sign if the field is not 0
        String negSign = isNegative() ? "-" : "";

        switch(type) {
            case INTERVAL_YEAR:
                return String.format((year == 0 ? "" : negSign) + "%d", year);
            case INTERVAL_YEAR_TO_MONTH:
                // Year-to-month always prints the sign, even at zero: a negative 0-0 prints
                // "-0-0".
                return String.format(negSign + "%d-%d", year, month);
            case INTERVAL_MONTH:
                return String.format((month == 0 ? "" : negSign) + "%d", month);
            default:
                throw new RuntimeException("Unexpected Failure. Interval Type not supported.");
        }
    }

    public int getIntervalType() {
        return super.getIntervalType();
    }

    // Normalizes the year and month values to the interval type's fields and stores them.
    private void convertAndSet(int year, int month) {
        // Verify fields are positive values

        if(year < 0 || month < 0) {
            // The sign comes only from the negative flag, so each field must be zero or more.
            throw new IllegalArgumentException(VDriver.s_msgSrc.loadMessage(
                    s_locale, 101,
                    VMessageKey.ERROR_NEGATIVE_INTERVAL_FIELD.toString()));
        }

        int intervalYear = 0;
        int intervalMonth = 0;

        switch(getIntervalType()) {
            case INTERVAL_YEAR:
                // If input month is not zero we need to check if it would cause overflow
                intervalYear = year + month / MONTHS_PER_YEAR;

                // No month field in year interval type
                intervalMonth = 0;
                break;
            case INTERVAL_MONTH:
                // Year 2 with month 5 gives 29 months.
                intervalMonth = month + year * MONTHS_PER_YEAR;
                // No year field in month interval type
                intervalYear = 0;
                break;
            case INTERVAL_YEAR_TO_MONTH:
                // Year 1 with month 14 gives 2 years 2 months.
                intervalYear = year + month / MONTHS_PER_YEAR;
                intervalMonth = month % MONTHS_PER_YEAR;
                break;
            default:
                throw new RuntimeException("Unexpected Failure. Interval Type not supported.");
        }

        // Check to see if any of the fields overflowed
        if (intervalYear < 0) {
            throw new IllegalArgumentException(VDriver.s_msgSrc.loadMessage(
                    s_locale, 101,
                    VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "years"));
        } else if (intervalMonth < 0) {
            throw new IllegalArgumentException(VDriver.s_msgSrc.loadMessage(
                    s_locale, 101,
                    VMessageKey.ERROR_INTERVAL_FIELD_OVERFLOW.toString(), "months"));
        }
        // The fields are written only after every check passes, so a rejected value leaves the
        // previous year and month in place.
        super.setYear(intervalYear);
        super.setMonth(intervalMonth);
    }

    /**
     * This is static so it can run inside the super(...) argument list, before the instance
     * exists.
     */
    private static int checkType(int intervalType) {
        switch(intervalType) {
            case VerticaYearMonthInterval.INTERVAL_YEAR:
            case VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH:
            case VerticaYearMonthInterval.INTERVAL_MONTH:
                return intervalType;
            default:
                throw new IllegalArgumentException(VDriver.s_msgSrc.loadMessage(
                        s_locale, 101,
                        VMessageKey.ERROR_INVALID_INTERVAL_TYPE.toString(), intervalType+""));
        }
    }

    /**
     * Returns if a give interval type is a month year interval
     *
     * @param intervalType
     *      The interval type to check
     * @return boolean stating if the interval type is a month year interval
     */
    public static boolean isYearMonthInterval(int intervalType) {
        // Accepts the same three types as checkType, but returns false instead of throwing.
        switch(intervalType) {
            case INTERVAL_MONTH:
            case INTERVAL_YEAR_TO_MONTH:
            case INTERVAL_YEAR:
                return true;
            default:
                return false;
        }
    }

}
