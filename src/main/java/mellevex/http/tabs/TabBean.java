/*
 * Writes the page's header bar: a full-width coloured table whose one cell shows the HTML-encoded
 * user ID, or a non-breaking space when the ID is hidden or absent.
 */
package mellevex.http.tabs;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

/** The header bar of the pages. */
public class TabBean
{
	public void writeHeader(IMSession s, String bgColor, boolean showUser)
		throws IOException
	{
		s.out.println("<TABLE WIDTH=\"100%\" BGCOLOR=\"" + bgColor + "\"><TR><TD>"
			+ (showUser && s.regID != null ? Helper.htmlEncode(s.regID) : "&nbsp;") + "</TD></TR></TABLE>");
	}
}
