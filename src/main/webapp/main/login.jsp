<%-- The change-password page: shows the form for reg_user; with pwch=true it changes the password. --%><%@
page import="mellevex.imsession.IMSession, mellevex.jsputil.PasswordToolbox, mellevex.exception.IMGeneralException"
%><%
IMSession s = new IMSession(request, out);
String user = request.getParameter("reg_user");
s.setRegID(user);
String err = null;
if ("true".equals(request.getParameter("pwch"))) {
  err = PasswordToolbox.changePassword(s);
  if (err == null) {
    PasswordToolbox.printMessage(out, "Your password has been changed.", null, false);
    return;
  }
}
try {
  PasswordToolbox.writeChangePasswordForm(s, user, request.getParameter("reg_passwd"), null, null, err,
    request.getParameter("reg_dest"));
} catch (IMGeneralException e) {
  PasswordToolbox.printMessage(out, e.getMessage(), e.title, true);
}
%>
