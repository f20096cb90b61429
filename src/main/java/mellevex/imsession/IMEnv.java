/*
 * Adds two things to the settings lookup: a single shared database connection and reading one
 * value from a key=value file.
 */
package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
	private static Connection db;

	/** The shared connection to DB_URL, opened again when it was closed. */
	public static synchronized Connection getDB()
		throws SQLException
	{
		// The method is synchronized so two threads cannot open two connections at once; a closed
		// connection is replaced.
		if (db == null || db.isClosed())
		{
			try
			{
				Class.forName("org.mariadb.jdbc.Driver");
			}
			catch (ClassNotFoundException e)
			{
				throw new SQLException("No JDBC driver: " + e.getMessage());
			}
			db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWD"));
		}
		return db;
	}

	public static String getConfigProperty(String file, String key, String def)
	{
		IMProperties p = new IMProperties();
		// The file is read again on every call; a missing file gives the default.
		p.recRead(file);
		return p.getProperty(key, def);
	}
}
