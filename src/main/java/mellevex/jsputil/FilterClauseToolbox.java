package mellevex.jsputil;

import java.util.Properties;

public class FilterClauseToolbox
{
	/** " and KEY='VALUE'" for each property, the value escaped for MariaDB. */
	public static String createFilterClause(Properties props)
	{
		StringBuilder clause = new StringBuilder();
		for (String key : props.stringPropertyNames())
		{
			String value = props.getProperty(key).replace("\\", "\\\\").replace("'", "''");
			clause.append(" and ").append(key).append("='").append(value).append("'");
		}
		return clause.toString();
	}
}
