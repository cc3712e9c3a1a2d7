/*
 * Maps server type OIDs to JDBC type codes, type names and size facts, and JDBC codes back to
 * OIDs; getTypeName and deserialize both rely on getSQLTypeFromOID. deserialize turns one wire
 * value into a DataWrapper value: a few fixed-width values are read from their binary layout,
 * everything else is decoded as UTF-8 text and parsed by type, and parse failures become
 * ClientErrorException. getSessionParametersForDeserialize supplies the session time zone that
 * deserialize uses for TimestampTz text without an offset. serialize goes the other way, producing
 * parameter text, and stringBytesToBinary reads the \x hex form that serialize writes for byte
 * arrays.
 */
package com.nortebex.util;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.jdbc.VerticaDayTimeInterval;
import com.nortebex.jdbc.VerticaYearMonthInterval;
import com.nortebex.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between the wire values of the BaseDataOID types and DataWrapper values, and type facts derived from
 * an OID and its type modifier (numeric ((precision &lt;&lt; 16) | scale) + 4; strings and binaries length + 4;
 * times and timestamps fractional-second precision; intervals (range type &lt;&lt; 16) | precision; -1 unknown).
 */
public final class TypeUtils {
   /** Key of the session time zone (a ZoneId) in the map of getSessionParametersForDeserialize. */
   private static final String SESSION_TIMEZONE = "timezone";

   /**
    * Groups are 1 sign, 2 optional days, 3 hours, 4 minutes, 5 seconds and 6 fraction digits; "-3
    * 04:05:06.5" gives the sign, then 3, 4, 5, 6 and "5". The single leading sign covers the whole
    * value.
    */
   private static final Pattern DAY_TIME = Pattern.compile("(-)?(?:(\\d+) +)?(\\d+):(\\d+):(\\d+)(?:\\.(\\d*))?");
   /**
    * Groups are sign, years and months; "-2-3" is minus 2 years 3 months, the shape serialize
    * writes.
    */
   private static final Pattern YEAR_MONTH = Pattern.compile("(-)?(\\d+)-(\\d+)");
   /**
    * Matches a trailing numeric offset: a sign, one or two hour digits, then optional minutes and
    * seconds with or without colons, anchored at the end. "-05:30", "+0530" and "+05" all match.
    */
   private static final Pattern OFFSET = Pattern.compile("([+-])(\\d{1,2})(?::?(\\d{2}))?(?::?(\\d{2}))?$");
   /**
    * Writes six fraction digits and an offset that always has a colon, "+00:00" for zero;
    * TIMESTAMPTZ_FORMAT writes nine fraction digits.
    */
   private static final DateTimeFormatter TIMETZ_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSSxxx");
   private static final DateTimeFormatter TIMESTAMPTZ_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSSxxx");

   private TypeUtils() {
   }

   /**
    * The java.sql.Types code (or interval type 101-113) of a type OID.
    *
    * @throws IllegalArgumentException for an OID the driver does not support
    */
   public static int getSQLTypeFromOID(int oid, int typmod) throws ClientErrorException {
      // Interval OIDs take their code from the high 16 bits of typmod, which already hold the
      // interval type code. An unknown typmod (-1, read as 0), or a code from the wrong family,
      // falls back to day-to-second or year-to-month.
      switch (oid) {
         case BaseDataOID.BOOL: return Types.BOOLEAN;
         case BaseDataOID.INT8: return Types.BIGINT;
         case BaseDataOID.FLOAT8: return Types.DOUBLE;
         case BaseDataOID.CHAR: return Types.CHAR;
         case BaseDataOID.VARCHAR: return Types.VARCHAR;
         case BaseDataOID.LONGVARCHAR: return Types.LONGVARCHAR;
         case BaseDataOID.DATE: return Types.DATE;
         case BaseDataOID.TIME: return Types.TIME;
         case BaseDataOID.TIMETZ: return Types.TIME_WITH_TIMEZONE;
         case BaseDataOID.TIMESTAMP: return Types.TIMESTAMP;
         case BaseDataOID.TIMESTAMPTZ: return Types.TIMESTAMP_WITH_TIMEZONE;
         case BaseDataOID.NUMERIC: return Types.NUMERIC;
         case BaseDataOID.BINARY: return Types.BINARY;
         case BaseDataOID.VARBINARY: return Types.VARBINARY;
         case BaseDataOID.LONGVARBINARY: return Types.LONGVARBINARY;
         case BaseDataOID.UUID: return Types.OTHER;
         case BaseDataOID.INTERVAL: {
            int range = typmod == -1 ? 0 : typmod >>> 16;
            return VerticaDayTimeInterval.isDayTimeInterval(range) ? range
               : VerticaDayTimeInterval.INTERVAL_DAY_TO_SECOND;
         }
         case BaseDataOID.INTERVAL_YM: {
            int range = typmod == -1 ? 0 : typmod >>> 16;
            return VerticaYearMonthInterval.isYearMonthInterval(range) ? range
               : VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH;
         }
         // OID 0 from KNOWN_OIDS also ends up here; deserialize catches the exception and reads
         // such columns as VARCHAR.
         default:
            throw new IllegalArgumentException("Unsupported data type OID " + oid);
      }
   }

