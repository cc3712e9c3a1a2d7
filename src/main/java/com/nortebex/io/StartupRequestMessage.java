/*
 * Builds the untyped first message: the protocol number, then each parameter as a NUL-ended key
 * and value, then one closing NUL byte.
 */
package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Startup (untyped): protocol 3.0 and the session parameters, in order.
 */
public class StartupRequestMessage extends RequestMessage {
   private static final int PROTOCOL_3_0 = 196608;
   private final Map<String, String> m_params;

   public StartupRequestMessage(Map<String, String> params) {
      // A null type makes writeFrame skip the type byte, leaving only the length word and the
      // body.
      super(null);
      m_params = params;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      body.writeInt(PROTOCOL_3_0);
      for (Map.Entry<String, String> e : m_params.entrySet()) {
         writeString(body, e.getKey());
         writeString(body, e.getValue());
      }
      body.writeByte(0);
   }
}
