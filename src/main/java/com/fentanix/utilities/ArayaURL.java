package com.fentanix.utilities;

import java.io.InputStream;
import java.net.URL;

public class ArayaURL {

	/**
	 * @return the body of an HTTP GET of the address, read as UTF-8, or "" if it fails
	 */
	public static String readURL(String address) {
		try {
			InputStream in = new URL(address).openStream();
			byte[] data = in.readAllBytes();
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// A failure gives the same "" as an empty response, so callers cannot tell the two
			// apart.
			return "";
		}
	}
}
