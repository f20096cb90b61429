/*
 * Writes a script include tag for a page, and looks up localized button labels in the buttons
 * resource bundle.
 */
package mellevex.util;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspWriter;

public class JSHelper
{
	public static void printJsInclude(JspWriter out, String src)
		throws IOException
	{
		out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + src + "\"></SCRIPT>");
	}

	/** The label of the button key from buttons.properties. */
	public static String getJsLocalizedButton(String key, String key2, boolean flag)
	{
		// Uses the default locale; a missing key throws MissingResourceException.
		return ResourceBundle.getBundle("buttons").getString(key);
	}
}
