/*
 * Prints the CSS class rules that generated tables refer to, such as HeaderCell, which
 * Helper.headerCell3D uses.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public class Table
{
	/** The style rules of the classes that the generated tables use. */
	public static void printCommonScript(IMSession s)
		throws IOException
	{
		s.out.println("<STYLE TYPE=\"text/css\">");
		s.out.println(".HeaderRow, .HeaderCell { background-color: #335577; color: white; }");
		s.out.println(".BgShadow { background-color: #eeeeee; }");
		s.out.println(".BgMedDark { background-color: #bbccdd; }");
		s.out.println(".FieldBlock { background-color: #335577; height: 4px; }");
		s.out.println("</STYLE>");
	}
}
