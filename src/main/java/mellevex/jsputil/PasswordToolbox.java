package mellevex.jsputil;

import com.erad.rmisubstitute.call.proliferate.ProliferateUserItem;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.RMISubstitute;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Table;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.PasswordManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspWriter;

/**
 * JSP utilities for changing password.
 */
public class PasswordToolbox {
    
    /** low password strength, any password is accepted: {@value} */
    final static String LOW = "low";
    /** medium password strength, password must be a good one: {@value} */
    final static String MED = "medium";
    /** high password strength, password must be very good: {@value} */
    final static String HIGH = "high";
    
    /**
     * Method used to change a password in the database.
     * Retrieves the new password from the request object and checks that
     * the old password is entered correctly. To take the above action it 
     * also checks the enabling conditions of changing password.
     * @param s session object
     * @return null if everything goes OK, otherwise problem encountered
     */
    public static String changePassword(IMSession s) {
        String err = null;    // Error message used for exception handling
        PreparedStatement pst = null;
        try { 

            String newPasswd= s.request.getParameter("qn_PW1");  
            String confPasswd= s.request.getParameter("qn_PW2"); 
            String oldPasswd= s.request.getParameter("oldPwd"); 
      
            Connection c = IMEnv.getDB();

            // Query database for old password
            pst = c.prepareStatement("SELECT PASSWD FROM "+IMEnvBase.getEnv("ACCESSTBL")+
                                       " WHERE ID=?");
            pst.setString(1, s.regID);
            ResultSet rs = pst.executeQuery();
            
            if (!rs.next()) 
               throw new Throwable("An error occured while checking old password."); 

            else if (!Helper.checkPwd(oldPasswd, rs.getString("PASSWD"))) 
               throw new Throwable("Old password doesn't match."); 

            else if (!s.regID.equals(s.request.getParameter("cID"))) 
               throw new Throwable("An error occured while saving password."); 

            else if (oldPasswd.equals(newPasswd))    
               throw new Throwable("New password is the same as old password. Please enter a different one."); 

            else if ("".equals(newPasswd))    
               throw new Throwable("Invalid new password. Please, enter a password."); 

            else if (!newPasswd.equals(confPasswd))    
               throw new Throwable("The second password typed doesn't match the first one.");
              
            else { 
               // Check password
               PasswordToolbox.checkNewPassword(newPasswd);
               
               pst.close();
               pst = c.prepareStatement("UPDATE "+IMEnvBase.getEnv("ACCESSTBL")+
                                          " SET PASSWD=?,VERSION=VERSION+1 WHERE ID=?");
               pst.setString(1, Helper.encodePwd(newPasswd));
               pst.setString(2, s.regID);
               pst.executeUpdate();
            }

            // Mark that a password has been changed
            new PasswordManager(s.regID).passwordChanged();
            
            // synchronize the new password
            new ProliferateUserItem(s.regID, false).proliferateOnly(RMISubstitute.genContext(null));
        }
        catch(SQLException e) {
           err = "An SQL error occured while saving password";
        }
        catch(Throwable e) {
           // an error without a message must not read as success
           err = e.getMessage() != null ? e.getMessage() : "An error occured while saving password.";
        }
        finally {
           try {
              if (pst != null) pst.close();
           }
           catch(SQLException e) {
              // not closed, unimportant
           }
        }
        return err;
    }

/**
 * Checks that password is strong enough.
 * @param passwd password as typed
 * @param strength one of (low|medium|high); medium and high are checked
 * @return strength level check OK
 */
static boolean checkPasswordStrength(String passwd, String strength){
  if (LOW.equals(strength)) {
    return true;
  }

  // counters: digits, lower case, upper case, anything else
  int[] n = new int[4];
  for(char c : passwd.toCharArray()) {
     if (c >= '0' && c <= '9') {
        ++n[0];
     }
     else if (c >= 'A' && c <= 'Z') {
        ++n[2];
     }
     else if (c >= 'a' && c <= 'z') {
        ++n[1];
     }
     else {
       ++n[3];
     }
  }
  // score grows with the number of characters of each class
  double score = (double)(1+n[0])*(1+n[2])*(1+n[1])*(1+n[3])/81.0;

  double background = Math.min(1.0, score/0.6);

  if (MED.equals(strength)) {
    return 0.4 < background;
  }
  else if (HIGH.equals(strength)) {
    return 0.8 < background;
  }
  else {
     throw new RuntimeException("Invalid password strength level: "+strength);
  }
}


