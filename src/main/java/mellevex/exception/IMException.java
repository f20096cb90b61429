/*
 * A checked exception with a message only; IMGeneralException extends it.
 */
package mellevex.exception;

public class IMException extends Exception
{
	public IMException(String message)
	{
		super(message);
	}
}
