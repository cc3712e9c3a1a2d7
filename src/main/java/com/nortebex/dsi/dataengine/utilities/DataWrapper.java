/*
 * Carries one typed value: IResultSet.getData and IMetadataSource.getMetadata fill it, and
 * BindRequestMessage reads it. Typed setters record the SQL type code and normalise the Java class
 * of the value, and typed getters check that class before casting. A fresh wrapper reads as NULL,
 * and any setter overwrites both type and value.
 */
package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;

import java.sql.Types;

/**
 * One value with its SQL type (java.sql.Types code, or 101-113 for intervals). Integer types are stored as Long,
 * floating types as Double, character types as String; null is SQL NULL.
 */
public class DataWrapper {
   /**
    * A fresh wrapper has type Types.NULL and a null value, so isNull is true until a setter runs.
    */
   private int m_type = Types.NULL;
   private Object m_value;

   public void setData(int sqlType, Object value) {
      m_type = sqlType;
      m_value = value;
   }

   /**
    * Keeps the given type even for NULL, so a NULL parameter still reports its declared SQL type
    * through getType.
    */
   public void setNull(int sqlType) {
      setData(sqlType, null);
   }

   public Object getObject() {
      return m_value;
   }

   public int getType() {
      return m_type;
   }

   public boolean isNull() {
      return m_value == null;
   }

   public void setChar(String value) {
      setData(Types.CHAR, value);
   }

   public void setVarChar(String value) {
      setData(Types.VARCHAR, value);
   }

   public void setLongVarChar(String value) {
      setData(Types.LONGVARCHAR, value);
   }

   /**
    * Small integers are widened to Long and setReal widens to Double, so getInteger and getDouble
    * each read a whole family with one class check.
    */
   public void setTinyInt(short value) {
      setData(Types.TINYINT, (long)value);
   }

   public void setSmallInt(int value) {
      setData(Types.SMALLINT, (long)value);
   }

   public void setReal(float value) {
      setData(Types.REAL, (double)value);
   }

   public String getVarChar() throws IncorrectTypeException {
      return get(String.class);
   }

   public String getLongVarChar() throws IncorrectTypeException {
      return get(String.class);
   }

   public Long getInteger() throws IncorrectTypeException {
      return get(Long.class);
   }

   public Double getDouble() throws IncorrectTypeException {
      return get(Double.class);
   }

   /**
    * Rejects only a non-null value of another class. Null passes and casts to null, so getInteger
    * on a NULL returns null. After setVarChar("5"), getInteger throws, because the value is a
    * String.
    */
   private <T> T get(Class<T> family) throws IncorrectTypeException {
      if (m_value != null && !family.isInstance(m_value)) {
         throw new IncorrectTypeException("Value of SQL type " + m_type + " is not a " + family.getSimpleName());
      }
      return family.cast(m_value);
   }
}
