/*
 * Holds a year-month interval as a type code and sign, both fixed at construction, plus year and
 * month fields that have setters. Code that normalises the span can therefore rewrite year and
 * month in place while the type and sign stay as built.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * Fields of a year-month interval (type codes 101, 102, 107); subclasses normalise them.
 */
public class DSIMonthSpan {
   private final int m_intervalType;
   private int m_year;
   private int m_month;
   private final boolean m_isNegative;

   public DSIMonthSpan(int intervalType, int year, int month, boolean isNegative) {
      m_intervalType = intervalType;
      m_year = year;
      m_month = month;
      m_isNegative = isNegative;
   }

   public int getIntervalType() {
      return m_intervalType;
   }

   public int getYear() {
      return m_year;
   }

   public int getMonth() {
      return m_month;
   }

   public boolean isNegative() {
      return m_isNegative;
   }

   public void setYear(int year) {
      m_year = year;
   }

   public void setMonth(int month) {
      m_month = month;
   }
}
