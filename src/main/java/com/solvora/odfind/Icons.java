/*
 * Loads image resources by name and caches them, trying the "img/" folder with the extensions png,
 * jpeg and gif in that order.
 */
package com.solvora.odfind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Loads {@link javax.swing.ImageIcon}s from the "img/" resources and caches
 * them by name.
 */
public class Icons
	{
	/**
	 * Only a successful load is cached, so a name with no matching resource returns null and is
	 * looked up again on every call; synchronized also keeps the shared read buffer to one thread,
	 * since load is only called from here.
	 */
	public static synchronized ImageIcon get(final String name)
		{
		ImageIcon icon=icons.get(name);
		if (icon==null)
			{
			if ((icon=load("img/"+name+".png"))!=null)
				icons.put(name,icon);
			else if ((icon=load("img/"+name+".jpeg"))!=null)
				icons.put(name,icon);
			else if ((icon=load("img/"+name+".gif"))!=null)
				icons.put(name,icon);
			}
		return icon;
		}

	private static ImageIcon load(final String filename)
		{
		InputStream in=null;
		try {
			in=Icons.class.getClassLoader().getResourceAsStream(filename);
			if (in!=null)
				{
				final ByteArrayOutputStream out
					=new ByteArrayOutputStream();
				int n;
				while ((n=in.read(buf))>-1)
					out.write(buf,0,n);
				return new ImageIcon(out.toByteArray());
				}
			}
		catch (IOException x) { }
		finally
			{
			if (in!=null)
				try { in.close(); } catch (IOException x) { }
			}
		return null;
		}

	private static final Map<String,ImageIcon> icons
		=new HashMap<String,ImageIcon>();
	/**
	 * Shared copy buffer used by load.
	 */
	private static final byte[] buf=new byte[256];
	}
