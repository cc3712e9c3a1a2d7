package com.nortebex.dsi.core.utilities;

/**
 * A client info property a connection supports, and its current value.
 */
public class ClientInfoData {
   private final String m_name;
   private final int m_maxLength;
   private final String m_defaultValue;
   private final String m_description;
   private String m_value;

   public ClientInfoData(String name, int maxLength, String defaultValue, String description) {
      m_name = name;
      m_maxLength = maxLength;
      m_defaultValue = defaultValue;
      m_description = description;
      m_value = defaultValue;
   }

   public String getName() {
      return m_name;
   }

   public int getMaxLength() {
      return m_maxLength;
   }

   public String getDefaultValue() {
      return m_defaultValue;
   }

   public String getDescription() {
      return m_description;
   }

   public String getValue() {
      return m_value;
   }

   public void setValue(String value) {
      m_value = value;
   }
}