   /**
    * The type OID that carries values of a java.sql.Types code (or interval type); 0 (unspecified) if none.
    */
   public static int getOIDFromSQLType(int sqlType) {
      // The mapping is many-to-one: every integer width maps to INT8, REAL and FLOAT map to
      // FLOAT8, national strings map to the plain string OIDs, and OTHER maps to UUID.
      switch (sqlType) {
         case Types.BIT:
         case Types.BOOLEAN: return BaseDataOID.BOOL;
         case Types.TINYINT:
         case Types.SMALLINT:
         case Types.INTEGER:
         case Types.BIGINT: return BaseDataOID.INT8;
         case Types.REAL:
         case Types.FLOAT:
         case Types.DOUBLE: return BaseDataOID.FLOAT8;
         case Types.NUMERIC:
         case Types.DECIMAL: return BaseDataOID.NUMERIC;
         case Types.CHAR:
         case Types.NCHAR: return BaseDataOID.CHAR;
         case Types.VARCHAR:
         case Types.NVARCHAR: return BaseDataOID.VARCHAR;
         case Types.LONGVARCHAR:
         case Types.LONGNVARCHAR: return BaseDataOID.LONGVARCHAR;
         case Types.DATE: return BaseDataOID.DATE;
         case Types.TIME: return BaseDataOID.TIME;
         case Types.TIME_WITH_TIMEZONE: return BaseDataOID.TIMETZ;
         case Types.TIMESTAMP: return BaseDataOID.TIMESTAMP;
         case Types.TIMESTAMP_WITH_TIMEZONE: return BaseDataOID.TIMESTAMPTZ;
         case Types.BINARY: return BaseDataOID.BINARY;
         case Types.VARBINARY: return BaseDataOID.VARBINARY;
         case Types.LONGVARBINARY: return BaseDataOID.LONGVARBINARY;
         case Types.OTHER: return BaseDataOID.UUID;
         default:
            // Interval codes are recognised by family rather than by case labels; any other
            // unmapped code, such as Types.ARRAY, gives 0.
            if (VerticaYearMonthInterval.isYearMonthInterval(sqlType)) {
               return BaseDataOID.INTERVAL_YM;
            }
            return VerticaDayTimeInterval.isDayTimeInterval(sqlType) ? BaseDataOID.INTERVAL : 0;
      }
   }

