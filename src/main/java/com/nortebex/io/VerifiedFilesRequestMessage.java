package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * VerifiedFiles 'F': the client's answer to VerifyFiles, the expanded input files with their sizes.
 */
public class VerifiedFilesRequestMessage extends RequestMessage {
   private final File[] m_files;

   public VerifiedFilesRequestMessage(File[] files) {
      super(MessageType.VerifiedFiles);
      m_files = files;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      body.writeShort(m_files.length);
      for (File f : m_files) {
         writeString(body, f.getCanonicalPath());
         body.writeLong(f.length());
      }
   }
}
