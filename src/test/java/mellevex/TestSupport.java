/*
 * Test support. reset wipes the tables and the HOME and peer folders, then recreates the setting
 * folders. sql and write seed data, and peerPort starts one PeerDevice stub per JVM. session and
 * Out give page code a request and a JSP writer without a servlet container.
 */
package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/** The settings (environment variables set by the pom), the database, a PeerDevice, a request and a page writer. */
public class TestSupport
{
	/**
	 * The folder where the stub stores uploads, relative to the working directory.
	 */
	public static final File PEER = new File("target/peer");
	/**
	 * Stays 0 until the stub is started.
	 */
	private static int peerPort;

	/** Empties the tables and the folders of the settings. */
	public static void reset()
		throws Exception
	{
		sql("delete from Target", "delete from Access", "delete from Task");
		for (File dir : new File[] { new File(IMEnvBase.getEnv("HOME")), PEER })
		{
			if (dir.exists())
			{
				try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath()))
				{
					// Reverse order deletes children before their folders, because walk lists a
					// folder before its contents.
					paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
		// These folders exist again after the wipe, whether or not it removed them.
		for (String setting : new String[] { "TMP", "CONF", "USERS_DATA", "DATA_HOME", "REFERENCES" })
		{
			new File(IMEnvBase.getEnv(setting)).mkdirs();
		}
		new File(IMEnvBase.getEnv("DOTCOM_HOME"), "proliferate.queue").delete();
	}

	public static void sql(String... statements)
		throws Exception
	{
		// Uses one Statement on the shared connection; the first failing statement throws and the
		// rest do not run.
		try (Statement st = IMEnv.getDB().createStatement())
		{
			for (String s : statements)
			{
				st.executeUpdate(s);
			}
		}
	}

	public static File write(String path, String text)
		throws IOException
	{
		File file = new File(path);
		// Creates the parent folders and writes the text as UTF-8, replacing any existing file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** The port of the one PeerDevice (stubs/PeerDevice.java) of this run, storing under target/peer. */
	public static synchronized int peerPort()
		throws Exception
	{
		if (peerPort == 0)
		{
			// Binding port 0 picks a free port, which is released at once so the stub can bind it.
			try (ServerSocket free = new ServerSocket(0))
			{
				peerPort = free.getLocalPort();
			}
			// Launched as a single-file source program with the JDK's java launcher; the shutdown
			// hook ends it when the test JVM shuts down.
			Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PeerDevice.java",
				String.valueOf(peerPort), PEER.getPath()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
			for (int i = 0; ; i++)
			{
				try (Socket s = new Socket("127.0.0.1", peerPort))
				{
					break;
				}
				catch (IOException e)
				{
					// Makes up to 102 connection attempts with 200 ms sleeps between them, about
					// 20 seconds, before the last failure is thrown.
					if (i > 100)
					{
						throw e;
					}
					Thread.sleep(200);
				}
			}
		}
		return peerPort;
	}

	/** A session whose request comes from the address with the parameters. */
	public static IMSession session(String remoteAddr, Map<String, String> params, JspWriter out)
	{
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
			new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
				// Only these methods are answered; any other returns null, which fails for a
				// method with a primitive return type.
				switch (method.getName())
				{
					case "getParameter": return params.get(args[0]);
					case "getRemoteAddr": return remoteAddr;
					case "getScheme": return "http";
					case "getServerName": return "localhost";
					case "getServerPort": return 8080;
					case "getContextPath": return "";
					default: return null;
				}
			});
		return new IMSession(request, out);
	}

	/** A page writer that keeps what is written. */
	public static class Out extends JspWriter
	{
		/**
		 * Everything written collects here, and toString returns it.
		 */
		private final StringWriter text = new StringWriter();

		public Out()
		{
			// Buffer size 0 with autoflush; flush, clear and close do nothing, and getRemaining is
			// always 0.
			super(0, true);
		}

		@Override public String toString() { return text.toString(); }
		@Override public void write(char[] c, int off, int len) { text.write(c, off, len); }
		@Override public void newLine() { text.write("\n"); }
		@Override public void print(boolean b) { text.write(String.valueOf(b)); }
		@Override public void print(char c) { text.write(c); }
		@Override public void print(int i) { text.write(String.valueOf(i)); }
		@Override public void print(long l) { text.write(String.valueOf(l)); }
		@Override public void print(float f) { text.write(String.valueOf(f)); }
		@Override public void print(double d) { text.write(String.valueOf(d)); }
		@Override public void print(char[] s) { text.write(s, 0, s.length); }
		/**
		 * A null String is written as "null".
		 */
		@Override public void print(String s) { text.write(String.valueOf(s)); }
		@Override public void print(Object o) { text.write(String.valueOf(o)); }
		@Override public void println() { newLine(); }
		@Override public void println(boolean x) { print(x); newLine(); }
		@Override public void println(char x) { print(x); newLine(); }
		@Override public void println(int x) { print(x); newLine(); }
		@Override public void println(long x) { print(x); newLine(); }
		@Override public void println(float x) { print(x); newLine(); }
		@Override public void println(double x) { print(x); newLine(); }
		@Override public void println(char[] x) { print(x); newLine(); }
		@Override public void println(String x) { print(x); newLine(); }
		@Override public void println(Object x) { print(x); newLine(); }
		@Override public void clear() { }
		@Override public void clearBuffer() { }
		@Override public void flush() { }
		@Override public void close() { }
		@Override public int getRemaining() { return 0; }
	}
}
