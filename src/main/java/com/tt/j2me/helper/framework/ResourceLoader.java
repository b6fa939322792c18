/*
 * Reads a classpath text file whole, decodes it as UTF-8 and splits it on '\n' into an array; if
 * reading fails, as for a missing file, the error is printed and an empty array is returned.
 */
package com.tt.j2me.helper.framework;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads the game's text lists: /strings/<name>.txt, one UTF-8 entry a line.
 */
public class ResourceLoader {

	public String[] loadStrings(String name) {
		Vector lines = new Vector();
		try {
			InputStream in = getClass().getResourceAsStream("/strings/" + name + ".txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			// A final newline adds no empty entry: "a\nb\n" gives "a" and "b"; a '\r' before a
			// '\n' stays in its entry.
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
		} catch (Exception e) {
			System.out.println("Exception in loading strings " + name + ": " + e);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
