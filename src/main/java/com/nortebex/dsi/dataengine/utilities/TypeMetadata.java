package com.nortebex.dsi.dataengine.utilities;

/**
 * The SQL type (java.sql.Types code) of a metadata column or parameter.
 */
public class TypeMetadata {
   private final short m_type;

   public TypeMetadata(short type) {
      m_type = type;
   }

   public short getType() {
      return m_type;
   }
}
