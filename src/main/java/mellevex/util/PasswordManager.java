/*
 * Records when a user's password last changed, in a per-user settings file under USERS_DATA.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** The password settings of a user, in USERS_DATA/regID/pwsettings.rec. */
public class PasswordManager
{
	private final String regID;

	public PasswordManager(String regID)
	{
		this.regID = regID;
	}

	/** Records the time of the change. */
	public void passwordChanged()
		throws IOException
	{
		File dir = new File(IMEnvBase.getEnv("USERS_DATA"), regID);
		dir.mkdirs();
		IMProperties settings = new IMProperties();
		// The existing settings are read first so other keys survive the rewrite; a missing file
		// starts empty.
		settings.recRead(dir + "/pwsettings.rec");
		// Stored as yyyyMMddHHmmss in local time.
		settings.setProperty("PasswordChanged", Helper.longToDateTime(System.currentTimeMillis()));
		try (Writer w = new FileWriter(new File(dir, "pwsettings.rec")))
		{
			settings.store(w, null);
		}
	}
}
