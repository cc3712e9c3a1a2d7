package com.nortebex.io;

import java.io.DataOutputStream;

/**
 * Flush 'H': asks the server to send what it has pending.
 */
public class FlushRequestMessage extends RequestMessage {
   public FlushRequestMessage() {
      super(MessageType.Flush);
   }

   @Override
   protected void writeBody(DataOutputStream body) {
   }
}
