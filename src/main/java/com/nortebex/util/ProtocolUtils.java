/*
 * Packs a dotted protocol version into one int whose order follows version order.
 */
package com.nortebex.util;

/**
 * Protocol version helpers.
 */
public final class ProtocolUtils {
   private ProtocolUtils() {
   }

   /**
    * "MAJOR.MINOR" -> (MAJOR << 16) | MINOR, e.g. "3.5" -> 196613.
    */
   public static int protocolStrToInt(String version) {
      // The text must contain a dot; without one, substring throws.
      int dot = version.indexOf('.');
      return Integer.parseInt(version.substring(0, dot).trim()) << 16
         | Integer.parseInt(version.substring(dot + 1).trim());
   }
}
