package com.nortebex.io;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.TypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A message the driver sends: its type (null for the untyped startup-phase messages) and its body writer.
 */
public abstract class RequestMessage {
   private final MessageType m_type;

   protected RequestMessage(MessageType type) {
      m_type = type;
   }

   /**
    * The message type, or null for an untyped message.
    */
   public MessageType getType() {
      return m_type;
   }

   /**
    * Writes the message body (everything after the length word); none by default.
    */
   protected void writeBody(DataOutputStream body) throws IOException, ErrorException {
   }

   /**
    * Writes the framed message: type byte (if typed), Int32 length, body.
    */
   void send(OutputStream out) throws IOException, ErrorException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      writeBody(new DataOutputStream(bytes));
      writeFrame(out, m_type, bytes.toByteArray(), bytes.size());
   }

   static void writeFrame(OutputStream out, MessageType type, byte[] body, int len) throws IOException {
      DataOutputStream data = new DataOutputStream(out);
      if (type != null) {
         data.writeByte(type.getTypeByte());
      }
      data.writeInt(len + 4);
      data.write(body, 0, len);
   }

   protected static void writeString(DataOutputStream out, String s) throws IOException {
      out.write(s.getBytes(StandardCharsets.UTF_8));
      out.writeByte(0);
   }

   /** Writes a parameter or batch value: Int32 length (-1 NULL) and its UTF-8 text. */
   protected static void writeValue(DataOutputStream out, DataWrapper value) throws IOException {
      String text = value == null ? null : TypeUtils.serialize(value);
      if (text == null) {
         out.writeInt(-1);
      } else {
         byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
         out.writeInt(bytes.length);
         out.write(bytes);
      }
   }
}
