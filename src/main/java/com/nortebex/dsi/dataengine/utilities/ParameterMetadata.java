package com.nortebex.dsi.dataengine.utilities;

/**
 * A parameter of a prepared statement as the server described it.
 */
public class ParameterMetadata {
   /**
    * Immutable: every field is final and set once by the constructor. Values are stored as given
    * and are not checked against the ranges documented on the constructor.
    */
   private final int m_parameterNumber;
   private final int m_sqlType;
   private final String m_typeName;
   private final int m_nullable;
   private final int m_precision;
   private final int m_scale;

   /**
    * @param parameterNumber 1-based position
    * @param sqlType java.sql.Types code
    * @param nullable a java.sql.ParameterMetaData parameterNullable* value
    */
   public ParameterMetadata(int parameterNumber, int sqlType, String typeName, int nullable,
                            int precision, int scale) {
      m_parameterNumber = parameterNumber;
      m_sqlType = sqlType;
      m_typeName = typeName;
      m_nullable = nullable;
      m_precision = precision;
      m_scale = scale;
   }

   public int getParameterNumber() {
      return m_parameterNumber;
   }

   public int getSqlType() {
      return m_sqlType;
   }

   public String getTypeName() {
      return m_typeName;
   }

   public int getNullable() {
      return m_nullable;
   }

   public int getPrecision() {
      return m_precision;
   }

   public int getScale() {
      return m_scale;
   }
}
