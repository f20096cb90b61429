package mellevex.types.string;

/** A DICOM person name. */
public class IMTypePN
{
	/** "Family^Given^Middle^Prefix^Suffix" as "Family, Given Middle Prefix Suffix". */
	public String display(String name)
	{
		if (name == null)
		{
			return "";
		}
		String[] parts = name.split("\\^");
		StringBuilder rest = new StringBuilder();
		for (int i = 1; i < parts.length; i++)
		{
			if (!parts[i].trim().isEmpty())
			{
				rest.append(rest.length() > 0 ? " " : "").append(parts[i].trim());
			}
		}
		return rest.length() == 0 ? parts[0] : parts[0] + ", " + rest;
	}
}
