package com.dalrovex.core.utils.logger;

import com.dalrovex.core.utils.logger.simple.SimpleLoggerFactory;

/**
 * Hands out the loggers of the SDK's logger factory.
 */
public final class LoggerFactory
{
	private static final LoggerFactoryInterface factory = new SimpleLoggerFactory();

	public static Logger getLogger(Class<?> type)
	{
		return factory.getLogger(type.getSimpleName());
	}
}
