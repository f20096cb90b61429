/*
 * Static helpers shared by pages and tasks: logging to standard error, running external commands,
 * reading streams, hashing passwords and building HTML fragments.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Logging, commands, passwords and HTML helpers. */
public class Helper
{
	/**
	 * Every level goes to standard error as "LEVEL: message"; the tag forms print "LEVEL: tag:
	 * message".
	 */
	private static void log(String level, String msg)
	{
		System.err.println(level + ": " + msg);
	}

	public static void DEBUG(String msg)
	{
		log("DEBUG", msg);
	}

	public static void DEBUG(String tag, String msg)
	{
		log("DEBUG", tag + ": " + msg);
	}

	public static void INFOLOG(String msg)
	{
		log("INFO", msg);
	}

	public static void ERRORLOG(String msg)
	{
		log("ERROR", msg);
	}

	public static void ERRORLOG(String tag, String msg)
	{
		log("ERROR", tag + ": " + msg);
	}

	public static String throwable2String(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String URLEncode(String s)
		throws UnsupportedEncodingException
	{
		// Uses form encoding: a space becomes "+" and other unsafe characters become UTF-8 percent
		// escapes.
		return URLEncoder.encode(s, "UTF-8");
	}

	public static int runCommand(String[] cmd, String[] env)
	{
		// The error output is dropped; -1 means the command could not be started or waited on.
		return runCommandEx(cmd, env).getExitCode();
	}

	/** Runs the command with the KEY=VALUE pairs added to this environment; waits for its exit code and error output. */
	public static RunCommandResult runCommandEx(String[] cmd, String[] env)
	{
		try
		{
			// Standard output goes to this process's own output, so only the error stream has to
			// be read here.
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT);
			for (int i = 0; env != null && i < env.length; i++)
			{
				// An entry without '=' makes substring throw, and the catch turns that into exit
				// code -1. Only the first '=' splits the entry, so "A=b=c" sets A to "b=c".
				int eq = env[i].indexOf('=');
				pb.environment().put(env[i].substring(0, eq), env[i].substring(eq + 1));
			}
			Process p = pb.start();
			// The error stream is drained before waitFor, so a command that writes a lot of error
			// output cannot block on a full pipe.
			String err = readAll(p.getErrorStream());
			return new RunCommandResult(p.waitFor(), err);
		}
		catch (Exception e)
		{
			return new RunCommandResult(-1, e.toString());
		}
	}

	/** Reads the stream to its end, as UTF-8, and closes it. */
	public static String readAll(InputStream stream)
		throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = stream)
		{
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
			{
				bytes.write(buf, 0, n);
			}
		}
		return bytes.toString("UTF-8");
	}

	public static String toString(List list)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : list)
		{
			sb.append(sb.length() > 0 ? " " : "").append(o);
		}
		return sb.toString();
	}

	public static String toString(String[] array)
	{
		return toString(Arrays.asList(array));
	}

	public static String longToDateTime(long time)
	{
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
	}

	/** A class folder path as a package prefix: "mellevex/cases" gives "mellevex.cases". */
	public static String convertPathForJavaTask(String path)
	{
		// Leading and trailing slashes are stripped first, so "/mellevex/cases/" also gives
		// "mellevex.cases".
		return path.replaceAll("^/+|/+$", "").replace('/', '.');
	}

	public static boolean checkPwd(String plain, String stored)
	{
		// Hex case is ignored in the comparison, and a null plain password never matches.
		return plain != null && encodePwd(plain).equalsIgnoreCase(stored);
	}

	/** SHA-256 in hex, as MariaDB's SHA2(pw,256). */
	public static String encodePwd(String plain)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes("UTF-8"));
			// BigInteger with sign 1 reads the digest as positive, and padding to 64 digits keeps
			// leading zero bytes.
			return String.format("%064x", new BigInteger(1, digest));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String htmlEncode(String s)
	{
		if (s == null)
		{
			return "";
		}
		// The ampersand is replaced first so the entities added afterwards are not encoded a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
			.replace("'", "&#39;");
	}

	public static String headerCell3D(String title)
	{
		// HeaderCell is styled by Table.printCommonScript; the title is inserted as given.
		return "<TD class=HeaderCell>" + title + "</TD>";
	}

	public static String headerCell3D(String title, String align, int colspan)
	{
		return "<TD class=HeaderCell align=" + align + " colspan=" + colspan + ">" + title + "</TD>";
	}
}
