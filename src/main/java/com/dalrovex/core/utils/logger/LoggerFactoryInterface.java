/*
 * Makes loggers by name and reports the factory's priority.
 */
package com.dalrovex.core.utils.logger;

public interface LoggerFactoryInterface
{
	Logger getLogger(String name);

	int getPriority();
}
