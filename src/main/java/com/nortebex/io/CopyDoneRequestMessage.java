package com.nortebex.io;

/**
 * CopyDone 'c': ends a COPY LOCAL.
 */
public class CopyDoneRequestMessage extends RequestMessage {
   public CopyDoneRequestMessage() {
      super(MessageType.CopyDone);
   }
}
