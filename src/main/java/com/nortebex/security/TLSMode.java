package com.nortebex.security;

import java.util.Locale;

/**
 * TLS modes of the tlsmode connection property.
 */
public enum TLSMode {
   DISABLE,
   PREFER,
   REQUIRE,
   VERIFY_CA,
   VERIFY_FULL;

   /**
    * Parses "disable", "prefer", "require", "verify-ca" or "verify-full", case-insensitively.
    */
   public static TLSMode fromString(String mode) {
      for (TLSMode m : values()) {
         if (m.toString().equalsIgnoreCase(mode)) {
            return m;
         }
      }
      throw new IllegalArgumentException("Invalid TLS mode: " + mode);
   }

   public boolean requireEncryption() {
      return this == REQUIRE || this == VERIFY_CA || this == VERIFY_FULL;
   }

   @Override
   public String toString() {
      return name().toLowerCase(Locale.ROOT).replace('_', '-');
   }
}
