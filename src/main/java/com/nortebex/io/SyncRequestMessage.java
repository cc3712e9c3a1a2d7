package com.nortebex.io;

/**
 * Sync 'S': ends an extended-protocol exchange; the server answers ReadyForQuery.
 */
public class SyncRequestMessage extends RequestMessage {
   public SyncRequestMessage() {
      super(MessageType.Sync);
   }
}
