package com.nortebex.io;

/**
 * PortalSuspended 's': an Execute stopped at its row limit.
 */
public class PortalSuspendedResponseMessage extends ResponseMessage {
   @Override
   public MessageType getType() {
      return MessageType.PortalSuspended;
   }
}
