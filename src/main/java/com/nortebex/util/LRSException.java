package com.nortebex.util;

/**
 * A resource was requested while the connection is still streaming a large result set.
 */
public class LRSException extends ClientException {
   private static final long serialVersionUID = 1L;

   public LRSException(String resource, long resultBufferSize) {
      super("HY000", 0, "Cannot use " + resource + " while a large result set is being read (result buffer size "
         + resultBufferSize + "); read or close the open result first");
   }
}
