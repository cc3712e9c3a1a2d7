package com.nortebex.dsi.core.utilities;

import java.util.ArrayList;

/**
 * A connection setting reported back by updateConnectionSettings: whether it is required, its description and
 * its legal values (null = free-form).
 */
public class ConnectionSetting {
   private final boolean m_required;
   private String m_label;
   private ArrayList<Variant> m_values;

   public ConnectionSetting(boolean required) {
      m_required = required;
   }

   public void setLabel(String label) {
      m_label = label;
   }

   public void setValues(ArrayList<Variant> values) {
      m_values = values;
   }
}
