package mellevex.dcprocessing;

import mellevex.jsputil.DotcomToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.RepositoryHandler;

import java.io.File;

public class StudyForwarder
{
	/** Uploads every object (non-dot file) of the study's folder to the device; true when all went.
	 * The last three arguments select options that this device does not use. */
	public static boolean forwardStudy(IMScriptContext ctx, String studyUID, String deviceID, String script,
		boolean wait, String params)
	{
		String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
		String[] files = location == null ? null : new File(location).list();
		boolean all = true;
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (!files[i].startsWith("."))
			{
				all &= DotcomToolbox.doUpload(deviceID, location + "/" + files[i], null, null, ctx) == 0;
			}
		}
		return all;
	}
}
