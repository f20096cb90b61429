/*
 * Runs a task class from the command line. main loads the class named by args[0], lets it parse
 * the remaining arguments into Properties, logs it and runs it in a new job. It calls cleanup even
 * when parsing or running throws. Subclasses supply parsing and running, and the other hooks have
 * defaults.
 */
package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The base of a task of type "class". */
public abstract class IMNetScript
{
	protected abstract boolean parseArguments(String[] args, Properties p);

	protected abstract int runCommand(Properties p, int mode, IMScriptContext context);

	protected String getProperty(String name, Properties p)
	{
		return p.getProperty(name);
	}

	protected void cleanup(Properties p)
	{
	}

	protected String getDisplayName(Properties p)
	{
		return getClass().getName();
	}

	protected List<String> getResources(Properties p)
	{
		return new ArrayList<String>();
	}

	protected String toPrintString(Properties p)
	{
		return getClass().getName();
	}

	/** Starts a task: args[0] is the task class, the rest its options. Exits with the command's result. */
	public static void main(String[] args)
	{
		int result = 1;
		try
		{
			// A missing args[0], an unknown class, or a class that is not an IMNetScript ends in
			// the Throwable catch, which leaves the exit code at 1.
			IMNetScript task = (IMNetScript) Class.forName(args[0]).newInstance();
			Properties p = new Properties();
			try
			{
				if (task.parseArguments(Arrays.copyOfRange(args, 1, args.length), p))
				{
					Helper.INFOLOG(task.getDisplayName(p) + ": " + task.toPrintString(p) + ", resources " + task.getResources(p));
					// Runs in mode 0 with a JobInfo whose id is null, which gives a fresh unique
					// job id.
					result = task.runCommand(p, 0, new IMScriptContext(new IMScriptContext.JobInfo(null, task.getDisplayName(p))));
				}
				else
				{
					Helper.ERRORLOG(args[0], "invalid arguments " + Helper.toString(args));
				}
			}
			finally
			{
				task.cleanup(p);
			}
		}
		catch (Throwable t)
		{
			Helper.ERRORLOG(Helper.throwable2String(t));
		}
		// The process exits with runCommand's result, or with 1 after invalid arguments or any
		// throwable.
		System.exit(result);
	}
}
