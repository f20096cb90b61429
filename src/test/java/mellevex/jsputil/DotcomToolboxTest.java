package mellevex.jsputil;

import mellevex.TestSupport;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import static org.junit.Assert.*;

public class DotcomToolboxTest
{
	/**
	 * Read once when the class loads; tests overwrite self.rec under this folder, and setUp
	 * rewrites it before each test.
	 */
	private static final String CONF = IMEnvBase.getEnv("CONF");

	@Before
	public void setUp()
		throws Exception
	{
		TestSupport.reset();
		// The versions are picked so that only 'par' matches the local 3.1.2 exactly, 'kid' and
		// 'kid2' differ, and 'old' has none. 'par' points at the peer port, so uploads land in the
		// peer folder.
		TestSupport.sql("insert into Target (ID, HOST, TYPE, HTTPPORT, VERSION) values ('par', '127.0.0.1', 'P', "
			+ TestSupport.peerPort() + ", '3.1.2'), ('kid', '10.255.0.1', 'C', 1, '3.1'), ('kid2', '10.255.0.2', 'C', 1, '3.2.2'),"
			+ " ('old', '10.255.0.3', 'C', 1, null)");
		TestSupport.write(CONF + "/self.rec", "ID=me\nVersion=3.1.2\n");
		new File(IMEnvBase.getEnv("USERS_DATA"), "joe").mkdirs();
	}

	/**
	 * Builds a session for a request from the given address carrying cRegID, the two inputs
	 * checkClient matches against Target and the users.
	 */
	private static IMSession request(String address, String regID)
	{
		return TestSupport.session(address, Collections.singletonMap("cRegID", regID), new TestSupport.Out());
	}

