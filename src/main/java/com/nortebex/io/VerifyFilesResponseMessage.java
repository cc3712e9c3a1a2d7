/*
 * Reads an Int16 count of input names, that many NUL-ended strings, then the rejected-data and
 * exceptions file names, keeping each as sent for the getters.
 */
package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * VerifyFiles 'F': the COPY LOCAL input files or globs (none = STDIN), the rejected-data and exceptions files.
 */
public class VerifyFilesResponseMessage extends ResponseMessage {
   private final String[] m_inputFileNames;
   private final String m_rejectionsFileName;
   private final String m_exceptionsFileName;

   VerifyFilesResponseMessage(ByteBuffer body) {
      // With a count of 2, the body holds four strings in all: two inputs, then the two output
      // file names.
      m_inputFileNames = new String[body.getShort()];
      for (int i = 0; i < m_inputFileNames.length; i++) {
         m_inputFileNames[i] = readString(body);
      }
      m_rejectionsFileName = readString(body);
      m_exceptionsFileName = readString(body);
   }

   @Override
   public MessageType getType() {
      return MessageType.VerifyFiles;
   }

   public String[] getInputFileNames() {
      return m_inputFileNames;
   }

   public String getRejectionsFileName() {
      return m_rejectionsFileName;
   }

   public String getExceptionsFileName() {
      return m_exceptionsFileName;
   }
}
