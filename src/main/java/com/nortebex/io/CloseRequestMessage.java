/*
 * Sends one flag byte and a NUL-ended name as the body; the caller picks the message type, so
 * Describe shares this writer.
 */
package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Close 'C': closes a prepared statement ('S') or a portal ('P').
 */
public class CloseRequestMessage extends RequestMessage {
   private final String m_name;
   private final boolean m_isStatement;

   public CloseRequestMessage(String name, boolean isStatement) {
      this(MessageType.Close, name, isStatement);
   }

   /**
    * Subclasses pass their own type here, and the body layout stays the same.
    */
   protected CloseRequestMessage(MessageType type, String name, boolean isStatement) {
      super(type);
      m_name = name;
      m_isStatement = isStatement;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      body.writeByte(m_isStatement ? 'S' : 'P');
      writeString(body, m_name);
   }
}
