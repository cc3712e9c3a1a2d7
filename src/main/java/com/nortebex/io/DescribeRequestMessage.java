package com.nortebex.io;

/**
 * Describe 'D': asks for the parameter and row descriptions of a prepared statement ('S') or portal ('P'); its
 * body is laid out as Close's.
 */
public class DescribeRequestMessage extends CloseRequestMessage {
   public DescribeRequestMessage(String name, boolean isStatement) {
      super(MessageType.Describe, name, isStatement);
   }
}
