/*
 * Reads a session parameter report as two NUL-ended strings, name then value, and exposes them
 * unchanged.
 */
package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * ParameterStatus 'S': the server reports a session parameter.
 */
public class ParameterStatusResponseMessage extends ResponseMessage {
   private final String m_name;
   private final String m_value;

   ParameterStatusResponseMessage(ByteBuffer body) {
      // The name comes first on the wire, so it must be read before the value.
      m_name = readString(body);
      m_value = readString(body);
   }

   @Override
   public MessageType getType() {
      return MessageType.ParameterStatus;
   }

   public String getName() {
      return m_name;
   }

   public String getValue() {
      return m_value;
   }
}
