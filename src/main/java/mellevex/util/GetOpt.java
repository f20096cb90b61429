package mellevex.util;

/** POSIX-style short options: "f:H:" takes -f and -H, each with an argument. */
public class GetOpt
{
	private final String[] args;
	private final String spec;
	private int index;
	private String argument;
	private int error;

	public GetOpt(String[] args, String spec)
	{
		this.args = args;
		this.spec = spec;
	}

	/** The next option letter, null at the end; an unknown letter or a missing argument counts as an error. */
	public String getNextOption()
	{
		argument = null;
		if (index >= args.length || args[index].length() < 2 || !args[index].startsWith("-") || "--".equals(args[index]))
		{
			return null;
		}
		String arg = args[index++];
		String option = arg.substring(1, 2);
		int at = spec.indexOf(option);
		if (at < 0 || ":".equals(option))
		{
			error++;
		}
		else if (at + 1 < spec.length() && spec.charAt(at + 1) == ':')
		{
			if (arg.length() > 2)
			{
				argument = arg.substring(2);
			}
			else if (index < args.length)
			{
				argument = args[index++];
			}
			else
			{
				error++;
			}
		}
		return option;
	}

	public String getArgument()
	{
		return argument;
	}

	public int getError()
	{
		return error;
	}
}
