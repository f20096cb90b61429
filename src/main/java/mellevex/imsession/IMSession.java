package mellevex.imsession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/** What a page knows of its request: the request, its writer, the user and the site's base URL. */
public class IMSession
{
	public HttpServletRequest request;
	public JspWriter out;
	public String regID;
	public String httpx_host;
	public Map sessionStuff = new HashMap();

	public IMSession(HttpServletRequest request, JspWriter out)
	{
		this.request = request;
		this.out = out;
		httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
			+ request.getContextPath();
	}

	public void setRegID(String regID)
	{
		this.regID = regID;
	}
}
