package com.hg.android.CoreTypes;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A string-keyed dictionary that reads and writes Apple XML property lists. Values read back
 * as NSDictionary (dict), ArrayList (array), String, Integer (integer), Float (real) and
 * Boolean (true/false), so what is written comes back with the type it had. The type
 * parameters only follow the callers' notation (NSDictionary<String, String> for TMX
 * properties); keys are always strings.
 */
public class NSDictionary<K, V> {
	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	/** State of the array builder: addKey, addArray, addData..., closeArray. */
	private String pendingKey;
	private ArrayList<Object> pendingArray;

	/** The plist at path in the assets, or null if it cannot be read. */
	public static NSDictionary dictionaryWithAsset(Context context, String path) {
		try (InputStream in = context.getAssets().open(path)) {
			return dictionaryWithInputStream(context, in);
		} catch (IOException e) {
			return null;
		}
	}

	/** The plist of that name in the app's files dir, or null if it is missing or unreadable. */
	public static NSDictionary dictionaryWithContentsOfFile(Context context, String name) {
		try (InputStream in = context.openFileInput(name)) {
			return dictionaryWithInputStream(context, in);
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads a plist whose root is a dict; null if the stream holds none. */
	public static NSDictionary dictionaryWithInputStream(Context context, InputStream in) {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			p.nextTag();
			if ("plist".equals(p.getName()))
				p.nextTag();
			Object root = readValue(p);
			return root instanceof NSDictionary ? (NSDictionary) root : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The parser stands on the value's start tag and is left on its end tag. */
	private static Object readValue(XmlPullParser p) throws Exception {
		String tag = p.getName();
		if (tag.equals("dict")) {
			NSDictionary d = new NSDictionary();
			while (p.nextTag() == XmlPullParser.START_TAG) {
				String key = p.nextText();
				p.nextTag();
				d.map.put(key, readValue(p));
			}
			return d;
		}
		if (tag.equals("array")) {
			ArrayList<Object> a = new ArrayList<Object>();
			while (p.nextTag() == XmlPullParser.START_TAG)
				a.add(readValue(p));
			return a;
		}
		if (tag.equals("true") || tag.equals("false")) {
			p.nextTag();
			return tag.equals("true");
		}
		String text = p.nextText();
		if (tag.equals("integer"))
			return Integer.valueOf(text.trim());
		if (tag.equals("real"))
			return Float.valueOf(text.trim());
		return text;
	}

	/** Writes the dictionary as a plist of that name into the app's files dir. */
	public boolean writeToFile(Context context, String name) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n");
		write(sb, this);
		sb.append("</plist>\n");
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof NSDictionary) {
			sb.append("<dict>\n");
			for (Map.Entry<String, Object> e : ((NSDictionary<?, ?>) v).map.entrySet()) {
				sb.append("<key>").append(escape(e.getKey())).append("</key>\n");
				write(sb, e.getValue());
			}
			sb.append("</dict>\n");
		} else if (v instanceof List) {
			sb.append("<array>\n");
			for (Object o : (List<?>) v)
				write(sb, o);
			sb.append("</array>\n");
		} else if (v instanceof Boolean) {
			sb.append((Boolean) v ? "<true/>\n" : "<false/>\n");
		} else if (v instanceof Float || v instanceof Double) {
			sb.append("<real>").append(v).append("</real>\n");
		} else if (v instanceof Number) {
			sb.append("<integer>").append(v).append("</integer>\n");
		} else {
			sb.append("<string>").append(escape(String.valueOf(v))).append("</string>\n");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A null value removes the key. */
	public void setObject(String key, Object value) {
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
	}

	public Object objectForKey(Object key) { return map.get(key); }

	public void addEntriesFromDictionary(NSDictionary dict) { map.putAll(dict.map); }

	public String[] getKeys() { return map.keySet().toArray(new String[map.size()]); }

	public void addKey(String key) { pendingKey = key; }

	public void addArray() { pendingArray = new ArrayList<Object>(); }

	public void addData(Object value) { pendingArray.add(value); }

	/** Stores the array built since addArray under the key given to addKey. */
	public void closeArray() {
		setObject(pendingKey, pendingArray);
		pendingKey = null;
		pendingArray = null;
	}

	/** A number, a numeric string or a boolean as a number; 0 for a missing key. */
	private Number number(String key) {
		Object o = map.get(key);
		if (o instanceof Number)
			return (Number) o;
		if (o instanceof Boolean)
			return (Boolean) o ? 1 : 0;
		return o == null ? 0 : Double.valueOf(o.toString().trim());
	}

	public int getIntValue(String key) { return number(key).intValue(); }

	public float getFloatValue(String key) { return number(key).floatValue(); }

	/** A boolean, or a number that is not 0; false for a missing key. */
	public boolean getBooleanValue(String key) {
		Object o = map.get(key);
		if (o instanceof Boolean)
			return (Boolean) o;
		return o != null && number(key).doubleValue() != 0;
	}

	public String getStringValue(String key) {
		Object o = map.get(key);
		return o == null ? null : o.toString();
	}
}
