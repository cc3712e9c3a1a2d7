package com.nortebex.jdbc.kv;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The segmentation hash that routes a lookup (the stand-in computes the same): 64-bit FNV-1a (basis
 * 0xcbf29ce484222325, prime 0x100000001b3) over, per segmentation value in segmentation order, the UTF-8 bytes
 * of its text (a NULL is the single byte 0xFF) followed by the byte 0x00; getHash() is the low 32 bits as an
 * unsigned value in [0, 2^32), looked up in the ranges of get_projection_segments.
 * Texts: integer columns (TINYINT, SMALLINT, INTEGER, BIGINT) the decimal of the long value; other numbers the
 * plain decimal without trailing zeros ("0" for zero); booleans "t"/"f"; a Date or Calendar in a DATE column
 * yyyy-MM-dd, in a TIME column HH:mm:ss, otherwise yyyy-MM-dd HH:mm:ss, the last two followed by "." and the
 * milliseconds without trailing zeros when they are not 0 (fields in the Calendar's zone, the default zone for
 * a Date); byte[] lower-case hex; CHAR columns the string without trailing blanks; anything else toString().
 */
class VHash {
	private long m_hash = 0xcbf29ce484222325L;

	// typeMod is not part of the hash
	void addByType(Object value, int sqlType, int typeMod) {
		if (value == null) {
			add((byte) 0xFF);
		} else {
			for (byte b : text(value, sqlType).getBytes(StandardCharsets.UTF_8))
				add(b);
		}
		add((byte) 0);
	}

	long getHash() {
		return m_hash & 0xFFFFFFFFL;
	}

	private void add(byte b) {
		m_hash = (m_hash ^ (b & 0xFF)) * 0x100000001b3L;
	}

	private static String text(Object value, int sqlType) {
		if (value instanceof Number) {
			if (sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER
				|| sqlType == Types.BIGINT)
				return Long.toString(((Number) value).longValue());
			BigDecimal d = new BigDecimal(value.toString());
			return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
		}
		if (value instanceof Boolean)
			return (Boolean) value ? "t" : "f";
		if (value instanceof Date || value instanceof Calendar) {
			Calendar c;
			if (value instanceof Calendar) {
				c = (Calendar) value;
			} else {
				c = Calendar.getInstance();
				c.setTime((Date) value);
			}
			String date = String.format(Locale.ROOT, "%04d-%02d-%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
			if (sqlType == Types.DATE)
				return date;
			String time = String.format(Locale.ROOT, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			int ms = c.get(Calendar.MILLISECOND);
			if (ms != 0)
				time += "." + String.format(Locale.ROOT, "%03d", ms).replaceAll("0+$", "");
			return sqlType == Types.TIME ? time : date + " " + time;
		}
		if (value instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) value)
				hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
			return hex.toString();
		}
		String s = value.toString();
		return sqlType == Types.CHAR ? s.replaceAll(" +$", "") : s;
	}
}
