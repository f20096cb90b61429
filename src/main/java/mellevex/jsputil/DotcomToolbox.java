/*
 * Static helpers used by the JSP layer of a multi-device setup: they check a caller's address
 * against the target table, page through tables, run the proliferate scripts, mark a study's
 * parent device as staged, compare device versions and copy a user's data to another device. Every
 * checkClient overload ends in the three-argument form, which asks checkIPAddress to resolve each
 * matching target host and compare it with the request's remote address. createAndUploadUserFiles
 * runs helper scripts to build local files, sends each with doUpload and folds the per-step status
 * codes into one result through updateResult. Apart from the public table-name array, the class
 * keeps no state of its own.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * All members are static, so the class is used without creating an instance.
 */
public class DotcomToolbox
{

	// list of tables
	public static String[] m_tables = {
		IMEnvBase.getEnv("ACCESSTBL"), IMEnvBase.getEnv("STUDYTBL"),
		IMEnvBase.getEnv("OBJECTTBL"), IMEnvBase.getEnv("REPORTTBL"),
		IMEnvBase.getEnv("CACHETBL"), IMEnvBase.getEnv("DEVICECATTBL"),
		IMEnvBase.getEnv("ENVTBL"), IMEnvBase.getEnv("TRANSACTIONTBL"),
		IMEnvBase.getEnv("LISTSTBL"), IMEnvBase.getEnv("JOBTBL"),
		IMEnvBase.getEnv("SUBJOBTBL"), IMEnvBase.getEnv("TASKTBL"),
		IMEnvBase.getEnv("CALLBACKURLTBL"), IMEnvBase.getEnv("CALLBACKREGISTRYTBL"),
		IMEnvBase.getEnv("SCHEDULERPATIENTTBL"), IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL"),
		IMEnvBase.getEnv("SCHEDULERDEVICETBL"), IMEnvBase.getEnv("SCHEDULERFACILITYTBL"),
		IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"), IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"),
		IMEnvBase.getEnv("SCHEDULERINSURERTBL"), IMEnvBase.getEnv("SCHEDULERORDERTBL"),
		IMEnvBase.getEnv("SCHEDULERREFERRERTBL"), IMEnvBase.getEnv("SCHEDULERLOGTBL"),
		IMEnvBase.getEnv("SCHEDULERLOGARCHIVETBL"), IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL"),
		IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL"), IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL"),
		IMEnvBase.getEnv("SCHEDULERINTERTBL"), IMEnvBase.getEnv("SCHEDULERGENERATEDTBL"),
		IMEnvBase.getEnv("SCHEDULERICD9TBL"), IMEnvBase.getEnv("SCHEDULERPROCEDUREICD9TBL"),
		IMEnvBase.getEnv("DOCTYPETBL"), IMEnvBase.getEnv("DOCTYPEGROUPTBL"),
		IMEnvBase.getEnv("DOCTYPEUSERTBL"), IMEnvBase.getEnv("LDAPCONFTBL") };

	// Checks IP address - returns properties from TARGET table, or null if no host matches
	public static Properties checkIPAddress( String ip, String type) throws Throwable
	{
		// The literal text "NULL" is handled like a missing address, so no lookup or query is
		// made.
		if (ip == null || "NULL".equals(ip))
		{
			return null;
		}
		// An address that cannot be resolved makes getByName throw UnknownHostException, which
		// leaves this method through its throws clause.
		InetAddress ia = InetAddress.getByName( ip);
		boolean found = false;
		Properties prop = null;
		String strCond = "";
		// With no type filter only parent (P) and child (C) rows are searched.
		if ( type == null)
		{
			strCond = " where TYPE='P' or TYPE='C'";
		}
		else
		{
			String typeCond = "";
			// Each character of type becomes one condition, so "PC" builds " or TYPE='P' or
			// TYPE='C'", and substring(3) drops the leading " or" to give " where TYPE='P' or
			// TYPE='C'". An empty type builds nothing, leaves strCond empty and so searches the
			// whole table.
			for ( int i = 0; i < type.length(); i ++)
			{
				typeCond += " or TYPE='" + type.charAt( i) + "'";
			}
			if ( ! "".equals( typeCond))
			{
				strCond = " where" + typeCond. substring( 3);
			}
		}
		String query = "select * from " + IMEnvBase.getEnv( "TARGETTBL") + strCond;
		try ( PreparedStatement stmt = IMEnv.getDB().prepareStatement( query);
			ResultSet rs = stmt.executeQuery())
		{
			// The scan stops at the first row, in the order the database returns them, that has
			// any address equal to the client's.
			while ( ! found && rs.next())
			{
				String parHost = rs.getString( "HOST");
				InetAddress[] ips = null;
				try
				{
					// A host may resolve to several addresses, so all of them are compared.
					ips = InetAddress.getAllByName( parHost);
				}
				catch ( UnknownHostException e)
				{
					// a host that no longer resolves matches no client
				}
				if ( ips != null)
				{
					for ( int i = 0; ! found && i < ips.length; i ++)
					{
						if ( ia.equals( ips[ i]))
						{
							// prop is created only on a match, so a null result means no row
							// matched.
							if ( prop == null)
							{
								prop = new Properties();
							}
							prop.setProperty( "HOST", parHost);
							// Null columns are skipped because Properties, being a Hashtable,
							// rejects null values.
							if ( null != rs.getString( "ID"))
							{
								prop.setProperty( "ID", rs.getString( "ID"));
							}
							if ( null != rs.getString( "PORT"))
							{
								prop.setProperty( "PORT", rs.getString( "PORT"));
							}
							if ( null!= rs.getString( "AE"))
							{
								prop.setProperty( "AE", rs.getString( "AE"));
							}
							if ( null!= rs.getString( "TYPE"))
							{
								prop.setProperty( "TYPE", rs.getString( "TYPE"));
							}
							found = true;
						}
					}
				}
			}
		}
		return prop;
	}

	public static Properties checkClient( IMSession s,
		String str, boolean performCheckDir)
		throws  Throwable
	{
		// No matching target row means the request is refused with a plain Throwable.
		Properties prop = checkIPAddress( s. request. getRemoteAddr(), str);
		if (prop == null)
		{
			throw (new Throwable("Permission denied"));
		}
		if ( performCheckDir)
		{
			// The registration ID comes from the cRegID request parameter and is stored on the
			// session before the folder check.
			String regID = s. request. getParameter( "cRegID");
			s.setRegID( regID);
			File dir = new File( IMEnvBase.getEnv( "USERS_DATA") + "/" + s.regID);
			// the user's folder must stand directly in the users folder
			if ( ! dir. isDirectory() || ! new File( IMEnvBase.getEnv( "USERS_DATA")). toPath(). normalize()
				. equals( dir. toPath(). normalize(). getParent()))
			{
				throw (new Throwable("Permission denied"));
			}
		}
		return ( prop);
	}

	/**
	 * This form always runs the user folder check.
	 */
	public static Properties checkClient( IMSession s, String str)
		throws  Throwable
	{
		return( checkClient( s, str, true));
	}

	public static Properties checkClient( IMSession s)
		throws  Throwable
	{
		return( checkClient( s, null));
	}

	public static Properties checkClientC( IMSession s)
		throws  Throwable
	{
		return( checkClient( s, "C"));
	}

	public static Properties checkClientP( IMSession s)
		throws  Throwable
	{
		return( checkClient( s, "P"));
	}

	public static String getParentID()
		throws SQLException
	{
		String parentID = null;
		// Only the first P row is read, so with several parents the one returned depends on row
		// order; null means there is none.
		String query = "select ID from " + IMEnvBase.getEnv( "TARGETTBL") + " where TYPE='P'";
		try ( PreparedStatement stmt = IMEnv.getDB().prepareStatement(query))
		{
			ResultSet rs = stmt.executeQuery();
			if(rs.next())
			{
				parentID = rs.getString("ID");
			}
			rs.close();
		}
		return(parentID);
	}

	public static String[] getChildren()
		throws SQLException
	{
		List<String> list = new ArrayList<String>();
		// Rows with a null ID are skipped, and an empty array is returned when no child exists.
		String query = "SELECT ID FROM " + IMEnvBase.getEnv( "TARGETTBL") + " WHERE TYPE='C'";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( query);
		ResultSet rs = null;
		try 
		{
			rs = stmt.executeQuery();
			while (rs.next()) 
			{
				String id = rs.getString( "ID");
				if (id != null)
				{
					list.add( id);
				}
			}
		} 
		finally
		{
			// A failure here, including rs still being null when executeQuery threw, is ignored so
			// that the statement is closed anyway.
			try 
			{
				rs.close();
			} 
			catch (Throwable e) 
			{ 
				/* ignored */ 
			}
			stmt.close();
		}
		return list.toArray( new String[0]);
	}

	public static boolean amIDBOnly()
	{
		// ProcessMode is read from self.rec in the CONF folder with "Process" as default; only the
		// exact value "Database" gives true.
		return( "Database".equals( IMEnv.getConfigProperty( IMEnvBase.getEnv( "CONF") + "/self.rec",
			"ProcessMode", "Process")));
	}

	public static boolean isChild( String child)
		throws SQLException
	{
		// check is child
		boolean isC = false;
		// The ID is bound as a parameter; any matching row makes the result true.
		String query = "select ID from " + IMEnvBase.getEnv( "TARGETTBL") + " where TYPE='C' AND ID=?";
		try ( PreparedStatement stmt = IMEnv.getDB().prepareStatement( query))
		{
			stmt.setString( 1, child);
			ResultSet rs = stmt.executeQuery();
			if ( rs. first())
			{
				isC = true;
			}
		}
		return( isC);
	}


	public static Properties[] listTable( IMSession s, String table, int offset, int count,
		Properties props, String order, String filePrefix, boolean sort)
	{
		// Both the count query and the page query take the same filter, with its first four
		// characters replaced by " where".
		String filterFields = props == null ? "" : FilterClauseToolbox.createFilterClause( props);
		String orderFields = order == null ? "" : (" order by " + order);
		String countQuery = "select count(*) as NUMOFREC from " + table
			+ ("".equals( filterFields) ? "" : (" where" + filterFields.substring( 4)));
		String query = "select * from " + table
			+ ("".equals( filterFields) ? "" : (" where" + filterFields.substring( 4)))
			+ orderFields + " limit " + offset + "," + count;

		// sorting
		StringBuffer sortp = new StringBuffer();
		// filtering
		StringBuffer filterp = new StringBuffer();
		try
		{
			// Each filter property becomes a qf_<name>=<encoded value> link parameter and the
			// order becomes cSort, so the paging link repeats the same view. An encoding failure
			// leaves these parts incomplete but the query still runs.
			if (props != null)
			{
				Enumeration keys = props. propertyNames();
				while(keys. hasMoreElements())
				{
					String k = (String)keys. nextElement();
					String v = props. getProperty( k);
					filterp. append("&qf_" + k + "=" + Helper.URLEncode( v));
				}
			}
			if (order != null)
			{
				sortp. append("&cSort=" + Helper. URLEncode( order));
			}
		}
		catch(Throwable e)
		{
			// nop
		}
		// executeSelect gets both queries and the base link back to querytable.jsp, to which the
		// paging, filter and sort parameters are attached.
		return( Dotcom.executeSelect( s, query, countQuery,
			"/dotcom/querytable.jsp?offset=" + offset
			+ "&rows=" + count
			+ "&table=" + table + filterp.toString() + sortp.toString(),
			filePrefix, sort));
	}

	public static void proliferateFile( String fName)
	{
		try
		{
			// The script gets only the file name, and its environment holds only HOME.
			String[] cmdLine = {
				IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh",
				"-f", fName };
			String[] envParams = {
				"HOME=" + IMEnvBase.getEnv("HOME") };
			// A nonzero exit code is logged but not reported to the caller.
			if ( Helper.runCommand(cmdLine, envParams) != 0)
			{
				Helper.ERRORLOG( "proliferate command failed: " + Helper.toString( cmdLine));
			}
		}
		catch (Throwable t)
		{
			Helper.ERRORLOG( "couldn't execute command, Exception: "
				+ Helper.throwable2String( t));
		}
	}

	public static void proliferateFile( String fName, String devID, String[] transParams)
	{
		try
		{
			List<String> cmd = new ArrayList<String>();
			String[] envParams = {
				"HOME=" + IMEnvBase.getEnv( "HOME") };
			// Without a device ID, transParams are ignored and the command matches the
			// one-argument form.
			if ( devID != null)
			{
				cmd. add( IMEnvBase.getEnv( "DOTCOM_HOME") + "/proliferate.sh");
				cmd. add( "-f");
				cmd. add( fName);
				cmd. add( "-r");
				cmd. add( devID);
				if ( transParams != null)
				{
					int l = transParams. length;
					// Each extra parameter adds a pair, so ["x=1"] adds -a and "x=1" with the
					// double quotes as part of the argument text.
					for ( int i = 0; i < l; i ++)
					{
						cmd. add( "-a");
						cmd. add( "\"" + transParams[ i] + "\"");
					}
				}
			}
			else
			{
				cmd. add( IMEnvBase.getEnv( "DOTCOM_HOME") + "/proliferate.sh");
				cmd. add( "-f");
				cmd. add( fName);
			}

			Helper.DEBUG( "proliferate command:" + Helper.toString( cmd));			
			if ( Helper.runCommand( cmd. toArray(new String[0]), envParams) != 0)
			{
				Helper.ERRORLOG( "proliferate command failed: " + Helper.toString( cmd));
			}
		}
		catch (Throwable t)
		{
			Helper.ERRORLOG( "couldn't execute command, Exception: "
				+ Helper.throwable2String( t));
		}
	}

	public static void setParentStaged( IMScriptContext ctx, String studyUID)
		throws IMException
	{
		// Without an entry for this device the parent cannot be found, so the call fails.
		DotcomDevice selfDevice = DotcomConfig. selfDevice();
		if (null == selfDevice)
		{
			throw new IMException("Dotcom configuration does not contain information on current device");
		}
		String parent = selfDevice. getParent();
		// A device with no parent, or whose parent is database-only, needs no staging.
		if ( parent == null)
		{
			return;
		}
		if ( DotcomConfig. isParentDbOnly())
		{
			return;
		}
		StoreState state = new StoreState( studyUID);
		state. load();
		String[] devices = state.getDotcomDevices();
		// it's already in file, that's all
		if (devices != null)
		{
			// If the parent is already listed for this study, nothing more is done, so repeated
			// calls cause no further changes.
			for (int i = 0; i < devices.length; i++)
			{
				if ( parent.equals( devices[ i]))
				{
					return;
				}
			}
		}
		// it's not in file, we must propagate it
		Vector arg = new Vector();
		arg.add( "--setstaged");
		arg.add( parent);
		state.modify( arg);
		ReferenceCounter.createReference( "STUDYDIR", studyUID, "child_" + parent);
		// check whether the study directory holds any stored objects
		boolean hasObjects = false;
		String strStudyLoc = RepositoryHandler.getLocation( RepositoryHandler.DATA, studyUID);
		if ( strStudyLoc != null)
		{
			String files[] = new File( strStudyLoc). list();
			if ( files != null)
			{
				// Names starting with "." are not counted, so a folder holding only hidden
				// entries, a missing folder or no location all skip forwarding.
				for ( int i = 0; i < files. length; i ++)
				{
					if ( ! files[ i]. startsWith( "."))
					{
						hasObjects = true;
						break;
					}
				}
			}
		}
		// forward all existing objects, just to make sure
		if ( hasObjects && ! StudyForwarder. forwardStudy( ctx, studyUID, parent, null, false, null))
		{
			throw new IMException("Could not start forwarding existing objects");
		}
		// A new job context is made when none was passed, so that the child task below can be
		// created.
		if ( ctx == null)
		{
			IMScriptContext.JobInfo ji = new IMScriptContext.JobInfo( null, "Setting parent as staged for a study");
			ctx = new IMScriptContext( ji);
		}
		// The child task runs the SetStudyPrp class with the study UID, the setparentstaged
		// operation and the parent ID.
		ctx. createChildTask( "SET_STUDY_PROPERTY",
			Helper.convertPathForJavaTask( IMEnvBase. getEnv( "CASES_HOME"))
			+ ".SetStudyPrp -s " + studyUID + " -o setparentstaged -H " + parent, "class");
	}

	public static boolean isSameDeviceVersion( String id)
		throws Exception
	{
		if ( id == null)
		{
			throw new IMException( "Device ID is NULL!");
		}
		Integer[] vParts = DicomSrvToolbox.getVersionParts();
		if ( vParts == null)
		{
			throw new IMException( "Could not get version of self device!");
		}
		DotcomDevice device = DotcomConfig.getConfig().getDevice( id);
		if ( device == null)
		{
			throw new IMException( "Could not find device for device ID " + id + "!");
		}
		Integer[] vParts2 = device.getVersionParts();
		if ( vParts2 == null)
		{
			throw new IMException( "Could not get version of device " + device.getId() + " with ID " + id + "!");
		}
		Helper.DEBUG( "Compare device versions: Self device version=" + Arrays.asList( vParts) + "; "
			+ id + " device version=" + Arrays.asList( vParts2));
		// Versions of different lengths never match, e.g. [5, 2] against [5, 2, 0] gives false.
		if ( vParts. length != vParts2. length)
		{
			return false;
		}
		for ( int i = 0; i < vParts. length; i ++)
		{
			Integer number1 = vParts[ i];
			Integer number2 = vParts2[ i];
			// A null part is equal only to another null part.
			if ( number1 == null)
			{
				if ( number2 != null)
				{
					return false;
				}
			}
			else
			{
				if ( ! number1. equals( number2))
				{
					return false;
				}
			}
		}
		return true;
	}


	public static Integer getMainVersion( String id)
		throws Exception
	{
		if ( id == null)
		{
			throw new IMException( "Device ID is NULL!");
		}
		DotcomDevice device = DotcomConfig.getConfig().getDevice( id);
		if ( device == null)
		{
			throw new IMException( "Could not find device for device ID " + id + "!");
		}
		// The main version is the first part, e.g. [7, 3, 1] gives 7; a null first part is
		// returned as null.
		Integer[] ver = device.getVersionParts();
		if ( ver == null || ver. length == 0)
		{
			throw new IMException( "Could not get version of device " + device.getId() + " with ID " + id + "!");
		}
		return ver[ 0];
	}


	public static Integer getMainVersionSelf()
		throws Exception
	{
		Integer[] ver = DicomSrvToolbox.getVersionParts();
		if ( ver == null || ver. length == 0)
		{
			throw new IMException( "Could not get version of Self device!");
		}
		return ver[ 0];
	}

	private static int createInsertUpdateQueryFile( String userId)
	{
		// After this returns 0, createAndUploadUserFiles uploads TMP/user_insert_update.<userId>.
		String[] cmd = new String[ 4];
		cmd[ 0] = IMEnvBase.getEnv( "IMADMIN_HOME") + "/proliferateuser.sh";
		cmd[ 1] = "-u";
		cmd[ 2] = userId;
		cmd[ 3] = "-n";
		String envParams[] = { "HOME=" + IMEnvBase.getEnv( "HOME") };
		// Any nonzero exit code becomes 1 and the script's error output is logged.
		RunCommandResult res = Helper.runCommandEx( cmd, envParams);
		if ( res.getExitCode() != 0)
		{
			Helper.ERRORLOG( "createInsertUpdateQueryFile, command was:" + Helper.toString( cmd) 
				+ " returned ERROR:" + res.getError());
			return 1;
		}
		else
		{
			return 0;
		}	
	}

	private static int tarUserDir( String userId, String tarFileName)
	{
		String[] cmd = new String[ 5];
		// The user's folder under USERS_DATA is archived into tarFileName, which the caller then
		// uploads.
		cmd[ 0] = IMEnvBase.getEnv( "DOTCOM_HOME") + "/tardir.sh";
		cmd[ 1] = "-f";
		cmd[ 2] = IMEnvBase.getEnv( "USERS_DATA") + "/" + userId;
		cmd[ 3] = "-t";
		cmd[ 4] = tarFileName;
		String envParams[] = { "HOME=" + IMEnvBase.getEnv( "HOME") };
		RunCommandResult res = Helper.runCommandEx(cmd, envParams);
		if ( res.getExitCode() != 0)
		{
			Helper.ERRORLOG( "createInsertUpdateQueryFile, command was:" + Helper.toString( cmd)
				+ " returned ERROR:" + res.getError());
			return 1;
		}
		else
		{
			return 0;
		}	
	}

	public static int updateResult( int oldRes, int newRes)
	{
		// Status codes are 0 for success, 1 for failure and -1 for an argument error from
		// doUpload. The first nonzero code is kept, except that 1 gives way to -1: (0,1) gives 1,
		// (1,-1) gives -1, (-1,1) gives -1.
		if ( oldRes == 0 || ( oldRes == 1 && newRes == -1))
		{
			return newRes;
		}
		return oldRes;
	}


	public static int createAndUploadUserFiles( String device, String userId, boolean isDir)
		throws Exception
	{
		String queryName = IMEnvBase.getEnv( "TMP") + "/user_insert_update." + userId;
		// If building the query file fails, its upload is skipped but the folder or single-file
		// uploads still run.
		int ret = createInsertUpdateQueryFile( userId);
		if( ret != 0)
		{
			Helper.ERRORLOG( "createAndUploadUserFiles createInsertUpdateQueryFile returned:" + ret);
		}
		else
		{
			int upret = doUpload( device, queryName, IMEnvBase.getEnv( "DOTCOM_HOME") + "/applyquery.sh", "-q", null);
			if( upret != 0)
			{
				Helper.ERRORLOG( "createAndUploadUserFiles doUpload createInsertUpdateQueryFile returned:" + upret);
				ret = updateResult( ret, upret);
			}
		}
		if ( isDir)
		{
			// The nanoTime suffix keeps tar names of separate calls apart.
			String tarFileName = IMEnvBase.getEnv( "TMP") + "/directory." + System.nanoTime() + ".tar";
			int tarRes = tarUserDir( userId, tarFileName);
			if( tarRes != 0)
			{
				Helper.ERRORLOG( "createAndUploadUserFiles tarUserDir returned:" + tarRes);
				ret = updateResult( ret, tarRes);
			}
			else
			{
				// The parameter text holds "-t", a literal backslash and n, then the USERS_DATA
				// path.
				String scriptParams = "-t\\n" + IMEnvBase.getEnv( "USERS_DATA");
				int upUserDir= doUpload( device, tarFileName, IMEnvBase.getEnv( "DOTCOM_HOME") + "/applystoredir.sh", scriptParams, null);
				if( upUserDir != 0)
				{
					Helper.ERRORLOG( "createAndUploadUserFiles doUpload tarUserDir returned:" + upUserDir);
					ret = updateResult( ret, upUserDir);
				}
			}
			}
		else
		{
			// Without the folder flag only note.txt and pwsettings.rec are sent, with no script to
			// run.
			int notes = doUpload( device, IMEnvBase.getEnv( "USERS_DATA") + "/" + userId + "/note.txt", null, null, null);
			if( notes != 0)
			{
				Helper.ERRORLOG( "createAndUploadUserFiles doUpload note.txt returned:" + notes);
				ret = updateResult( ret, notes);
			}
			int passw = doUpload( device, IMEnvBase.getEnv( "USERS_DATA") + "/" + userId + "/pwsettings.rec", null, null, null);
			if( passw != 0)
			{
				Helper.ERRORLOG( "createAndUploadUserFiles doUpload pwsettings.rec returned:" + passw);
				ret = updateResult( ret, passw);
			}
		}
		return ret;
	}

	public static int doUpload( String deviceID, String localFileName, String scriptName, String params, IMScriptContext ctx)
	{
		Helper.DEBUG( "upload started, device:" + deviceID
			+ " ,fileName: " + localFileName + " ,scriptName: '" + scriptName + "' ,scriptArgs: '" + params + "'");
		// A missing file name or device ID returns -1, which updateResult ranks above 1.
		if ( localFileName == null || deviceID == null)
		{
			Helper.ERRORLOG( "Upload", "Argument error: file name (" + localFileName
				+ ") or device ID (" + deviceID + ") is missing");
			return -1;
		}
		MultipartRequest req = new MultipartRequest();
		File lf = new File( localFileName);
		// A file that does not exist is not attached, but the request is still sent with only its
		// name.
		if (lf.exists())
		{
			req.addParam( "cFile", localFileName, 1);
			req.addParam( "cDate", Helper.longToDateTime( lf. lastModified()), 0);
		}
		String home = IMEnvBase.getEnv( "HOME");
		String displayFName = localFileName;
		// Paths under HOME are sent relative to it, e.g. with HOME /home/im, /home/im/tmp/a.txt is
		// sent as tmp/a.txt.
		if ( localFileName. startsWith( home + "/"))
		{
			displayFName = localFileName. substring( home. length() + 1);
		}
		req.addParam( "cName", displayFName, 0);
		if ( scriptName != null)
		{
			String displayScriptName = scriptName;
			if ( scriptName. startsWith( home + "/"))
			{
				displayScriptName = scriptName. substring( home. length() + 1);
			}
			req.addParam( "cScript", displayScriptName, 0);
		}
		if ( params != null)
		{
			req. addParam( "cParams", params, 0);
		}
		Properties prop = null;
		// The job context, if any, is passed as extra request properties.
		if ( ctx != null)
		{
			prop = new Properties();
			ctx.addJobContextTo( prop);
		}
		try
		{
			String res = Dotcom.getMultipartHttpPage( deviceID, "/dotcom/proliferate.jsp", req, prop, null);
			// After trimming, only "OK" or "NEWER" count as success; any other reply reaches the
			// failure log below and returns 1, as does a null reply or an exception.
			if ( res != null)
			{
				res = res.trim();
				if ( "OK". equals( res))
				{
					Helper.INFOLOG( "Upload: " + localFileName + " has been uploaded to " + deviceID);
					return 0;
				}
				else if ( "NEWER". equals( res))
				{
					Helper.INFOLOG( "Upload: " + localFileName + " has been uploaded to " + deviceID + " [there was newer]");
					return 0;
				}
			}
			else
			{
				return 1;
			}
		}
		catch( Throwable e)
		{
			Helper.ERRORLOG( "Upload", "Uplading(0) " + localFileName + " to " + deviceID + " FAILED [" + Helper.throwable2String( e) + "]");
			return 1;
		}
		Helper.ERRORLOG( "Upload", "Uplading(1) " + localFileName + " to " + deviceID + " FAILED");
		return 1;
	}
}
