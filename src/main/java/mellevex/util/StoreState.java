package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/** The state of a study, kept in the dot-file .storestate of the study's folder. */
public class StoreState
{
	private final File file;
	private final IMProperties state = new IMProperties();

	public StoreState(String studyUID)
	{
		file = new File(IMEnvBase.getEnv("DATA_HOME") + "/" + studyUID, ".storestate");
	}

	public void load()
	{
		state.recRead(file.getPath());
	}

	/** The devices the study is staged on, null when none. */
	public String[] getDotcomDevices()
	{
		String devices = state.getProperty("DotcomDevices");
		return devices == null ? null : devices.split(",");
	}

	/** Applies command-line style arguments ("--setstaged DEVICE" adds the device) and saves. */
	public void modify(Vector args)
		throws IMException
	{
		for (int i = 0; i + 1 < args.size(); i++)
		{
			if ("--setstaged".equals(args.get(i)))
			{
				String devices = state.getProperty("DotcomDevices");
				String device = (String) args.get(++i);
				state.setProperty("DotcomDevices", devices == null ? device : devices + "," + device);
			}
		}
		file.getParentFile().mkdirs();
		try (Writer w = new FileWriter(file))
		{
			state.store(w, null);
		}
		catch (IOException e)
		{
			throw new IMException("Could not save " + file + ": " + e.getMessage());
		}
	}
}
