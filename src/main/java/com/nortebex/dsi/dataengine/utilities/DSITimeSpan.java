/*
 * Holds a day-time interval as a fixed type code plus day, hour, minute, second, fraction and sign
 * fields. Each of these fields has a setter, so code that normalises the span can rewrite every
 * part in place, including the sign.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * Fields of a day-time interval (type codes 103-106, 108-113); subclasses normalise them.
 */
public class DSITimeSpan {
   /**
    * The only field set once; every other field here has a setter.
    */
   private final int m_intervalType;
   private int m_day;
   private int m_hour;
   private int m_minute;
   private int m_second;
   private int m_fraction;
   /**
    * Unlike the sign in DSIMonthSpan, this one is not final, and setIsNegative can change it after
    * construction.
    */
   private boolean m_isNegative;

   public DSITimeSpan(int intervalType, int day, int hour, int minute, int second, int fraction, boolean isNegative) {
      m_intervalType = intervalType;
      m_day = day;
      m_hour = hour;
      m_minute = minute;
      m_second = second;
      m_fraction = fraction;
      m_isNegative = isNegative;
   }

   public int getIntervalType() {
      return m_intervalType;
   }

   public int getDay() {
      return m_day;
   }

   public int getHour() {
      return m_hour;
   }

   public int getMinute() {
      return m_minute;
   }

   public int getSecond() {
      return m_second;
   }

   public int getFraction() {
      return m_fraction;
   }

   public boolean isNegative() {
      return m_isNegative;
   }

   public void setDay(int day) {
      m_day = day;
   }

   public void setHour(int hour) {
      m_hour = hour;
   }

   public void setMinute(int minute) {
      m_minute = minute;
   }

   public void setSecond(int second) {
      m_second = second;
   }

   public void setFraction(int fraction) {
      m_fraction = fraction;
   }

   public void setIsNegative(boolean isNegative) {
      m_isNegative = isNegative;
   }
}
