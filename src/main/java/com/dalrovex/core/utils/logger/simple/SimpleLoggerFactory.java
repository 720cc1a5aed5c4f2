/*
 * Factory that hands out a new SimpleLogger for every requested name, with no caching, and reports
 * a priority of 0.
 */
package com.dalrovex.core.utils.logger.simple;

import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactoryInterface;

public class SimpleLoggerFactory implements LoggerFactoryInterface
{
	@Override
	public Logger getLogger(String name)
	{
		return new SimpleLogger(name);
	}

	@Override
	public int getPriority()
	{
		return 0;
	}

}
