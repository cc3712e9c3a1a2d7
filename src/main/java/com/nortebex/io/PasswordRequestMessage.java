package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Password 'p': the answer to a password login request (cleartext, or "md5" + hex digest).
 */
public class PasswordRequestMessage extends RequestMessage {
   private final String m_password;

   public PasswordRequestMessage(String password) {
      super(MessageType.Password);
      m_password = password;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      writeString(body, m_password);
   }
}
