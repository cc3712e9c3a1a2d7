package com.nortebex.io;

import java.io.DataOutputStream;

/**
 * Terminate 'X': ends the session.
 */
public class TerminateRequestMessage extends RequestMessage {
   public TerminateRequestMessage() {
      super(MessageType.Terminate);
   }

   @Override
   protected void writeBody(DataOutputStream body) {
   }
}
