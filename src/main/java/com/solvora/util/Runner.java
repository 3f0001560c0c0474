package com.solvora.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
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
	 * joined before the exit code is taken, so all output has been copied. The child gets no input:
	 * its standard input is closed at once. An interrupt ends the wait with an
	 * InterruptedIOException, and a failed copy is thrown as well.
	 */
	private int waitFor(Process p)
					throws IOException
		{
		p.getOutputStream().close();
		OutputReader outputReader, errorReader;
		(outputReader = new OutputReader(p.getInputStream(), stdout, stdout == stderr)).start();
		(errorReader = new OutputReader(p.getErrorStream(), stderr, stdout == stderr)).start();
		try
			{
			outputReader.join();
			} catch (InterruptedException x)
			{
			Thread.currentThread().interrupt();
			}
		try
			{
			errorReader.join();
			} catch (InterruptedException x)
			{
			Thread.currentThread().interrupt();
			}
		try
			{
			int status = p.waitFor();
			if (outputReader.failure != null)
				throw outputReader.failure;
			if (errorReader.failure != null)
				throw errorReader.failure;
			return status;
			} catch (InterruptedException x)
			{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the command");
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
						// Both readers lock the one shared stream, not their own buffers.
						synchronized (stdout)
							{
							out.write(buffer, 0, inBuffer);
							}
						} // while read()
					synchronized (stdout)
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
				failure = x;
				} // catch
			finally
				{
				try
					{
					in.close();
					} catch (IOException x)
					{
					}
				}
			}
		private final InputStream in;
		private final OutputStream out;
		private final boolean isShared;
		private IOException failure;	// read by waitFor after the join
		} // OutputReader

	private final OutputStream stdout;
	private final OutputStream stderr;
	} // Runner
