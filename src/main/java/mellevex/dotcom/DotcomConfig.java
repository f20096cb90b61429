/*
 * Builds DotcomDevice objects. getDevice reads a TARGETTBL row by ID, and selfDevice reads
 * CONF/self.rec and takes the parent from DotcomToolbox. isParentDbOnly combines both lookups to
 * test the parent's process mode.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The devices of the network: the rows of TARGETTBL, and this device from CONF/self.rec. */
public class DotcomConfig
{
	public static DotcomConfig getConfig()
	{
		// Returns a new instance on each call and caches nothing, so each getDevice reads the
		// table afresh.
		return new DotcomConfig();
	}

	public DotcomDevice getDevice(String id)
		throws SQLException
	{
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?"))
		{
			st.setString(1, id);
			ResultSet rs = st.executeQuery();
			// No row gives null. The ID comes from the argument rather than the row, and closing
			// the statement also closes the ResultSet.
			return rs.next() ? new DotcomDevice(id, rs.getString("HOST"), rs.getInt("HTTPPORT"), rs.getString("VERSION"),
				rs.getString("PROCESSMODE"), null) : null;
		}
	}

	/** This device, null when CONF/self.rec has no ID. */
	public static DotcomDevice selfDevice()
		throws IMException
	{
		IMProperties self = new IMProperties();
		self.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
		if (self.getProperty("ID") == null)
		{
			return null;
		}
		try
		{
			// Host is null and port 0, since self.rec supplies neither.
			return new DotcomDevice(self.getProperty("ID"), null, 0, self.getProperty("Version"),
				self.getProperty("ProcessMode"), DotcomToolbox.getParentID());
		}
		catch (SQLException e)
		{
			throw new IMException("Could not read the parent: " + e.getMessage());
		}
	}

	public static boolean isParentDbOnly()
		throws IMException
	{
		try
		{
			String parent = DotcomToolbox.getParentID();
			DotcomDevice device = parent == null ? null : getConfig().getDevice(parent);
			// True only when the parent exists in TARGETTBL and its PROCESSMODE is exactly
			// "Database"; a null mode compares false.
			return device != null && "Database".equals(device.processMode);
		}
		catch (SQLException e)
		{
			throw new IMException("Could not read the parent: " + e.getMessage());
		}
	}
}
