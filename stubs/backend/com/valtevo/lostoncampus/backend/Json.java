// Part of the stand-in for the app's servers: reads its data files and writes its replies.
package com.valtevo.lostoncampus.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer. Objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double.
 */
public class Json {

	private final String mText;
	private int mPos;

	private Json(String pText) {
		mText = pText;
	}

	public static Object parse(String pText) {
		Json json = new Json(pText);
		Object value = json.readValue();
		json.skipSpace();
		if (json.mPos != pText.length()) {
			throw json.error("Trailing text");
		}
		return value;
	}

	private Object readValue() {
		skipSpace();
		if (mPos >= mText.length()) {
			throw error("Unexpected end");
		}
		char c = mText.charAt(mPos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			skipSpace();
			if (peek() == '}') {
				mPos++;
				return map;
			}
			while (true) {
				skipSpace();
				String key = readString();
				skipSpace();
				expect(':');
				map.put(key, readValue());
				skipSpace();
				if (peek() == ',') {
					mPos++;
				} else {
					expect('}');
					return map;
				}
			}
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			mPos++;
			skipSpace();
			if (peek() == ']') {
				mPos++;
				return list;
			}
			while (true) {
				list.add(readValue());
				skipSpace();
				if (peek() == ',') {
					mPos++;
				} else {
					expect(']');
					return list;
				}
			}
		}
		if (c == '"') {
			return readString();
		}
		if (mText.startsWith("true", mPos)) {
			mPos += 4;
			return Boolean.TRUE;
		}
		if (mText.startsWith("false", mPos)) {
			mPos += 5;
			return Boolean.FALSE;
		}
		if (mText.startsWith("null", mPos)) {
			mPos += 4;
			return null;
		}
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
			mPos++;
		}
		String number = mText.substring(start, mPos);
		if (number.length() == 0) {
			throw error("Unexpected character");
		}
		if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
			return Double.valueOf(number);
		}
		return Long.valueOf(number);
	}

	private String readString() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (mPos >= mText.length()) {
				throw error("Unterminated string");
			}
			char c = mText.charAt(mPos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = mText.charAt(mPos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
				mPos += 4;
				break;
			default: sb.append(e);
			}
		}
	}

	private char peek() {
		return mPos < mText.length() ? mText.charAt(mPos) : 0;
	}

	private void expect(char pChar) {
		if (peek() != pChar) {
			throw error("Expected '" + pChar + "'");
		}
		mPos++;
	}

	private void skipSpace() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
	}

	private IllegalArgumentException error(String pMessage) {
		return new IllegalArgumentException(pMessage + " at " + mPos);
	}

	/** Writes a value as JSON text; characters outside ASCII are escaped. */
	public static String write(Object pValue) {
		StringBuilder sb = new StringBuilder();
		write(sb, pValue);
		return sb.toString();
	}

	private static void write(StringBuilder pSb, Object pValue) {
		if (pValue instanceof Map) {
			pSb.append('{');
			Iterator<?> entries = ((Map<?, ?>) pValue).entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entries.next();
				writeString(pSb, entry.getKey().toString());
				pSb.append(':');
				write(pSb, entry.getValue());
				if (entries.hasNext()) {
					pSb.append(',');
				}
			}
			pSb.append('}');
		} else if (pValue instanceof List) {
			pSb.append('[');
			List<?> list = (List<?>) pValue;
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					pSb.append(',');
				}
				write(pSb, list.get(i));
			}
			pSb.append(']');
		} else if (pValue instanceof String) {
			writeString(pSb, (String) pValue);
		} else {
			pSb.append(String.valueOf(pValue));
		}
	}

	private static void writeString(StringBuilder pSb, String pText) {
		pSb.append('"');
		for (int i = 0; i < pText.length(); i++) {
			char c = pText.charAt(i);
			if (c == '"' || c == '\\') {
				pSb.append('\\').append(c);
			} else if (c == '\n') {
				pSb.append("\\n");
			} else if (c < 0x20 || c > 0x7e) {
				pSb.append(String.format("\\u%04x", (int) c));
			} else {
				pSb.append(c);
			}
		}
		pSb.append('"');
	}
}