	/**
	 * Joins each row's ID with single spaces, so a wrong order shows up in the asserted string; an
	 * empty array gives an empty string.
	 */
	private static String ids(Properties[] rows)
	{
		StringBuilder ids = new StringBuilder();
		for (Properties row : rows)
		{
			ids.append(row.getProperty("ID")).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void peerCheckAndTableListing()
		throws Throwable
	{
		// Adds a child whose host name cannot resolve, and matching the other rows must still
		// work.
		TestSupport.sql("insert into Target (ID, HOST, TYPE) values ('gone', 'gone.invalid', 'C')");
		// A known child address with user joe resolves to its row; checkClientP accepts the parent
		// and checkClientC refuses it with "Permission denied".
		assertEquals("kid", DotcomToolbox.checkClient(request("10.255.0.1", "joe")).getProperty("ID"));
		assertEquals("par", DotcomToolbox.checkClientP(request("127.0.0.1", "joe")).getProperty("ID"));
		assertEquals("Permission denied", assertThrows(Throwable.class,
			() -> DotcomToolbox.checkClientC(request("127.0.0.1", "joe"))).getMessage());
		// An unknown address, an unknown user and an empty registration ID must each fail.
		assertThrows(Throwable.class, () -> DotcomToolbox.checkClient(request("10.9.9.9", "joe")));
		assertThrows(Throwable.class, () -> DotcomToolbox.checkClient(request("10.255.0.1", "nobody")));
		assertThrows(Throwable.class, () -> DotcomToolbox.checkClient(request("10.255.0.1", "")));

		Properties filter = new Properties();
		filter.setProperty("TYPE", "C");
		IMSession s = request("10.255.0.1", "joe");
		// With TYPE=C sorted by ID descending, the order is old, kid2, kid, gone; offset 1 and
		// count 2 give "kid2 kid". Unfiltered, offset 0 and count 1 give only "par".
		assertEquals("kid2 kid", ids(DotcomToolbox.listTable(s, "Target", 1, 2, filter, "ID desc", null, false)));
		assertEquals("par", ids(DotcomToolbox.listTable(s, "Target", 0, 1, null, "ID desc", null, false)));
		// A HOST value containing quotes and a trailing backslash must be matched as a literal, so
		// it finds no rows instead of all of them.
		filter.setProperty("HOST", "x' or '1'='1\\");
		assertEquals(0, DotcomToolbox.listTable(s, "Target", 0, 9, filter, null, null, false).length);
	}

	@Test
	public void topology()
		throws Exception
	{
		// getParentID gives the P row, and getChildren gives every C row from setUp; amIDBOnly
		// follows ProcessMode in self.rec.
		assertEquals("par", DotcomToolbox.getParentID());
		assertEquals(new HashSet<String>(Arrays.asList("kid", "kid2", "old")),
			new HashSet<String>(Arrays.asList(DotcomToolbox.getChildren())));
		assertTrue(DotcomToolbox.isChild("kid"));
		assertFalse(DotcomToolbox.isChild("par"));
		assertFalse(DotcomToolbox.amIDBOnly());
		TestSupport.write(CONF + "/self.rec", "ID=me\nProcessMode=Database\n");
		assertTrue(DotcomToolbox.amIDBOnly());
	}

	@Test
	public void versions()
		throws Exception
	{
		// Only 'par' shares 3.1.2 with self.rec; kid2's 3.2.2 still counts as different, while
		// getMainVersion takes its major part, 3.
		assertTrue(DotcomToolbox.isSameDeviceVersion("par"));
		assertFalse(DotcomToolbox.isSameDeviceVersion("kid"));
		assertFalse(DotcomToolbox.isSameDeviceVersion("kid2"));
		assertEquals(Integer.valueOf(3), DotcomToolbox.getMainVersion("kid2"));
		assertEquals(Integer.valueOf(3), DotcomToolbox.getMainVersionSelf());
		// A null or unknown ID, a row with no version and a self.rec without Version all raise
		// IMException.
		assertThrows(IMException.class, () -> DotcomToolbox.isSameDeviceVersion(null));
		assertThrows(IMException.class, () -> DotcomToolbox.isSameDeviceVersion("nowhere"));
		assertThrows(IMException.class, () -> DotcomToolbox.isSameDeviceVersion("old"));
		assertThrows(IMException.class, () -> DotcomToolbox.getMainVersion("old"));
		TestSupport.write(CONF + "/self.rec", "ID=me\n");
		assertThrows(IMException.class, () -> DotcomToolbox.isSameDeviceVersion("par"));
		assertThrows(IMException.class, DotcomToolbox::getMainVersionSelf);
	}

	/**
	 * Counts queued tasks that rerun setparentstaged for study 1.2.3 on par.
	 */
	private static int tasks()
		throws Exception
	{
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select count(*) from Task where NAME='SET_STUDY_PROPERTY'"
			+ " and COMMAND='mellevex.cases.SetStudyPrp -s 1.2.3 -o setparentstaged -H par' and TYPE='class'");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void studyIsStagedAtTheParent()
		throws Exception
	{
		String study = IMEnvBase.getEnv("DATA_HOME") + "/1.2.3";
		TestSupport.write(study + "/obj1.dcm", "object");
		// Called twice: the store state, reference marker and copied object must result, and only
		// one task may be queued.
		DotcomToolbox.setParentStaged(null, "1.2.3");
		DotcomToolbox.setParentStaged(null, "1.2.3");
		assertTrue(new String(Files.readAllBytes(new File(study, ".storestate").toPath())).contains("DotcomDevices=par"));
		assertTrue(new File(IMEnvBase.getEnv("REFERENCES") + "/STUDYDIR/1.2.3/child_par").isFile());
		assertTrue(new File(TestSupport.PEER, "data/1.2.3/obj1.dcm").isFile());
		// .storestate stays local; only the study objects reach the peer.
		assertFalse(new File(TestSupport.PEER, "data/1.2.3/.storestate").exists());
		assertEquals(1, tasks());

		// A parent in Database mode, and then no parent at all, must each leave study 4.5
		// uncreated without an error.
		TestSupport.sql("update Target set PROCESSMODE='Database' where ID='par'");
		DotcomToolbox.setParentStaged(null, "4.5");
		TestSupport.sql("delete from Target where ID='par'");
		DotcomToolbox.setParentStaged(null, "4.5");
		assertFalse(new File(IMEnvBase.getEnv("DATA_HOME"), "4.5").exists());
		// Without self.rec the call must raise IMException.
		new File(CONF, "self.rec").delete();
		assertThrows(IMException.class, () -> DotcomToolbox.setParentStaged(null, "1.2.3"));
	}

	@Test
	public void filesAndUsersAreProliferated()
		throws Exception
	{
		// Each call appends one queue line; with no device or arguments it records device=all and
		// empty args, and each argument is quoted and separated by a space.
		DotcomToolbox.proliferateFile("/a.dcm");
		DotcomToolbox.proliferateFile("/b.dcm", "kid", new String[] { "x", "y" });
		assertEquals(Arrays.asList("file=/a.dcm device=all args=", "file=/b.dcm device=kid args=\"x\" \"y\""),
			Files.readAllLines(new File(IMEnvBase.getEnv("DOTCOM_HOME"), "proliferate.queue").toPath()));

		TestSupport.sql("insert into Access (ID, USERNAME) values ('joe', 'Joe')");
		TestSupport.write(IMEnvBase.getEnv("USERS_DATA") + "/joe/note.txt", "a note");
		// Uploading joe to par returns 0 and leaves the insert script and exactly one tar archive
		// in the peer's tmp folder.
		assertEquals(0, DotcomToolbox.createAndUploadUserFiles("par", "joe", true));
		assertTrue(new File(TestSupport.PEER, "tmp/user_insert_update.joe").isFile());
		assertEquals(1, new File(TestSupport.PEER, "tmp").list((dir, name) -> name.endsWith(".tar")).length);
	}
}
