package com.nortebex.io;

/**
 * ParseComplete '1', BindComplete '2' or CloseComplete '3' (no body; the type tells them apart).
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
