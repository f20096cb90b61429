package mellevex.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class IMProperties extends Properties
{
	/** Loads the key=value lines of the file; a missing file leaves it empty. */
	public void recRead(String file)
	{
		try (Reader r = new FileReader(file))
		{
			load(r);
		}
		catch (IOException e)
		{
			// no file, no values
		}
	}
}
