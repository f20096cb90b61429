/*
 * Tests PasswordToolbox's password change, its rules for new passwords and its change form. setUp
 * creates a parent on the peer port and user joe, whose PASSWD is the SHA-256 of 'old' at VERSION
 * 1, plus a note in joe's data folder. A successful change can then be traced both in the database
 * row and in the files that reach the peer.
 */
package mellevex.jsputil;

import mellevex.TestSupport;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class PasswordToolboxTest
{
	@Before
	public void setUp()
		throws Exception
	{
		TestSupport.reset();
		TestSupport.sql("insert into Target (ID, HOST, TYPE, HTTPPORT) values ('parent', '127.0.0.1', 'P', "
			+ TestSupport.peerPort() + ")",
			"insert into Access (ID, USERNAME, PASSWD, VERSION) values ('joe', 'Doe^John', SHA2('old', 256), 1)");
		TestSupport.write(IMEnvBase.getEnv("USERS_DATA") + "/joe/note.txt", "a note");
	}

	/**
	 * Submits a change for joe as joe and returns null on success or the refusal message.
	 */
	private String change(String oldPwd, String pw1, String pw2)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("cID", "joe");
		params.put("oldPwd", oldPwd);
		params.put("qn_PW1", pw1);
		params.put("qn_PW2", pw2);
		IMSession s = TestSupport.session("127.0.0.1", params, new TestSupport.Out());
		// The session carries no cRegID parameter, so the registration ID is set directly.
		s.setRegID("joe");
		return PasswordToolbox.changePassword(s);
	}

	/**
	 * Reports whether PASSWD now equals the SHA-256 of 'New1pw', then VERSION, for example "true
	 * 2" after one change.
	 */
	private String row()
		throws Exception
	{
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select PASSWD = SHA2('New1pw', 256), VERSION from Access");
		rs.next();
		return rs.getBoolean(1) + " " + rs.getInt(2);
	}

	@Test
	public void changeStoresThePasswordAndSendsTheUser()
		throws Exception
	{
		// Success stores the new hash, raises VERSION from 1 to 2, writes pwsettings.rec, and
		// sends the insert script and joe's files to the peer.
		assertNull(change("old", "New1pw", "New1pw"));
		assertEquals("true 2", row());
		assertTrue(new File(IMEnvBase.getEnv("USERS_DATA") + "/joe/pwsettings.rec").isFile());
		for (String name : new String[] { "tmp/user_insert_update.joe", "users/joe/note.txt", "users/joe/pwsettings.rec" })
		{
			assertTrue(name, new File(TestSupport.PEER, name).isFile());
		}
	}

	@Test
	public void changeIsRefused()
		throws Exception
	{
		// Every refusal leaves the row unchanged, so it still reads "false 1".
		assertEquals("Old password doesn't match.", change("bad", "New1pw", "New1pw"));
		assertEquals("The second password typed doesn't match the first one.", change("old", "New1pw", "New2pw"));
		assertTrue(change("old", "old", "old").startsWith("New password is the same"));
		assertEquals("false 1", row());
	}

	/**
	 * Turns the exception from checkNewPassword into its message, or returns null when the
	 * password is accepted.
	 */
	private static String refusal(String password)
	{
		try
		{
			PasswordToolbox.checkNewPassword(password);
			return null;
		}
		catch (Throwable t)
		{
			return t.getMessage();
		}
	}

	@Test
	public void newPasswordFollowsTheRules()
		throws Exception
	{
		// Rules: at least 6 characters, with upper case, lower case and numeric characters, and
		// high strength.
		TestSupport.write(IMEnvBase.getEnv("CONF") + "/passwd.conf",
			"minimumlength=6\nuseupper=true\nuselower=true\nusenumeric=true\nstrength=high\n");
		// Each password breaks one rule: 'Ab1' is too short, the next three each lack one
		// character class, and 'Abc12#' passes those but falls short of high strength.
		assertTrue(refusal("Ab1").contains("at least 6"));
		assertTrue(refusal("abcdef1").contains("upper case"));
		assertTrue(refusal("ABCDEF1").contains("lower case"));
		assertTrue(refusal("Abcdefg").contains("numeric"));
		assertTrue(refusal("Abc12#").contains("green background"));
		assertNull(refusal("Abc12#x!"));

		// Low accepts anything; medium rejects 'abcdefgh' and accepts 'Abc12#'; high also needs
		// more, as in 'Abc12#x!'; an unknown level throws an exception whose message names it.
		assertTrue(PasswordToolbox.checkPasswordStrength("a", "low"));
		assertFalse(PasswordToolbox.checkPasswordStrength("abcdefgh", "medium"));
		assertTrue(PasswordToolbox.checkPasswordStrength("Abc12#", "medium"));
		assertFalse(PasswordToolbox.checkPasswordStrength("Abc12#", "high"));
		assertTrue(PasswordToolbox.checkPasswordStrength("Abc12#x!", "high"));
		assertTrue(assertThrows(RuntimeException.class, () -> PasswordToolbox.checkPasswordStrength("a", "strong"))
			.getMessage().contains("strong"));
	}

	@Test
	public void formShowsTheUserOrFails()
		throws Exception
	{
		TestSupport.Out out = new TestSupport.Out();
		// The form posts to the login page, shows 'Doe^John' as "Doe, John", includes the given
		// error, and has the old-password input and both new-password inputs.
		PasswordToolbox.writeChangePasswordForm(TestSupport.session("127.0.0.1", new HashMap<String, String>(), out),
			"joe", null, null, null, "an error", null);
		String page = out.toString();
		assertTrue(page.contains("ACTION=\"http://localhost:8080/main/login.jsp\""));
		assertTrue(page.contains("Doe, John") && page.contains("an error") && page.contains(">Change"));
		assertTrue(page.contains("NAME=\"oldPwd\"") && page.contains("writePasswordInput(\"qn_PW1\")")
			&& page.contains("writePasswordInput(\"qn_PW2\")"));
		// An unknown user ID raises IMGeneralException.
		IMGeneralException e = assertThrows(IMGeneralException.class, () -> PasswordToolbox.writeChangePasswordForm(
			TestSupport.session("127.0.0.1", new HashMap<String, String>(), new TestSupport.Out()), "nobody", null, null, null, null, null));
		assertTrue(e.getMessage().contains("hasn't found"));
	}
}