    /**
     * Check that new password is acceptable.
     * @param newPasswd the new password
     * @exception Throwable if new password has been refused.
     */
    public static void checkNewPassword(String newPasswd) throws Throwable {
      IMProperties ip = new IMProperties();
      ip.recRead(IMEnvBase.getEnv("CONF")+"/passwd.conf");
  
      String minlengthStr = ip.getProperty("minimumlength");
  
      if (minlengthStr != null) {
         int minlength = -1;
         try {
            minlength = Integer.parseInt(minlengthStr);
         }
         catch(NumberFormatException e) {
           // not parsed, unimportant
         }          
         if (minlength > newPasswd.length()) {
            throw new Throwable("Invalid password: "+
                                  "length must be at least "+minlength+" characters.");
         }
      }
      
      if ("true".equals(ip.getProperty("useupper")) && 
            newPasswd.equals(newPasswd.toLowerCase())) {
         throw new Throwable("Invalid password: it must contain at least one upper case character.");
      }

      if ("true".equals(ip.getProperty("uselower")) &&
            newPasswd.equals(newPasswd.toUpperCase())) {
         throw new Throwable("Invalid password: it must contain at least one lower case character.");          
      }
      
      if ("true".equals(ip.getProperty("usenumeric"))) {
        boolean num = false;      
        for(int i=0;i<newPasswd.length()&&!num;i++){
            char t = newPasswd.charAt(i);
            if ('0' <= t && t <= '9') {
               num = true;
            }
        }
        if (!num) {
          throw new Throwable("Invalid password: it must contain at least one numeric character.");
        }
      }
      
      String strength = ip.getProperty("strength", LOW);
      if (!checkPasswordStrength(newPasswd, strength)) {
         throw new Throwable("Password is too weak. A good password has "+
                    (HIGH.equals(strength) ? "green" : "yellow or green")+
                    " background. Use a combination of upper, lower, numeric and special characters to strengthen your password.");
      }        
    } //end checkNewPassword() 


