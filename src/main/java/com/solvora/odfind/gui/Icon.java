/*
 * Loads named images from the classpath's img folder, trying .png, then .jpeg, then .gif. Each
 * image that loads is cached in a static map, while a name that is missing in all three formats
 * returns null, is not cached, and is retried and reported again on every request. get is
 * synchronized because both the map and the read buffer are static and shared.
 */
package com.solvora.odfind.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

class Icon {
	
	static synchronized ImageIcon get(final String name) {
		ImageIcon icon = icons.get(name);
		if (icon == null) {
			if ((icon = load("img/" + name + ".png")) != null)
				icons.put(name, icon);
			else if ((icon = load("img/" + name + ".jpeg")) != null)
				icons.put(name, icon);
			else if ((icon = load("img/" + name + ".gif")) != null)
				icons.put(name, icon);
			else System.err.println("No file (.png .jpeg .gif) for requested icon: '" + name + "'");
			}
		return icon;
		}
	
	/**
	 * Reads the whole resource into memory to build the icon from bytes. It returns null when the
	 * resource is absent or a read fails, and the stream is closed in every case. The buffer is
	 * shared, so load relies on being called only from inside the synchronized get.
	 */
	private static ImageIcon load(final String filename) {
		InputStream stream = null;
		try {
			stream = Icon.class.getClassLoader().getResourceAsStream(filename);
			if (stream != null) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n;
				while ((n = stream.read(buf)) > -1)
					out.write(buf, 0, n);
				return new ImageIcon(out.toByteArray());
				}
		} catch (IOException x) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException x) {
				}
			}
		}
		return null;
		}
	
	private static final Map<String,ImageIcon> icons = new HashMap<String,ImageIcon>();
	private static final byte[] buf = new byte[256];
	}
