package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

public class RepositoryHandler
{
	/** The stored objects of a study. */
	public static final int DATA = 0;

	/** The study's folder DATA_HOME/uid, null when it does not exist. */
	public static String getLocation(int kind, String studyUID)
	{
		File dir = new File(IMEnvBase.getEnv("DATA_HOME"), studyUID);
		return dir.isDirectory() ? dir.getPath() : null;
	}
}
