/*
 * Defines a network task that uploads a file to a remote peer. Command-line options are parsed
 * into a Properties object, and runCommand reads the host, file, script and script arguments from
 * it and passes them to the toolbox upload routine. The same properties also build the resource
 * names that claim the peer's HTTP device and the display text. When a reference type was given,
 * they drive cleanup, which removes a reference-counter entry named after the host.
 */
package dotcom;

import mellevex.jsputil.DotcomToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** IMTask performing an Upload command to the dotcom.
 */
public class Upload extends IMNetScript {

    /** Return remote host/dotcom, or null if none is set.
     */
    protected String getPeer(Properties p) {
	return p.getProperty("hostid");
    }

    protected boolean parseArguments(String[] sa, Properties p) {
	if (sa == null) return false;
	boolean status = true;

	try {
	    GetOpt go = new GetOpt(sa, "f:H:r:a:S:R:I:");
	    String option = null;
	    StringBuffer scriptArgs = new StringBuffer();

	    while (null != (option = go.getNextOption())) {
		if ("f".equals(option)) {
		    p.setProperty("file", go.getArgument());
		} else if ("H".equals(option)) {
		    p.setProperty("hostid", go.getArgument());
		} else if ("r".equals(option)) {
		    p.setProperty("script", go.getArgument());
		} else if ("a".equals(option)) {
		    scriptArgs.append("\n").append(go.getArgument());
		} else if ("S".equals(option)) {
		    p.setProperty("resource", go.getArgument());

		    // Reference counter info to control removal
		} else if ("R".equals(option)) {
		    p.setProperty("refType", go.getArgument());
		} else if ("I".equals(option)) {
		    p.setProperty("refId", go.getArgument());
		} else {
		    status = false;
		}
	    }

	    // Each -a value was prefixed with a newline, so dropping the first character turns "-a x
	    // -a y" into scriptArgs "x\ny".
	    if (scriptArgs.length() > 0) {
		p.setProperty("scriptArgs", scriptArgs.substring(1));
	    }

	    // A nonzero GetOpt error fails the parse even when every option was recognized.
	    if (0 != go.getError()) {
		status = false;
	    }
	} catch (Throwable t) {
	    Helper.DEBUG("Upload", "Exception in parseArguments() " +
			 Helper.throwable2String(t));
	    status = false;
	}

	return status;
    }

    protected int runCommand(Properties props, int mode, IMScriptContext context) {
	String hostId = props.getProperty("hostid");
	String filePath = props.getProperty("file");
	String scriptName = props.getProperty("script");
	String scriptArg = props.getProperty("scriptArgs");

	// The toolbox's return value becomes this command's status unchanged.
	return DotcomToolbox.doUpload(hostId, filePath, scriptName,
				      scriptArg, context);
    }

    /*********************************************************************
     ***
     *** applied overrides
     ***
     *********************************************************************/

    @Override
    protected String getProperty(String name, Properties p) {
	// The "1PST" name reads the "study" property with fallback text; every other name is resolved
	// by the superclass.
	if ("1PST".equals(name)) {
	    return p.getProperty("study", "Unknown study");
	} else {
	    return super.getProperty(name, p);
	}
    }

    /*********************************************************************
     ***
     *** overrides
     ***
     *********************************************************************/

    /** Test if the reference type is defined and if so remove the
     * reference associated with this type.
     */
    protected void cleanup(Properties p) {
	String refType = p.getProperty("refType");
	// Without -R no reference is removed.
	if (refType == null) return;

	String dotcom = p.getProperty("hostid");
	String referenceId = p.getProperty("refId");
	// Without -I, the reference id is the base name of the -f path, e.g. "/tmp/a.dcm" gives
	// "a.dcm"; without -f either, nothing is removed.
	if (referenceId == null && p.getProperty("file") != null) {
	    String filePath = p.getProperty("file");
	    File file = new File(filePath);
	    referenceId = file.getName();
	}

	if ((referenceId == null) || (dotcom == null)) return;
	// The counter owner joins "uploadto_" with the host, e.g. host "h1" gives "uploadto_h1".
	ReferenceCounter.removeReference(refType, referenceId,
					 "uploadto_" + dotcom);
    }

    protected String getDisplayName(Properties p) {
	return "Uploading file to peer";
    }

    protected List<String> getResources(Properties p) {
	String remote = getPeer(p);
	String resource = p.getProperty("resource");
	List<String> rsrcs = new ArrayList<String>();
	// Without a peer only "System" is claimed; peer "h1" gives "System.NET.Devices:h1.HTTP".
	rsrcs.add(remote == null ? "System" : "System.NET.Devices:" + remote + ".HTTP");
	if (null != resource) {
	    // The -S resource is suffixed with the peer, e.g. resource "Q" and peer "h1" give
	    // "System.Q.h1".
	    if (remote != null) {
		resource += "." + remote;
	    }
	    rsrcs.add("System." + resource);
	}
	return rsrcs;
    }

    protected String toPrintString(Properties p) {
	String dest = p.getProperty("hostid");
	String file = p.getProperty("file");

	// A missing host or file prints as "null".
	return "uploads " + file + " to " + dest;
    }

}