   /**
    * The Vertica name of a type ("Unknown" for an OID the driver does not know).
    */
   public static String getTypeName(int oid, int typmod) throws ClientErrorException {
      switch (oid) {
         case BaseDataOID.BOOL: return "Boolean";
         case BaseDataOID.INT8: return "Integer";
         case BaseDataOID.FLOAT8: return "Float";
         case BaseDataOID.CHAR: return "Char";
         case BaseDataOID.VARCHAR: return "Varchar";
         case BaseDataOID.LONGVARCHAR: return "Long Varchar";
         case BaseDataOID.DATE: return "Date";
         case BaseDataOID.TIME: return "Time";
         case BaseDataOID.TIMETZ: return "TimeTz";
         case BaseDataOID.TIMESTAMP: return "Timestamp";
         case BaseDataOID.TIMESTAMPTZ: return "TimestampTz";
         case BaseDataOID.NUMERIC: return "Numeric";
         case BaseDataOID.BINARY: return "Binary";
         case BaseDataOID.VARBINARY: return "Varbinary";
         case BaseDataOID.LONGVARBINARY: return "Long Varbinary";
         case BaseDataOID.UUID: return "Uuid";
         case BaseDataOID.INTERVAL:
         case BaseDataOID.INTERVAL_YM:
            // The interval name follows typmod through getSQLTypeFromOID. With typmod -1 a
            // year-month OID reads "Interval Year to Month" and a day-time OID reads "Interval Day
            // to Second", which the inner default also gives for any code not listed.
            switch (getSQLTypeFromOID(oid, typmod)) {
               case VerticaYearMonthInterval.INTERVAL_YEAR: return "Interval Year";
               case VerticaYearMonthInterval.INTERVAL_MONTH: return "Interval Month";
               case VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH: return "Interval Year to Month";
               case VerticaDayTimeInterval.INTERVAL_DAY: return "Interval Day";
               case VerticaDayTimeInterval.INTERVAL_HOUR: return "Interval Hour";
               case VerticaDayTimeInterval.INTERVAL_MINUTE: return "Interval Minute";
               case VerticaDayTimeInterval.INTERVAL_SECOND: return "Interval Second";
               case VerticaDayTimeInterval.INTERVAL_DAY_TO_HOUR: return "Interval Day to Hour";
               case VerticaDayTimeInterval.INTERVAL_DAY_TO_MINUTE: return "Interval Day to Minute";
               case VerticaDayTimeInterval.INTERVAL_HOUR_TO_MINUTE: return "Interval Hour to Minute";
               case VerticaDayTimeInterval.INTERVAL_HOUR_TO_SECOND: return "Interval Hour to Second";
               case VerticaDayTimeInterval.INTERVAL_MINUTE_TO_SECOND: return "Interval Minute to Second";
               default: return "Interval Day to Second";
            }
         default:
            return "Unknown";
      }
   }

   /** Maximum length in characters (display size) of a column of this type. */
   public static int getColumnLength(int oid, int typmod) {
      return sizes(oid, typmod)[0];
   }

   /** Precision: digits of numbers, length of strings and binaries, characters of dates and times. */
   public static int getPrecision(int oid, int typmod) {
      return sizes(oid, typmod)[1];
   }

   /** Scale: digits after the point of numerics, fractional-second digits of times and intervals. */
   public static int getScale(int oid, int typmod) {
      return sizes(oid, typmod)[2];
   }

   // {column length, precision, scale}
   private static int[] sizes(int oid, int typmod) {
      // typmod 0..9 is used as the number of fractional-second digits; anything else, including
      // -1, means 6, and fracChars adds one for the point. A TIMESTAMP with typmod 3 gets 19 + 4 =
      // 23 characters; a TIME with typmod -1 gets 8 + 7 = 15.
      int frac = typmod < 0 || typmod > 9 ? 6 : typmod;
      int fracChars = frac > 0 ? frac + 1 : 0;
      switch (oid) {
         case BaseDataOID.BOOL: return new int[] {1, 1, 0};
         case BaseDataOID.INT8: return new int[] {20, 19, 0};
         case BaseDataOID.FLOAT8: return new int[] {22, 15, 0};
         case BaseDataOID.NUMERIC: {
            // NUMERIC(10,2) arrives as ((10 << 16) | 2) + 4 = 655366, giving p 10, s 2 and a
            // length of 12 with room for a sign and a point. A typmod below 4 (unknown) means 37
            // and 15.
            int p = typmod < 4 ? 37 : (typmod - 4) >>> 16;
            int s = typmod < 4 ? 15 : (typmod - 4) & 0xFFFF;
            return new int[] {p + 2, p, s};
         }
         case BaseDataOID.CHAR:
         case BaseDataOID.VARCHAR:
         case BaseDataOID.BINARY:
         case BaseDataOID.VARBINARY: {
            // The length arrives plus 4, so VARCHAR(80) comes as 84; an unknown length reports
            // 65000, or 32000000 for the long types.
            int len = typmod < 4 ? 65000 : typmod - 4;
            return new int[] {len, len, 0};
         }
         case BaseDataOID.LONGVARCHAR:
         case BaseDataOID.LONGVARBINARY: {
            int len = typmod < 4 ? 32000000 : typmod - 4;
            return new int[] {len, len, 0};
         }
         case BaseDataOID.DATE: return new int[] {10, 10, 0};
         case BaseDataOID.TIME: return new int[] {8 + fracChars, 8 + fracChars, frac};
         case BaseDataOID.TIMETZ: return new int[] {14 + fracChars, 14 + fracChars, frac};
         case BaseDataOID.TIMESTAMP: return new int[] {19 + fracChars, 19 + fracChars, frac};
         case BaseDataOID.TIMESTAMPTZ: return new int[] {25 + fracChars, 25 + fracChars, frac};
         case BaseDataOID.UUID: return new int[] {36, 36, 0};
         case BaseDataOID.INTERVAL: {
            // With typmod -1 the precision is 6, so the sizes are {24, 24, 6}.
            int p = intervalPrecision(typmod);
            return new int[] {18 + p, 18 + p, p};
         }
         case BaseDataOID.INTERVAL_YM: return new int[] {16, 16, 0};
         default: return new int[] {65000, 65000, 0};
      }
   }

