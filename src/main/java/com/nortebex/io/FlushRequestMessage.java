package com.nortebex.io;

/**
 * Flush 'H': asks the server to send what it has pending.
 */
public class FlushRequestMessage extends RequestMessage {
   public FlushRequestMessage() {
      super(MessageType.Flush);
   }
}
