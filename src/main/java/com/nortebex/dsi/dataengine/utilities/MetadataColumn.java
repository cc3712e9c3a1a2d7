package com.nortebex.dsi.dataengine.utilities;

/**
 * A column of a JDBC metadata result: its JDBC name, SQL type and the tag of the metadata source column
 * that fills it.
 */
public class MetadataColumn {
   private final String m_name;
   private final TypeMetadata m_type;
   private final MetadataSourceColumnTag m_tag;

   public MetadataColumn(String name, short sqlType, MetadataSourceColumnTag tag) {
      m_name = name;
      m_type = new TypeMetadata(sqlType);
      m_tag = tag;
   }

   public String getName() {
      return m_name;
   }

   public TypeMetadata getTypeMetadata() {
      return m_type;
   }

   /** IDENTIFIER_TYPE_TAG marks a column that is always NULL (getMetadata leaves the wrapper as it is). */
   public MetadataSourceColumnTag getColumnTag() {
      return m_tag;
   }
}
