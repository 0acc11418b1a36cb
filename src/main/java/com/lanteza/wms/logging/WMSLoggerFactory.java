/*
 * Builds a WMSLogger over the JDK logger named after the given class.
 */
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> category)
	{
		return new WMSLogger(Logger.getLogger(category.getName()));
	}
}
