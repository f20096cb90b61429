/*
 * Sends a user's account files to this device's parent, when it has one, and then to each child in
 * the order DotcomToolbox.getChildren gives, through DotcomToolbox.createAndUploadUserFiles; a
 * call that throws stops the remaining devices.
 */
package com.erad.rmisubstitute.call.proliferate;

import mellevex.jsputil.DotcomToolbox;
import mellevex.taskd.IMScriptContext;

/** A user account sent to the parent and to every child. */
public class ProliferateUserItem
{
	private final String userId;
	private final boolean isDir;

	public ProliferateUserItem(String userId, boolean isDir)
	{
		this.userId = userId;
		this.isDir = isDir;
	}

	public void proliferateOnly(IMScriptContext ctx)
		throws Exception
	{
		String parent = DotcomToolbox.getParentID();
		if (parent != null)
		{
			DotcomToolbox.createAndUploadUserFiles(parent, userId, isDir);
		}
		for (String child : DotcomToolbox.getChildren())
		{
			DotcomToolbox.createAndUploadUserFiles(child, userId, isDir);
		}
	}
}
