/*
 * Parses a URI's raw query into the caller's map: the query is split on '&' into name=value pairs,
 * and each name and value is URL-decoded as UTF-8. A name that appears twice keeps its last value.
 */
package com.android.vending.licensing.a;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Scanner;

public final class c {
	
	public static void a(URI uri, Map<String, String> queryPairs) {
		Scanner scanner = new Scanner(uri.getRawQuery());
		scanner.useDelimiter("&");

		try {
			while (scanner.hasNext()) {
				String nameValue = scanner.next();
				// split drops trailing empty parts, so "a" and "a=" both map a to null, "=b" maps
				// the empty name to "b", and "a=b=c" throws, leaving the pairs already parsed in
				// the map.
				String[] pair = nameValue.split("=");
				String name = null;
	
				if (pair.length == 1) {
					name = URLDecoder.decode(pair[0], "UTF-8");
					queryPairs.put(name, null);
				} else if (pair.length == 2) {
					name = URLDecoder.decode(pair[0], "UTF-8");
					queryPairs.put(name, URLDecoder.decode(pair[1], "UTF-8"));
				} else {
					throw new IllegalArgumentException("query parameter invalid");
				}
			}
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is always supported
		}
	}
}
