/*
 * Exit code and error output from Helper.runCommandEx; -1 and the exception text when the command
 * could not run.
 */
package mellevex.util;

public class RunCommandResult
{
	private final int exitCode;
	private final String error;

	public RunCommandResult(int exitCode, String error)
	{
		this.exitCode = exitCode;
		this.error = error;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	public String getError()
	{
		return error;
	}
}
