package com.nortebex.support;

/**
 * Log levels, ordered from OFF to the most verbose (TRACE); a logger at level L logs messages of levels
 * 1..L.ordinal().
 */
public enum LogLevel {
   OFF,
   ERROR,
   WARNING,
   INFO,
   DEBUG,
   TRACE;

   /**
    * Parses a level name case-insensitively ("off" .. "trace"); an unknown or null name gives OFF.
    */
   public static LogLevel getLogLevel(String name) {
      if (name != null) {
         for (LogLevel level : values()) {
            if (level.name().equalsIgnoreCase(name.trim())) {
               return level;
            }
         }
      }
      return OFF;
   }
}
