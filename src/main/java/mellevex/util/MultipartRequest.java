/*
 * Collects named fields and files, then streams them as a multipart/form-data body whose boundary
 * matches getContentType; Dotcom.getMultipartHttpPage uses both.
 */
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The fields and files of a multipart/form-data request. */
public class MultipartRequest
{
	/**
	 * The boundary is fixed once per instance, so the header and the body agree.
	 */
	private final String boundary = "----dotcom" + System.nanoTime();
	private final List<String[]> params = new ArrayList<String[]>();

	/** type 1: value is a local file sent as a file part; type 0: a plain field. */
	public void addParam(String name, String value, int type)
	{
		params.add(new String[] { name, value, String.valueOf(type) });
	}

	public String getContentType()
	{
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeTo(OutputStream out)
		throws IOException
	{
		for (String[] p : params)
		{
			// The type is kept as text: only "1" makes a file part, and any other value makes a
			// plain field.
			boolean file = "1".equals(p[2]);
			// A field a with value x is written as "--" plus the boundary, CRLF,
			// Content-Disposition with name="a", a blank line, x and CRLF. A file part adds the
			// last path element as filename.
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\""
				+ (file ? "; filename=\"" + new File(p[1]).getName() + "\"\r\nContent-Type: application/octet-stream" : "")
				+ "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			if (file)
			{
				Files.copy(new File(p[1]).toPath(), out);
			}
			else
			{
				out.write(p[1].getBytes(StandardCharsets.UTF_8));
			}
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter ends with "--".
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
	}
}
