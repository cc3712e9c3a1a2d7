package com.nortebex.io;

/**
 * Terminate 'X': ends the session.
 */
public class TerminateRequestMessage extends RequestMessage {
   public TerminateRequestMessage() {
      super(MessageType.Terminate);
   }
}