    /**
     * write code required to automatically submit the form 
     * @param out JspWriter
     * @param formname as HTML attributed specified
     */
    public static void writeSubmitJS(JspWriter out, String formname) throws IOException { 
        out.println();
        out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        out.println("function formSubmit( op )");
        out.println("{");
        out.println("  self.document."+formname+".submit();");
        out.println("}");
        out.println("</SCRIPT>");
        out.println();
    }

/**
 * Generates code of change password form.
 * If name hasn't been found in the database, then an IMGeneralException
 * is thrown.
 * @param s session object
 * @param regId username
 * @param exPage name of the exception handler jsp
 * @param framed if true frame is generated
 */
    public static void writeChangePasswordForm(IMSession s, String regId, String exPage, boolean framed) 
      throws IOException, IMGeneralException {
     String uName = null;
 
     JspWriter out = s.out;    

     // Query database for username 
     try (PreparedStatement pst = IMEnv.getDB().prepareStatement("SELECT USERNAME FROM Access WHERE "+
                                                         "ID=?")) {
         pst.setString(1, regId);
         ResultSet rs = pst.executeQuery();
         if (rs.next()) {
            uName = rs.getString("USERNAME");
         }
         rs.close();
         
         if (uName == null) {
            throw new IMGeneralException("Sorry, this user hasn't found in the database.",
                                           exPage,"Change Password Exception",null);
         }
     }
     catch (SQLException e) {
         throw new IMGeneralException("An error occured while getting data from the database.",
                                        exPage,"Change Password Exception",null);
     }
        
     // Change password form
     uName = (new IMTypePN()).display(uName);

     JSHelper.printJsInclude(out, "/cases/js/passwd.js");

     out.println("\n<TABLE BORDER=1 cellpadding=0 cellspacing=0><TR class=HeaderRow>");
     if (framed) {
       out.println(Helper.headerCell3D("", "left", 2));
       out.println("</TR><TR>");
       out.print("<TD class=BgShadow");
       out.println(" colspan=2 align=center>");
       out.println("<font size=+1><b>");
       out.println("Changing password for<BR>");
       out.println(Helper.htmlEncode(regId)+"</b></font></TD>");
       out.println("</TR><TR>");
    }
    out.println("<TD class=BgMedDark valign=\"top\">Name<BR>&nbsp;</TD>");
    out.println("<TD class=BgShadow><b>&nbsp;"+uName+"</b></TD>");
    out.println("</TR><TR>");
    out.println("<TD class=BgMedDark valign=\"top\">Old Password</TD>");
    out.print("<TD class=BgShadow>");
    out.println("<INPUT TYPE=\"password\" NAME=\"oldPwd\"></TD>");
    out.println("</TR><TR>");
    out.println("<TD class=BgMedDark valign=\"top\">New Password</TD>");
    out.print("<TD class=BgShadow>");
    out.println("<script language=\"javascript\">writePasswordInput(\"qn_PW1\");</script></TD>");
    out.println("</TR><TR>");
    out.println("<TD class=BgMedDark valign=\"top\">Confirm Password</TD>");
    out.print("<TD class=BgShadow>");
    out.println("<script language=\"javascript\">writePasswordInput(\"qn_PW2\");</script></TD>");

    out.println("</TR><TR>");
    out.print("<TD class=BgShadow");
    out.println(" nowrap colspan=2 align=right>");
    out.println("<BR>");
    out.println("<INPUT type=\"hidden\" name=\"cOp\" value=\"Change Password\">");
    out.println("<INPUT TYPE=\"hidden\" NAME=\"cID\" VALUE=\""+Helper.htmlEncode(regId)+"\">");
    out.print("<A href=\"javascript:formSubmit('');\"");
    out.print(" onMouseOver=\"window.status='Change Password'; return true;\">");
    out.println(JSHelper.getJsLocalizedButton("BUTTON_CHANGE","BUTTON_NULL",false));
    out.print("</A>");
    out.println("&nbsp; &nbsp; &nbsp; &nbsp;<BR>&nbsp;</TD>");
    if (framed) {
       out.println("</TR><TR>");
       out.print("<TD colspan=2 class=FieldBlock></td>");
    }
    out.println("</TR></TABLE>");    
}

/** Method PrintMessage Prints any message (or error message) passed as a String. 
 * @param out JspWriter
 * @param message message to be printed 
 * @param title message title, if error message, use null
 * @param error boolean flag for error message
 */
public static void printMessage(JspWriter out, String message, 
				String title, boolean error) 
throws IOException { 
   out.println("<TABLE BORDER=1 cellpadding=0 cellspacing=0><TR class=HeaderRow>");
   if (error) {
      out.println(Helper.headerCell3D(title==null?"Error":title));
   }
   else {
      out.println(Helper.headerCell3D(title==null?"Change Password":title));
   }
   out.println("</TR><TR><TD align=center><BR>");
   out.print("<FONT ");
   if (error) out.print("COLOR=\"#FF0000\" ");
   out.print("SIZE=+1><B>&nbsp;"+message+"&nbsp;</B></FONT></BR>&nbsp;");
   out.println("</TD></TR><TR>");
   out.print("<TD class=FieldBlock></td>");
   out.println("</TR></TABLE>");
}//printMessage

  
/**
 * Method used to write the Change Password Form into a web page,
 * by the use of the writeChangePasswordForm(regID).
 * If a message string and an error message string have been parameters 
 * they are shown on top of the web page together with the Form.
 * @param s session object
 * @param regId username
 * @param pass password username adheres to
 * @param msgBody message shown above the form
 * @param caption title of the message box
 * @param errMes error message to indicate failed attempt
 * @param dest destination jsp to be loaded after successful change
 */
      public static void writeChangePasswordForm(IMSession s, String regId, String pass, 
         String msgBody, String caption, String errMes, String dest) 
           throws IOException, IMException {
      JspWriter out = s.out;    
    
      out.print("<HTML>");
      out.println("<HEAD><TITLE>Login - Change Password</TITLE>");
      out.println("<STYLE TYPE=\"text/css\">");
      out.println("A { text-decoration:none; }");
      out.println("TD {font-family: arial, helvetica, universe, sans-serif; font-weight: bold;}");
      out.println("</STYLE>");

      writeSubmitJS(out, "chpwForm");
      Table.printCommonScript(s);
      out.println("</HEAD>");

      out.println("<BODY>");

      TabBean t = (TabBean)s.sessionStuff.get("tabbean");
      if (null != t) {
         t.writeHeader(s,"White",true);
      }
      out.println("<CENTER><BR><BR>");

      out.print("<FORM method=\"POST\" NAME=\"chpwForm\" ACTION=\"");
      out.print(s.httpx_host+"/main/login.jsp");
      out.println("\">");

      if (msgBody != null) {
            printMessage(out, msgBody, caption, false);
      }
      if (errMes != null) {
         printMessage(out, errMes, null, true);
      }

      out.println("<BR><BR>");
      writeChangePasswordForm (s, regId, null, true);
      out.println("<INPUT TYPE=\"hidden\" NAME=\"reg_user\" VALUE=\""+Helper.htmlEncode(regId)+"\">");
      out.println("<INPUT TYPE=\"hidden\" NAME=\"reg_passwd\" VALUE=\""+Helper.htmlEncode(pass)+"\">");
      out.println("<INPUT TYPE=\"hidden\" NAME=\"pwch\" VALUE=\"true\">");
      if (dest != null) {
         out.print("<INPUT TYPE=HIDDEN NAME=\"reg_dest\" VALUE=\""); 
         out.print(Helper.htmlEncode(dest));
         out.println("\">");
      }
      out.println("</FORM>");

      out.println("</CENTER></BODY></HTML>");
    }//writeChangePasswordForm
}//PasswordToolbox
