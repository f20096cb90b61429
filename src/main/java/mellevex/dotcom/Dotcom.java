/*
 * Talks to other devices and to the database on their behalf. getMultipartHttpPage looks the
 * device up through DotcomConfig, POSTs a MultipartRequest to its host and HTTP port and reads the
 * answer with Helper.readAll. executeSelect runs a query on the shared IMEnv connection and turns
 * each row into Properties.
 */
package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Requests to the other devices and queries for them. */
public class Dotcom
{
	/** POSTs the request to the device's page, with the headers; the body of a 200 answer, else null. */
	public static String getMultipartHttpPage(String deviceID, String page, MultipartRequest req, Properties headers,
		Integer timeout)
		throws IOException, SQLException
	{
		DotcomDevice device = DotcomConfig.getConfig().getDevice(deviceID);
		if (device == null)
		{
			return null;
		}
		// The page is appended straight after the port, so it must begin with a slash; host and
		// port come from the TARGETTBL row.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + device.host + ":" + device.httpPort + page).openConnection();
		if (timeout != null)
		{
			// Only reading is bounded; a null timeout keeps the connection's default.
			c.setReadTimeout(timeout);
		}
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", req.getContentType());
		if (headers != null)
		{
			for (String name : headers.stringPropertyNames())
			{
				c.setRequestProperty(name, headers.getProperty(name));
			}
		}
		// The body has to be written before getResponseCode is asked, since that call sends the
		// request.
		try (OutputStream out = c.getOutputStream())
		{
			req.writeTo(out);
		}
		if (c.getResponseCode() != 200)
		{
			return null;
		}
		return Helper.readAll(c.getInputStream());
	}

	/** Runs the query: one Properties a row, column label to value, NULLs left out. */
	public static Properties[] executeSelect(IMSession s, String query, String countQuery, String url,
		String filePrefix, boolean sort)
	{
		List<Properties> rows = new ArrayList<Properties>();
		// The Statement and ResultSet close here, while the shared connection stays open for other
		// callers.
		try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(query))
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				Properties row = new Properties();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					// A NULL column gets no key, because Properties cannot hold null values, so
					// callers see a missing property instead.
					if (rs.getString(i) != null)
					{
						row.setProperty(md.getColumnLabel(i), rs.getString(i));
					}
				}
				rows.add(row);
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		return rows.toArray(new Properties[0]);
	}
}
