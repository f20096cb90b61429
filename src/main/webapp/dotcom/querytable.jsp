<%-- Rows of a table for a peer device: offset, rows, table, qf_<column> filters and cSort. --%><%@
page contentType="text/plain" import="java.util.Enumeration, java.util.Properties, mellevex.imsession.IMSession, mellevex.jsputil.DotcomToolbox"
%><%
IMSession s = new IMSession(request, out);
try {
  DotcomToolbox.checkClient(s);
} catch (Throwable t) {
  response.sendError(403, t.getMessage());
  return;
}
Properties filters = new Properties();
for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
  String name = (String) e.nextElement();
  if (name.startsWith("qf_")) {
    filters.setProperty(name.substring(3), request.getParameter(name));
  }
}
Properties[] rows = DotcomToolbox.listTable(s, request.getParameter("table"), Integer.parseInt(request.getParameter("offset")),
  Integer.parseInt(request.getParameter("rows")), filters, request.getParameter("cSort"), null, false);
for (Properties row : rows) {
  out.println(row);
}
%>
