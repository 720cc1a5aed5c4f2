/*
 * Process-wide source of wall-clock time and timer scheduling, reached through a lazily created
 * singleton that setTimingProvider can replace. All timeouts and intervals share one lazily
 * created java.util.Timer, so every task runs on that timer's single background thread.
 */
package com.dalrovex.core.utils;

import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

public class TimingProvider
{
	private static final Logger logger = LoggerFactory.getLogger(TimingProvider.class);
	
	private static TimingProvider provider;
	
	public static TimingProvider getInstance()
	{
		if(provider == null)
			provider = new TimingProvider();
		return provider;
	}
	
	public static void setTimingProvider(TimingProvider _provider)
	{
		provider = _provider;
	}
	
	private volatile Timer timer;
	
	public long getTime()
	{
		return System.currentTimeMillis();
	}
	
	public void setTimeout(int millis, TimerTask task)
	{
		if(timer == null)
			timer = new Timer();
		timer.schedule(task, millis);
	}
	
	public void setInterval(int delay, int interval, TimerTask task)
	{
		if(timer == null)
		{
			logger.info("Creating new timer");
			timer = new Timer();
		}
		else
		{
			logger.info("Using existing timer");
		}
		// Fixed-rate scheduling: the first run comes after delay ms, then one every interval ms.
		timer.scheduleAtFixedRate(task, delay, interval);
	}
	
	/**
	 * Only the task is cancelled; the shared timer and its thread keep running.
	 */
	public void unsetTimerTask(TimerTask task)
	{
		task.cancel();
	}

}
