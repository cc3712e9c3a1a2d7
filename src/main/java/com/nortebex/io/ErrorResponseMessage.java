package com.nortebex.io;

import com.nortebex.util.ServerErrorData;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * ErrorResponse 'E' or NoticeResponse 'N': coded fields (S severity, C SQLSTATE, M message, D detail, H hint,
 * V Vertica error code).
 */
public class ErrorResponseMessage extends ResponseMessage {
   private final MessageType m_type;
   private final ServerErrorData m_errorData;

   ErrorResponseMessage(MessageType type, ByteBuffer body) {
      m_type = type;
      Map<Character, String> fields = new HashMap<Character, String>();
      byte code;
      while ((code = body.get()) != 0) {
         fields.put((char)code, readString(body));
      }
      int errorCode = 0;
      try {
         errorCode = Integer.parseInt(fields.getOrDefault('V', "0").trim());
      } catch (NumberFormatException e) {
         // Not a number: no code.
      }
      m_errorData = new ServerErrorData(fields.get('S'), fields.get('C'), fields.get('M'), fields.get('D'),
         fields.get('H'), errorCode);
   }

   @Override
   public MessageType getType() {
      return m_type;
   }

   public ServerErrorData getErrorData() {
      return m_errorData;
   }

   @Override
   public String toString() {
      return m_type + ": " + m_errorData;
   }
}
