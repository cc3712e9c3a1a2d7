package com.nortebex.dsi.core.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings a connect asks for, by name (names compared ignoring case).
 */
public class ConnSettingRequestMap {
   private final Map<String, Variant> m_settings = new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);

   public void setProperty(String key, Variant value) {
      m_settings.put(key, value);
   }

   /** The value of key, or null when it is not set. */
   public Variant getProperty(String key) {
      return m_settings.get(key);
   }

   public boolean containsKey(String key) {
      return m_settings.containsKey(key);
   }
}
