package com.solvora.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Executes a command line application and (optionally) copies its
 * output and/or error stream.
 */
public class Runner
	{

	public Runner(OutputStream stdout, OutputStream stderr)
		{
		this.stdout = stdout;
		this.stderr = stderr;
		}

	/**
	 * The same stream receives both output and error; waitFor detects this by identity.
	 */
	public Runner(OutputStream sharedOut)
		{
		this(sharedOut, sharedOut);
		}

	public int execute(final String[] commandLine, final String[] environment,
					   final File directory)
					throws IOException
		{
		return waitFor(Runtime.getRuntime().exec(commandLine, environment, directory));
		}

	public int execute(final String[] commandLine, final String[] environment)
					throws IOException
		{
		return waitFor(Runtime.getRuntime().exec(commandLine, environment));
		}

	public int execute(final String[] commandLine)
						throws IOException
		{
		return waitFor(Runtime.getRuntime().exec(commandLine));
		}

	/**
	 * Both pipes are read at once so the process never blocks on a full pipe. The readers are
	 * joined before the exit code is taken, so all output has been copied.
	 */
	private int waitFor(Process p)
		{
		Thread t1, t2;
		(t1 = new OutputReader(p.getInputStream(), stdout, stdout == stderr)).start();
		(t2 = new OutputReader(p.getErrorStream(), stderr, stdout == stderr)).start();
		try
			{
			t1.join();
			} catch (InterruptedException x)
			{
			}
		try
			{
			t2.join();
			} catch (InterruptedException x)
			{
			}
		try
			{
			return p.waitFor();
			} catch (InterruptedException x)
			{
			return p.exitValue();
			}
		}

	private class OutputReader extends Thread
		{
		OutputReader(InputStream in, OutputStream out, boolean isShared)
			{
			setDaemon(true);
			this.in = new BufferedInputStream(in);
			this.out = out == null ? null : new BufferedOutputStream(out);
			this.isShared = isShared;
			}

		@Override
		public void run()
			{
			byte[] buffer = new byte[4096];
			try
				{
				// With no target, output is still read to the end so the process can finish.
				if (out == null) // just drain
					{
					while (in.read(buffer) > -1)
						;
					} else if (isShared)
					{
					int inBuffer;
					while ((inBuffer = in.read(buffer)) > -1)
						{
						synchronized (out)
							{
							out.write(buffer, 0, inBuffer);
							}
						} // while read()
					synchronized (out)
						{
						out.flush();
						}
					} else // out is not shared
					{
					int inBuffer;
					while ((inBuffer = in.read(buffer)) > -1)
						{
						out.write(buffer, 0, inBuffer);
						}
					out.flush();
					} // else !shared
				} catch (IOException x)
				{
				x.printStackTrace();
				} // catch
			}
		private final InputStream in;
		private final OutputStream out;
		private final boolean isShared;
		} // OutputReader

	private final OutputStream stdout;
	private final OutputStream stderr;
	} // Runner
