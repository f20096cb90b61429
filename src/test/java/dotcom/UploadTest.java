/*
 * Tests the Upload task by running IMNetScript in a child JVM against the PeerDevice stub, which
 * is listed in Target as peer. It then checks the copy under TestSupport.PEER, the released
 * reference, option parsing, resource names and DotcomToolbox.doUpload return codes.
 */
package dotcom;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.*;

public class UploadTest
{
	@Before
	public void setUp()
		throws Exception
	{
		TestSupport.reset();
		// peerPort starts the stub on first use, so this row points at a live listener.
		TestSupport.sql("insert into Target (ID, HOST, TYPE, HTTPPORT) values ('peer', '127.0.0.1', 'C', "
			+ TestSupport.peerPort() + ")");
	}

	private int runTask(String... options)
		throws Exception
	{
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"mellevex.taskd.IMNetScript", "dotcom.Upload" };
		cmd = Arrays.copyOf(cmd, cmd.length + options.length);
		// The options go after the five fixed entries, so runTask("-H", "peer") builds seven
		// entries.
		System.arraycopy(options, 0, cmd, 5, options.length);
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	@Test
	public void taskSendsTheFileAndReleasesItsReference()
		throws Exception
	{
		// Non-ASCII text, CRLF and "--" in the content check that the bytes pass through multipart
		// framing unchanged.
		File file = TestSupport.write(IMEnvBase.getEnv("HOME") + "/study/a.dcm", "pixels\u00e9\r\n--");
		File reference = TestSupport.write(IMEnvBase.getEnv("REFERENCES") + "/UPLOAD/a.dcm/uploadto_peer", "");

		assertEquals(0, runTask("-f", file.getPath(), "-H", "peer", "-r", "apply.sh", "-a", "x", "-R", "UPLOAD"));
		assertArrayEquals(Files.readAllBytes(file.toPath()),
			Files.readAllBytes(new File(TestSupport.PEER, "study/a.dcm").toPath()));
		// Releasing the only holder file must leave the a.dcm reference folder gone.
		assertFalse(reference.getParentFile().exists());

		// Without -f the task must exit non-zero.
		assertNotEquals(0, runTask("-H", "peer"));
	}

	@Test
	public void parseArgumentsStoresOptionsAndFailsOnErrors()
	{
		Properties p = new Properties();
		assertTrue(new Upload().parseArguments(new String[] { "-f", "a", "-a", "x", "-a", "y z" }, p));
		// Repeated -a options are joined with newlines.
		assertEquals("x\ny z", p.getProperty("scriptArgs"));

		p = new Properties();
		assertFalse(new Upload().parseArguments(new String[] { "-x", "-H", "h1" }, p));
		// An unknown option makes parsing fail, yet the options after it are still stored.
		assertEquals("h1", p.getProperty("hostid"));

		assertFalse(new Upload().parseArguments(new String[] { "-f" }, new Properties()));
	}

	@Test
	public void resourcesNameTheHostAndTheResource()
	{
		Properties p = new Properties();
		assertEquals(Arrays.asList("System"), new Upload().getResources(p));
		p.setProperty("resource", "disk");
		assertEquals(Arrays.asList("System", "System.disk"), new Upload().getResources(p));
		p.setProperty("hostid", "h1");
		// With a host, both names carry the host and the bare System name is no longer listed.
		assertEquals(Arrays.asList("System.NET.Devices:h1.HTTP", "System.disk.h1"), new Upload().getResources(p));
	}

	@Test
	public void doUploadFailsWithoutFileOrDeviceAndToUnknownDevice()
		throws Exception
	{
		File file = TestSupport.write(IMEnvBase.getEnv("TMP") + "/b.dcm", "b");
		assertEquals(-1, DotcomToolbox.doUpload("peer", null, null, null, null));
		assertEquals(-1, DotcomToolbox.doUpload(null, file.getPath(), null, null, null));
		// Expects -1 for a missing file or device, and 1 for a device that is not in Target.
		assertEquals(1, DotcomToolbox.doUpload("nowhere", file.getPath(), null, null, null));
	}
}
