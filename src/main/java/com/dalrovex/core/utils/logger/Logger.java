package com.dalrovex.core.utils.logger;

/**
 * Logging calls of the SDK; messages with arguments use {} placeholders.
 */
public interface Logger
{
	void debug(String message);

	void debug(String message, Object... arguments);

	void info(String message);

	void info(String message, Object... arguments);

	void warn(String message);

	void warn(String message, Object... arguments);

	void error(String message);

	void error(String message, Object... arguments);

	void error(String message, Throwable t);
}
