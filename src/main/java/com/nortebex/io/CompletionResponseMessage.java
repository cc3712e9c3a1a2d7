package com.nortebex.io;

/**
 * A message whose body the driver does not read (ParseComplete, BindComplete, CloseComplete, CommandComplete,
 * EmptyQuery, NoData, PortalSuspended, CopyIn, ServerEndOfBatch, ServerCopyDone); the type tells them apart.
 */
public class CompletionResponseMessage extends ResponseMessage {
   private final MessageType m_type;

   CompletionResponseMessage(MessageType type) {
      m_type = type;
   }

   @Override
   public MessageType getType() {
      return m_type;
   }
}
