package mellevex.http;

import mellevex.taskd.IMScriptContext;

public class RMISubstitute
{
	/** The context of a call, a new job when job is null. */
	public static IMScriptContext genContext(IMScriptContext.JobInfo job)
	{
		return new IMScriptContext(job != null ? job : new IMScriptContext.JobInfo(null, "Remote call"));
	}
}