   private static int intervalPrecision(int typmod) {
      // The low 16 bits hold the fractional precision; -1 or anything above 9 means 6, so the
      // result stays within 0..9 and a fraction of that many digits fits in an int.
      int p = typmod == -1 ? 6 : typmod & 0xFFFF;
      return p > 9 ? 6 : p;
   }

   /**
    * The session settings deserialize needs: the session time zone (for time zone values sent without an offset).
    */
   public static HashMap<String, Object> getSessionParametersForDeserialize(VConnection conn) {
      HashMap<String, Object> params = new HashMap<String, Object>();
      ZoneId zone;
      // ZoneId.of throws DateTimeException for a malformed or unknown zone and
      // NullPointerException for a null one; in either case the JVM default zone is used.
      try {
         zone = ZoneId.of(conn.getSessionTimezone());
      } catch (DateTimeException | NullPointerException e) {
         zone = ZoneId.systemDefault();
      }
      params.put(SESSION_TIMEZONE, zone);
      return params;
   }

   /**
    * Reads one wire value of a column into out (value null = SQL NULL). For character and binary values,
    * offset and maxLength (when positive) select a part.
    *
    * @return true if the selected part is followed by more data
    */
   public static boolean deserialize(ColumnDescription column, long offset, long maxLength, DataWrapper out,
                                     byte[] value, HashMap<String, Object> sessionParams) throws ErrorException {
      int oid = column.getTypeOID();
      int typmod = column.getTypeModifier();
      int sqlType;
      // Unsupported OIDs, OID 0 included, are read as VARCHAR text instead of failing.
      try {
         sqlType = getSQLTypeFromOID(oid, typmod);
      } catch (IllegalArgumentException e) {
         oid = BaseDataOID.VARCHAR;
         sqlType = Types.VARCHAR;
      }
      // SQL NULL still carries the column's JDBC type and never reports more data.
      if (value == null) {
         out.setNull(sqlType);
         return false;
      }
      // Format code 1 marks binary format. Here only BOOL, INT8 and FLOAT8 of exactly the expected
      // width use it; every other binary-format value falls through to the text parse.
      boolean binary = column.getFormatCode() == 1;
      String text = null;
      try {
         switch (oid) {
            case BaseDataOID.BINARY:
            case BaseDataOID.VARBINARY:
            case BaseDataOID.LONGVARBINARY: {
               byte[] bytes = binary ? stringBytesToBinary(value) : value;
               // The slice is clamped. For 10 bytes, offset 4 with maxLength 3 gives bytes 4..6
               // and returns true (7 < 10); offset 12 gives an empty part and false; maxLength of
               // 0 or less means read to the end.
               int start = (int)Math.min(Math.max(offset, 0), bytes.length);
               int end = maxLength > 0 ? (int)Math.min(bytes.length, start + maxLength) : bytes.length;
               byte[] part = new byte[end - start];
               System.arraycopy(bytes, start, part, 0, part.length);
               out.setData(sqlType, part);
               return end < bytes.length;
            }
            case BaseDataOID.BOOL:
               if (binary && value.length == 1) {
                  out.setData(sqlType, value[0] != 0);
                  return false;
               }
               break;
            case BaseDataOID.INT8:
               if (binary && value.length == 8) {
                  // ByteBuffer reads big-endian, most significant byte first; FLOAT8 reinterprets
                  // the same long as IEEE bits.
                  out.setData(sqlType, ByteBuffer.wrap(value).getLong());
                  return false;
               }
               break;
            case BaseDataOID.FLOAT8:
               if (binary && value.length == 8) {
                  out.setData(sqlType, Double.longBitsToDouble(ByteBuffer.wrap(value).getLong()));
                  return false;
               }
               break;
            case BaseDataOID.UUID:
               // A 16-byte value is taken as raw UUID bytes, high 64 bits first, whatever the
               // format code; the 36-character text form cannot have that length.
               if (value.length == 16) {
                  ByteBuffer b = ByteBuffer.wrap(value);
                  out.setData(sqlType, new UUID(b.getLong(), b.getLong()));
                  return false;
               }
               break;
            default:
               break;
         }
         // text is assigned only here, so a failure in the binary cases above reports the value as
         // null.
         text = new String(value, StandardCharsets.UTF_8);
         switch (oid) {
            case BaseDataOID.BOOL: {
               String t = text.trim().toLowerCase();
               // The value is true when the text starts with t or y, or is "1" or "on"; every
               // other string, including unparseable ones, gives false.
               out.setData(sqlType, t.startsWith("t") || t.equals("1") || t.startsWith("y") || t.equals("on"));
               return false;
            }
            case BaseDataOID.INT8:
               // NumberFormatException here and in the cases below is an IllegalArgumentException,
               // caught at the end and rethrown as ClientErrorException.
               out.setData(sqlType, Long.parseLong(text.trim()));
               return false;
            case BaseDataOID.FLOAT8:
               out.setData(sqlType, Double.parseDouble(text.trim()));
               return false;
            case BaseDataOID.NUMERIC:
               out.setData(sqlType, new BigDecimal(text.trim()));
               return false;
            case BaseDataOID.DATE:
               // Date.valueOf needs the yyyy-[m]m-[d]d form; other text throws
               // IllegalArgumentException.
               out.setData(sqlType, Date.valueOf(text.trim()));
               return false;
            case BaseDataOID.TIME: {
               // Time.valueOf(LocalTime) drops the fraction, so the milliseconds are added back:
               // "12:00:00.123456" keeps 123 ms and loses the last three digits.
               LocalTime t = LocalTime.parse(text.trim());
               Time time = Time.valueOf(t);
               time.setTime(time.getTime() + t.getNano() / 1000000);
               out.setData(sqlType, time);
               return false;
            }
            case BaseDataOID.TIMETZ: {
               String t = text.trim();
               Matcher m = OFFSET.matcher(t);
               // TimeTz text must end with an offset, and the time is the text before it;
               // "10:15:30.25-04:30" gives 10:15:30.25 at -04:30.
               if (!m.find()) {
                  throw new IllegalArgumentException("no time zone offset");
               }
               out.setData(sqlType, OffsetTime.of(LocalTime.parse(t.substring(0, m.start())), toOffset(m)));
               return false;
            }
            case BaseDataOID.TIMESTAMP:
               // Timestamp.valueOf reads the text as local time in the JVM's default zone.
               out.setData(sqlType, Timestamp.valueOf(text.trim()));
               return false;
            case BaseDataOID.TIMESTAMPTZ: {
               String t = text.trim();
               Matcher m = OFFSET.matcher(t);
               // The match must start after index 10, because the hyphens of the yyyy-MM-dd part
               // (at indexes 4 and 7) also fit the offset pattern. Without an offset, the session
               // zone from sessionParams is used, or the JVM default if it is absent.
               boolean hasOffset = m.find() && m.start() > 10;
               // The space becomes 'T' so that LocalDateTime.parse accepts the ISO form.
               LocalDateTime local = LocalDateTime.parse((hasOffset ? t.substring(0, m.start()) : t).replace(' ', 'T'));
               ZoneId zone = hasOffset ? toOffset(m) : (ZoneId)sessionParams.getOrDefault(SESSION_TIMEZONE,
                  ZoneId.systemDefault());
               out.setData(sqlType, Timestamp.from(local.atZone(zone).toInstant()));
               return false;
            }
            case BaseDataOID.UUID:
               out.setData(sqlType, UUID.fromString(text.trim()));
               return false;
            case BaseDataOID.INTERVAL: {
               Matcher m = DAY_TIME.matcher(text.trim());
               if (!m.matches()) {
                  throw new IllegalArgumentException("not a day-time interval");
               }
               int precision = intervalPrecision(typmod);
               String f = m.group(6) == null ? "" : m.group(6);
               // The fraction is truncated or right-padded to the precision: precision 6 and ".5"
               // give 500000, and precision 3 and ".123456" give 123.
               f = f.length() > precision ? f.substring(0, precision) : f;
               int fraction = f.isEmpty() ? 0 : Integer.parseInt(f);
               for (int i = f.length(); i < precision; i++) {
                  fraction *= 10;
               }
               // Days default to 0 when absent, and the sign flag applies to the whole interval.
               out.setData(sqlType, new VerticaDayTimeInterval(sqlType,
                  m.group(2) == null ? 0 : Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                  Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), fraction, precision,
                  m.group(1) != null));
               return false;
            }
            case BaseDataOID.INTERVAL_YM: {
               Matcher m = YEAR_MONTH.matcher(text.trim());
               if (!m.matches()) {
                  throw new IllegalArgumentException("not a year-month interval");
               }
               out.setData(sqlType, new VerticaYearMonthInterval(sqlType, Integer.parseInt(m.group(2)),
                  Integer.parseInt(m.group(3)), m.group(1) != null));
               return false;
            }
            default: {
               // Strings are cut by UTF-16 char index, not by byte, with the same clamping as the
               // binary case; CHAR, VARCHAR, LONGVARCHAR and unsupported OIDs end up here.
               int start = (int)Math.min(Math.max(offset, 0), text.length());
               int end = maxLength > 0 ? (int)Math.min(text.length(), start + maxLength) : text.length();
               out.setData(sqlType, text.substring(start, end));
               return end < text.length();
            }
         }
      } catch (IllegalArgumentException | DateTimeException e) {
         // Parse failures, including DateTimeParseException and NumberFormatException, become a
         // ClientErrorException (SQLSTATE HY000) that names the text, the column and its type.
         throw new ClientErrorException("Could not read the value '" + text + "' of column " + column.getName()
            + " (" + getTypeName(oid, typmod) + "): " + e.getMessage());
      }
   }

   private static ZoneOffset toOffset(Matcher m) {
      // ZoneOffset.ofHoursMinutesSeconds needs all parts to share one sign, so the sign is applied
      // to each: "-05:30" gives (-5, -30, 0). An hour beyond 18 throws DateTimeException, which
      // deserialize catches.
      int sign = "-".equals(m.group(1)) ? -1 : 1;
      return ZoneOffset.ofHoursMinutesSeconds(sign * Integer.parseInt(m.group(2)),
         m.group(3) == null ? 0 : sign * Integer.parseInt(m.group(3)),
         m.group(4) == null ? 0 : sign * Integer.parseInt(m.group(4)));
   }

   /**
    * The bytes of a binary value sent in text form: "\x" followed by hex digits, or escaped text where "\\" is a
    * backslash and "\ooo" an octal byte.
    */
   public static byte[] stringBytesToBinary(byte[] text) {
      if (text == null) {
         return null;
      }
      // In the hex form, \x0aff gives 0x0A and 0xFF; an odd digit count or a non-hex digit makes
      // HexFormat throw IllegalArgumentException.
      if (text.length >= 2 && text[0] == '\\' && text[1] == 'x') {
         return HexFormat.of().parseHex(new String(text, 2, text.length - 2, StandardCharsets.US_ASCII));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(text.length);
      for (int i = 0; i < text.length; i++) {
         // A doubled backslash is checked before octal escapes, so two backslashes followed by 101
         // give one backslash and then the characters 101, not an octal byte.
         if (text[i] == '\\' && i + 1 < text.length && text[i + 1] == '\\') {
            out.write('\\');
            i++;
         } else if (text[i] == '\\' && i + 3 < text.length && isOctal(text[i + 1]) && isOctal(text[i + 2])
            && isOctal(text[i + 3])) {
            out.write((text[i + 1] - '0') << 6 | (text[i + 2] - '0') << 3 | (text[i + 3] - '0'));
            i += 3;
         } else {
            // Any other byte is copied unchanged, including a lone backslash without a full escape
            // after it.
            out.write(text[i]);
         }
      }
      return out.toByteArray();
   }

   private static boolean isOctal(byte b) {
      return b >= '0' && b <= '7';
   }

   /**
    * The text form of a value as parameters and batch rows carry it (null for SQL NULL).
    */
   public static String serialize(DataWrapper value) {
      Object v = value.getObject();
      if (v == null) {
         return null;
      }
      if (v instanceof Boolean) {
         // Booleans are sent as t or f, which the text BOOL branch of deserialize reads back as
         // true and false.
         return (Boolean)v ? "t" : "f";
      }
      if (v instanceof Double || v instanceof Float) {
         double d = ((Number)v).doubleValue();
         // NaN and the infinities get spelled-out names. A Float uses Float.toString, so 0.1f is
         // sent as 0.1 rather than with the widened double's digits.
         return Double.isNaN(d) ? "NaN" : Double.isInfinite(d) ? (d > 0 ? "Infinity" : "-Infinity") : v.toString();
      }
      if (v instanceof BigDecimal) {
         // toPlainString avoids exponent notation, so 1E+3 is sent as 1000.
         return ((BigDecimal)v).toPlainString();
      }
      if (v instanceof byte[]) {
         // Bytes are sent as \x plus lower-case hex, the form that stringBytesToBinary's first
         // branch reads.
         return "\\x" + HexFormat.of().formatHex((byte[])v);
      }
      if (v instanceof Timestamp) {
         Timestamp ts = (Timestamp)v;
         // The DataWrapper type decides the form. A TimestampTz is written in the JVM default zone
         // with its offset and nine fraction digits; a plain Timestamp uses Timestamp.toString,
         // which is local time with trailing fraction zeros trimmed.
         return value.getType() == Types.TIMESTAMP_WITH_TIMEZONE
            ? ts.toInstant().atZone(ZoneId.systemDefault()).format(TIMESTAMPTZ_FORMAT) : ts.toString();
      }
      if (v instanceof Time) {
         // Time.toString prints no fraction, so nonzero milliseconds are appended: a remainder of
         // 45 gives hh:mm:ss.045. floorMod keeps the remainder non-negative for times before the
         // epoch.
         long millis = Math.floorMod(((Time)v).getTime(), 1000L);
         return millis == 0 ? v.toString() : String.format("%s.%03d", v, millis);
      }
      if (v instanceof OffsetTime) {
         return ((OffsetTime)v).format(TIMETZ_FORMAT);
      }
      if (v instanceof VerticaYearMonthInterval) {
         VerticaYearMonthInterval i = (VerticaYearMonthInterval)v;
         // Written as [-]years-months, for example -1-6, the shape that YEAR_MONTH accepts.
         return (i.isNegative() ? "-" : "") + i.getYear() + "-" + i.getMonth();
      }
      if (v instanceof VerticaDayTimeInterval) {
         VerticaDayTimeInterval i = (VerticaDayTimeInterval)v;
         String s = i.isNegative() ? "-" : "";
         // The fraction is zero-padded to the precision (500 at precision 6 gives .000500), and
         // the sign is repeated on every unit: -1 days -2 hours -3 mins -4.5 secs.
         String fraction = i.getPrecision() > 0 ? String.format(".%0" + i.getPrecision() + "d", i.getFraction()) : "";
         return s + i.getDay() + " days " + s + i.getHour() + " hours " + s + i.getMinute() + " mins " + s
            + i.getSecond() + fraction + " secs";
      }
      // Any other value, such as a Long, String, UUID or java.sql.Date, uses its own toString.
      return v.toString();
   }
}
