package com.nortebex.dsi.core.impl;

import com.nortebex.support.LogLevel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The connection log: writes "timestamp LEVEL thread message" lines to &lt;log path&gt;/&lt;file name&gt; for the
 * levels up to the set one, and only for callers under the set package. The file is opened on the first write.
 */
public class DSILogger {
   private static final String LOG_UTILITIES = "com.nortebex.support.LogUtilities";

   private final String m_fileName;
   private volatile LogLevel m_level = LogLevel.OFF;
   private volatile String m_package = "";
   private String m_dir = "";
   private BufferedWriter m_writer;
   private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

   public DSILogger(String fileName) {
      m_fileName = fileName;
   }

   public LogLevel getLogLevel() {
      return m_level;
   }

   public void setLogLevel(LogLevel level) {
      m_level = level == null ? LogLevel.OFF : level;
   }

   public void setLogPackage(String logPackage) {
      m_package = logPackage == null ? "" : logPackage;
   }

   /**
    * Sets the folder of the log file ("" = the working directory); a file already open is moved there.
    */
   public synchronized void setLogPath(String dir) {
      String newDir = dir == null ? "" : dir;
      if (m_writer != null && !newDir.equals(m_dir)) {
         try {
            m_writer.close();
            Files.move(Paths.get(m_dir, m_fileName), Paths.get(newDir, m_fileName));
         } catch (IOException e) {
            // the next write opens the file in the new folder
         }
         m_writer = null;
      }
      m_dir = newDir;
   }

   public boolean isEnabled(LogLevel level) {
      return level != LogLevel.OFF && level.ordinal() <= m_level.ordinal();
   }

   public void log(LogLevel level, String message) {
      if (!isEnabled(level) || !isCallerLogged()) {
         return;
      }
      synchronized (this) {
         try {
            if (m_writer == null) {
               Path file = Paths.get(m_dir, m_fileName);
               m_writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            m_writer.write(m_dateFormat.format(new Date()) + " " + level + " " + Thread.currentThread().getName()
                  + " " + message);
            m_writer.newLine();
            m_writer.flush();
         } catch (IOException e) {
            // logging never fails the driver
         }
      }
   }

   private boolean isCallerLogged() {
      String pkg = m_package;
      if (pkg.isEmpty()) {
         return true;
      }
      String caller = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
            .filter(name -> !name.startsWith(LOG_UTILITIES) && !name.equals(DSILogger.class.getName()))
            .findFirst().orElse(""));
      return caller.equals(pkg) || caller.startsWith(pkg.endsWith(".") ? pkg : pkg + ".");
   }
}
