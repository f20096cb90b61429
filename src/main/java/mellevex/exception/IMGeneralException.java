package mellevex.exception;

/** An error shown to the user: keeps the page that shows it and its title. */
public class IMGeneralException extends IMException
{
	public final String exPage;
	public final String title;

	public IMGeneralException(String message, String exPage, String title, Throwable cause)
	{
		super(message);
		this.exPage = exPage;
		this.title = title;
		initCause(cause);
	}
}
