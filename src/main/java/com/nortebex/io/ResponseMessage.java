/*
 * Base of the decoded server messages: subclasses name their type and parse their body with these
 * helpers, which move the buffer's position forward.
 */
package com.nortebex.io;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A message read from the server.
 */
public abstract class ResponseMessage {
   public abstract MessageType getType();

   /** Reads a NUL-terminated UTF-8 string. */
   protected static String readString(ByteBuffer body) {
      int start = body.position();
      int end = start;
      // Uses absolute gets, so the position moves only once the NUL is found.
      while (body.get(end) != 0) {
         end++;
      }
      // Decodes straight from the backing array; adding arrayOffset keeps a sliced buffer reading
      // the right bytes.
      String s = new String(body.array(), body.arrayOffset() + start, end - start, StandardCharsets.UTF_8);
      body.position(end + 1);
      return s;
   }

   /** Reads len bytes. */
   protected static byte[] readBytes(ByteBuffer body, int len) {
      byte[] bytes = new byte[len];
      body.get(bytes);
      return bytes;
   }

   @Override
   public String toString() {
      return getType().toString();
   }
}
