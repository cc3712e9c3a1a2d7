package com.nortebex.io;

/**
 * The typed messages of the wire protocol (PostgreSQL 3.0 framing: Byte type, Int32 length counting itself, body;
 * integers big-endian; String = UTF-8 ended by NUL). Each constant carries its type byte and its direction.
 * <pre>
 * Untyped (client): Startup Int32 len, Int32 196608, key\0value\0 pairs, \0 (user, database, client_label,
 *   protocol_version = decimal (major&lt;&lt;16)|minor, autocommit on|off, mars on (only when mars=true), client_type JDBC);
 *   SSLRequest 80877103 (answer byte 'S' or 'N'); CancelRequest 80877102, Int32 pid, Int32 key (new socket);
 *   load balance Int32 8, Int32 80936960 (answer 'Y' Int32 len, Int32 port, String host | 'N').
 * Server:
 *   'R' Authentication  Int32 code: 0 ok, 3 cleartext, 5 MD5 / 13 SHA-512 + 4-byte salt, 7 GSS, 8 GSS continue + token, 12 OAuth
 *   'S' ParameterStatus String name, String value (protocol_version, server_version, standard_conforming_strings,
 *       timezone, MARS)
 *   'K' BackendKeyData  Int32 pid, Int32 key          'Z' ReadyForQuery Byte 'I'|'T'|'E'
 *   'E' Error / 'N' Notice  (Byte code, String)* Byte 0; codes S severity, C SQLSTATE, M message, D detail, H hint,
 *       V Vertica error code as decimal text
 *   'T' RowDescription  Int16 n; per column String name, String schema, String table, Int32 type OID (BaseDataOID),
 *       Int32 typmod, Int16 type length, Int16 nullable, Int16 format (0 text, 1 binary)
 *   'D' DataRow  Int16 n; per column Int32 len (-1 NULL), bytes      'C' CommandComplete String tag
 *   'I' EmptyQuery  '1' ParseComplete  '2' BindComplete  '3' CloseComplete  'n' NoData  's' PortalSuspended
 *   't' ParameterDescription Int16 n, n x Int32 OID           'G' CopyIn Byte 0, Int16 0
 *   'F' VerifyFiles Int16 n, n x String file or glob (0 = STDIN), String rejected-data file, String exceptions file
 *   'L' LoadFile String file      'J' ServerEndOfBatch      'k' ServerCopyDone
 *   'O' WriteFile String file; non-empty: Int32 len + bytes to append; empty: Int32 n, n x Int64 rejected rows
 *       (0-based within the batch)
 *   'M' MarsResponse Int32 status (bit 1 = rows remain), Int32 result id, Int64 remaining rows
 * Client:
 *   'Q' Query String     'P' Parse String stmt, String sql, Int16 n, n x Int32 OID
 *   'B' Bind String portal, String stmt, Int16 n, per param Int32 OID, Int32 len (-1 NULL), text bytes;
 *       Int16 result format
 *   'D' Describe Byte 'S'|'P', String name     'E' Execute String portal, Int32 max rows (0 all)
 *   'S' Sync  'H' Flush  'C' Close Byte 'S'|'P', String name  'X' Terminate  'p' Password String or token bytes
 *       (MD5 / SHA-512 logins: "md5" / "sha512" + hex(H(hex(H(password + user)) + salt)))
 *   'F' VerifiedFiles Int16 n, n x (String canonical path, Int64 size)
 *   'd' CopyData raw bytes (batch rows: per row Int16 n, per field Int32 len (-1 NULL), UTF-8 text)
 *   'j' EndOfBatch  'c' CopyDone  'f' CopyError String cause
 *   'm' MarsRequest Int32 result id, Int32 request (5 fetch, 2 close), Int64 rows
 * </pre>
 */
public enum MessageType {
   Authentication('R', true),
   ParameterStatus('S', true),
   BackendKeyData('K', true),
   ReadyForQuery('Z', true),
   Error('E', true),
   Notice('N', true),
   RowDescription('T', true),
   DataRow('D', true),
   CommandComplete('C', true),
   EmptyQuery('I', true),
   ParseComplete('1', true),
   BindComplete('2', true),
   CloseComplete('3', true),
   NoData('n', true),
   PortalSuspended('s', true),
   ParameterDescription('t', true),
   CopyIn('G', true),
   VerifyFiles('F', true),
   LoadFile('L', true),
   WriteFile('O', true),
   ServerEndOfBatch('J', true),
   ServerCopyDone('k', true),
   MarsResponse('M', true),

   Query('Q', false),
   Parse('P', false),
   Bind('B', false),
   Describe('D', false),
   Execute('E', false),
   Sync('S', false),
   Flush('H', false),
   Close('C', false),
   Terminate('X', false),
   Password('p', false),
   VerifiedFiles('F', false),
   CopyData('d', false),
   EndOfBatch('j', false),
   CopyDone('c', false),
   CopyError('f', false),
   MarsRequest('m', false);

   private static final MessageType[] s_serverTypes = new MessageType[128];

   static {
      for (MessageType t : values()) {
         if (t.m_fromServer) {
            s_serverTypes[t.m_typeByte] = t;
         }
      }
   }

   private final char m_typeByte;
   private final boolean m_fromServer;

   MessageType(char typeByte, boolean fromServer) {
      m_typeByte = typeByte;
      m_fromServer = fromServer;
   }

   public char getTypeByte() {
      return m_typeByte;
   }

   /**
    * The server message type of a type byte, or null if none.
    */
   public static MessageType fromServerByte(int b) {
      return b >= 0 && b < 128 ? s_serverTypes[b] : null;
   }
}
