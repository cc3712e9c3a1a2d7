/*
 * Routes messages to a DSILogger, checking first that the logger exists and has the level enabled,
 * so a null logger or a disabled level costs only that check. The Throwable and function-entrance
 * variants build their text, a full stack trace or the caller's name and arguments, only after
 * passing the same check.
 */
package com.nortebex.support;

import com.nortebex.dsi.core.impl.DSILogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Static helpers that write to a DSILogger; a null logger is ignored.
 */
public final class LogUtilities {
   private LogUtilities() {
   }

   public static void logError(String message, DSILogger log) {
      log(LogLevel.ERROR, message, log);
   }

   public static void logError(Throwable t, DSILogger log) {
      if (isOn(LogLevel.ERROR, log)) {
         StringWriter sw = new StringWriter();
         t.printStackTrace(new PrintWriter(sw));
         log.log(LogLevel.ERROR, sw.toString());
      }
   }

   public static void logWarning(String message, DSILogger log) {
      log(LogLevel.WARNING, message, log);
   }

   public static void logInfo(String message, DSILogger log) {
      log(LogLevel.INFO, message, log);
   }

   public static void logDebug(String message, DSILogger log) {
      log(LogLevel.DEBUG, message, log);
   }

   public static void logTrace(String message, DSILogger log) {
      log(LogLevel.TRACE, message, log);
   }

   /**
    * Logs at TRACE the calling class.method and the given arguments.
    */
   public static void logFunctionEntrance(DSILogger log, Object... args) {
      if (isOn(LogLevel.TRACE, log)) {
         // walk starts at this method's own frame, so skip(1) yields its caller; orElse(null)
         // covers an empty stream.
         StackWalker.StackFrame caller = StackWalker.getInstance()
            .walk(frames -> frames.skip(1).findFirst()).orElse(null);
         String where = caller == null ? "?" : caller.getClassName() + "." + caller.getMethodName();
         // deepToString gives "[a, b]", and the brackets are cut off; with no arguments "[]"
         // leaves empty parentheses.
         String params = Arrays.deepToString(args);
         log.log(LogLevel.TRACE, where + "(" + params.substring(1, params.length() - 1) + ")");
      }
   }

   private static void log(LogLevel level, String message, DSILogger log) {
      if (isOn(level, log)) {
         log.log(level, message);
      }
   }

   private static boolean isOn(LogLevel level, DSILogger log) {
      return log != null && log.isEnabled(level);
   }
}
