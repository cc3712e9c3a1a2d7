package com.nortebex.dsi.core.utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The connection settings not given in a request: required ones the connect still needs, and optional ones.
 */
public class ConnSettingResponseMap {
   private final Map<String, ConnectionSetting> m_settings = new LinkedHashMap<String, ConnectionSetting>();

   public void setProperty(String key, ConnectionSetting setting) {
      m_settings.put(key, setting);
   }

   public ConnectionSetting getProperty(String key) {
      return m_settings.get(key);
   }

   public Iterator<String> getKeysIterator() {
      return m_settings.keySet().iterator();
   }
}
