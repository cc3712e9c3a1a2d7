/*
 * Turns the cause into text once, at construction, and sends it as one NUL-ended string.
 */
package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * CopyError 'f': the client aborts a COPY LOCAL, giving its cause.
 */
public class CopyErrorRequestMessage extends RequestMessage {
   private final String m_cause;

   public CopyErrorRequestMessage(Throwable cause) {
      super(MessageType.CopyError);
      // A null cause gives a fixed text, and a cause whose message is null is sent as its
      // toString.
      m_cause = cause == null ? "COPY aborted by the client"
         : cause.getMessage() == null ? cause.toString() : cause.getMessage();
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      writeString(body, m_cause);
   }
}
