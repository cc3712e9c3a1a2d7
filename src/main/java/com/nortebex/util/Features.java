/*
 * Packs each feature's minimum protocol version once, when the enum is initialised, and compares a
 * session's packed version against it.
 */
package com.nortebex.util;

/**
 * Protocol features and the protocol version that brings each.
 */
public final class Features {
   private Features() {
   }

   public enum Feature {
      MARS("3.6"),
      JDBCTypes("3.12"),
      ComplexTypes("3.12");

      private final int m_minVersion;

      Feature(String minVersion) {
         // "3.12" becomes (3 << 16) | 12 = 196620, so isSupported needs only a plain integer
         // comparison.
         m_minVersion = ProtocolUtils.protocolStrToInt(minVersion);
      }
   }

   public static boolean isSupported(Feature feature, int protocolVersion) {
      return protocolVersion >= feature.m_minVersion;
   }
}
