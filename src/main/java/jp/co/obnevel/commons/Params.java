/*
 * Holds request parameters as a string map and renders them as a URL query string. Values are
 * URL-encoded, keys are written as given, and null values become empty. quote wraps a string in
 * double quotes after removing any it already contains.
 */
package jp.co.obnevel.commons;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Params extends HashMap<String, String> {
	
	private static final long serialVersionUID = -8545697247720322827L;

	public Params() {
		super();
	}
	
	public Params(Map<String, String> p) {
		super();
		putAll(p);
	}
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		for (String key : keySet()) {
			ret.append("&").append(key).append("=");
			if (get(key) == null) 
				ret.append("");
			else
				ret.append(URLEncoder.encode(get(key)));
		}
		// Strips the leading ampersand; {a="x y", b=null} gives "a=x+y&b=" in HashMap iteration
		// order, and an empty map gives "".
		return ret.toString().replaceFirst("^&", "");
	}
	
	public static String quote(String s) {
		return "\""+s.replaceAll("\"", "")+"\"";
	}
}
