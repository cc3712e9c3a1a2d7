package com.nortebex.io;

import java.io.DataOutputStream;

/**
 * Sync 'S': ends an extended-protocol exchange; the server answers ReadyForQuery.
 */
public class SyncRequestMessage extends RequestMessage {
   public SyncRequestMessage() {
      super(MessageType.Sync);
   }

   @Override
   protected void writeBody(DataOutputStream body) {
   }
}
