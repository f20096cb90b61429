package mellevex.jsputil;

import mellevex.dotcom.DotcomDevice;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

public class DicomSrvToolbox
{
	/** This device's Version of CONF/self.rec, split as DotcomDevice's. */
	public static Integer[] getVersionParts()
	{
		return DotcomDevice.parseVersion(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "Version", null));
	}
}
