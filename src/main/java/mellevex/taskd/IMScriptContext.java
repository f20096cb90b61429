package mellevex.taskd;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;

/** The job a task runs in. */
public class IMScriptContext
{
	public static class JobInfo
	{
		final String id;
		final String description;

		/** A null id gives a new unique one. */
		public JobInfo(String id, String description)
		{
			this.id = id != null ? id : UUID.randomUUID().toString();
			this.description = description;
		}
	}

	private final JobInfo job;

	public IMScriptContext(JobInfo job)
	{
		this.job = job;
	}

	/** Records a child task of the job for the task daemon in TASKTBL. */
	public void createChildTask(String name, String command, String type)
		throws IMException
	{
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("TASKTBL")
			+ " (JOBID, NAME, COMMAND, TYPE) values (?, ?, ?, ?)"))
		{
			st.setString(1, job.id);
			st.setString(2, name);
			st.setString(3, command);
			st.setString(4, type);
			st.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new IMException("Could not create task " + name + ": " + e.getMessage());
		}
	}

	public void addJobContextTo(Properties p)
	{
		p.setProperty("JobID", job.id);
		if (job.description != null)
		{
			p.setProperty("JobDescription", job.description);
		}
	}
}
