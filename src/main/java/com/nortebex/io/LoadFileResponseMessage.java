package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * LoadFile 'L': the server asks for the contents of one verified COPY LOCAL input file.
 */
public class LoadFileResponseMessage extends ResponseMessage {
   private final String m_fileName;

   LoadFileResponseMessage(ByteBuffer body) {
      m_fileName = readString(body);
   }

   @Override
   public MessageType getType() {
      return MessageType.LoadFile;
   }

   public String getFileName() {
      return m_fileName;
   }
}
