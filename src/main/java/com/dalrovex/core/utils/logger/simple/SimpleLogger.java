/*
 * Logger that writes each message as one line on standard output in the form [LEVEL] - name -
 * message. The variants with arguments fill {} placeholders through SLF4J's MessageFormatter
 * before printing, so info("x={}", 5) prints [INFO] - name - x=5.
 */
package com.dalrovex.core.utils.logger.simple;

import com.dalrovex.core.utils.logger.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

import java.io.PrintStream;

public class SimpleLogger implements Logger
{

	private String name;
	private PrintStream out;
	
	public SimpleLogger(String name)
	{
		this.name = name;
		this.out = System.out;
	}
	
	@Override
	public void debug(String message)
	{
		logMessage("DEBUG", message);
	}
	
	@Override
	public void debug(String message, Object... arguments)
	{
		FormattingTuple result = MessageFormatter.arrayFormat(message, arguments);
		logMessage("DEBUG", result.getMessage());
	}

	@Override
	public void info(String message)
	{
		logMessage("INFO", message);
	}

	@Override
	public void info(String message, Object... arguments)
	{
		FormattingTuple result = MessageFormatter.arrayFormat(message, arguments);
		logMessage("INFO", result.getMessage());
	}

	@Override
	public void warn(String message)
	{
		logMessage("WARN", message);
	}

	@Override
	public void warn(String message, Object... arguments)
	{
		FormattingTuple result = MessageFormatter.arrayFormat(message, arguments);
		logMessage("WARN", result.getMessage());
	}

	@Override
	public void error(String message)
	{
		logMessage("ERROR", message);
	}

	@Override
	public void error(String message, Object... arguments)
	{
		// MessageFormatter treats a trailing Throwable argument that no placeholder consumes as
		// the error, and its stack trace is then printed below the message line.
		FormattingTuple result = MessageFormatter.arrayFormat(message, arguments);
		logMessage("ERROR", result.getMessage());
		if(result.getThrowable() != null)
			result.getThrowable().printStackTrace(this.out);
	}

	@Override
	public void error(String message, Throwable t)
	{
		logMessage("ERROR", message);
		// The stack trace goes to the same stream, directly after the message line.
		t.printStackTrace(this.out);
	}
	
	/**
	 * Builds the whole line first, so it reaches the stream in a single println call.
	 */
	private void logMessage(String type, String message)
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append('[').append(type).append(']');
		builder.append(" - ").append(this.name);
		builder.append(" - ").append(message);
		
		this.out.println(builder.toString());
	}

}
