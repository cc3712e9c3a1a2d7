package com.nortebex.localization;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads message texts from the catalogue com/nortebex/localization/messages.properties and fills in their
 * {0}-style parameters.
 */
public class MessageSource {
   private static final String BUNDLE = "com.nortebex.localization.messages";

   /**
    * Returns the text of key with params filled in. A null locale means the default locale; a String[] param
    * is flattened into its elements; a key missing from the catalogue is returned as given.
    */
   public String loadMessage(Locale locale, int componentId, String key, Object... params) {
      String pattern;
      try {
         pattern = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale).getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
      List<Object> args = new ArrayList<Object>();
      if (params != null) {
         for (Object p : params) {
            if (p instanceof String[]) {
               for (String s : (String[])p) {
                  args.add(s);
               }
            } else {
               args.add(p);
            }
         }
      }
      return new MessageFormat(pattern, Locale.ROOT).format(args.toArray());
   }
}
