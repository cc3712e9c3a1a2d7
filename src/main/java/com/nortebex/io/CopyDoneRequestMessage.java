package com.nortebex.io;

import java.io.DataOutputStream;

/**
 * CopyDone 'c': ends a COPY LOCAL.
 */
public class CopyDoneRequestMessage extends RequestMessage {
   public CopyDoneRequestMessage() {
      super(MessageType.CopyDone);
   }

   @Override
   protected void writeBody(DataOutputStream body) {
   }
}
