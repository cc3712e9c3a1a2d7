package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * Authentication 'R': the login request code (0 ok, 3 cleartext, 5 MD5, 7/8 GSS, 12 OAuth, 13 SHA-512) and its
 * data (the salt, a token).
 */
public class AuthenticationResponseMessage extends ResponseMessage {
   public static final int AUTH_OK = 0;
   public static final int AUTH_CLEARTEXT = 3;
   public static final int AUTH_MD5 = 5;
   public static final int AUTH_GSS = 7;
   public static final int AUTH_GSS_CONTINUE = 8;
   public static final int AUTH_OAUTH = 12;
   public static final int AUTH_SHA512 = 13;

   private final int m_code;
   private final byte[] m_data;

   AuthenticationResponseMessage(ByteBuffer body) {
      m_code = body.getInt();
      m_data = readBytes(body, body.remaining());
   }

   @Override
   public MessageType getType() {
      return MessageType.Authentication;
   }

   public int getCode() {
      return m_code;
   }

   public byte[] getData() {
      return m_data;
   }
}
