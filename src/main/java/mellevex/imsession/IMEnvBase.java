package mellevex.imsession;

import java.io.InputStream;
import java.util.Properties;

/** The settings: a Java system property, else an environment variable, else the default of imenv.properties. */
public class IMEnvBase
{
	private static final Properties DEFAULTS = new Properties();

	static
	{
		try (InputStream in = IMEnvBase.class.getResourceAsStream("/imenv.properties"))
		{
			DEFAULTS.load(in);
		}
		catch (Exception e)
		{
			// no defaults
		}
	}

	public static String getEnv(String name)
	{
		String value = System.getProperty(name);
		if (value == null)
		{
			value = System.getenv(name);
		}
		return value != null ? value : DEFAULTS.getProperty(name);
	}
}
