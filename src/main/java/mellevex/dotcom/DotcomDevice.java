/*
 * Holds one device's settings; Dotcom and DotcomConfig read host, port and process mode directly
 * through package access.
 */
package mellevex.dotcom;

/** A device of the dotcom network. */
public class DotcomDevice
{
	private final String id;
	final String host;
	final int httpPort;
	private final String version;
	final String processMode;
	private final String parent;

	DotcomDevice(String id, String host, int httpPort, String version, String processMode, String parent)
	{
		this.id = id;
		this.host = host;
		this.httpPort = httpPort;
		this.version = version;
		this.processMode = processMode;
		this.parent = parent;
	}

	public String getId()
	{
		return id;
	}

	public String getParent()
	{
		return parent;
	}

	/**
	 * Parses the version anew on each call, so each caller gets its own array.
	 */
	public Integer[] getVersionParts()
	{
		return parseVersion(version);
	}

	/** "3.1.x" gives {3, 1, null}; null with no version. */
	public static Integer[] parseVersion(String version)
	{
		if (version == null)
		{
			return null;
		}
		// Splits on dots after trimming: "3.1." gives {3, 1} because trailing empty parts drop, ""
		// gives {null}, and " 3 .1" gives {null, 1} because "3 " is not a number.
		String[] parts = version.trim().split("\\.");
		Integer[] numbers = new Integer[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			try
			{
				numbers[i] = Integer.valueOf(parts[i]);
			}
			catch (NumberFormatException e)
			{
				// not a number: null
			}
		}
		return numbers;
	}
}
