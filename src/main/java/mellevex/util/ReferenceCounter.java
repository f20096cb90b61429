package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;

/** References to an item: one file REFERENCES/type/id/holder a holder. */
public class ReferenceCounter
{
	public static void createReference(String type, String id, String holder)
	{
		File dir = new File(IMEnvBase.getEnv("REFERENCES") + "/" + type + "/" + id);
		dir.mkdirs();
		try
		{
			new File(dir, holder).createNewFile();
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("ReferenceCounter", "could not create " + dir + "/" + holder + ": " + e.getMessage());
		}
	}

	/** Removes the holder's reference, and the id's folder with the last one. */
	public static void removeReference(String type, String id, String holder)
	{
		File dir = new File(IMEnvBase.getEnv("REFERENCES") + "/" + type + "/" + id);
		new File(dir, holder).delete();
		String[] left = dir.list();
		if (left != null && left.length == 0)
		{
			dir.delete();
		}
	}
}
