package com.lanmetra.thechurchapp.handlers.schedule;

import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;

/**
 * The schedule and volunteer requests React Native screen ("schedule", "volunteerRequests"),
 * hosted by ScheduleActivity.
 */
public class ScheduleHandler extends ReactNativeHandler
{
	public ScheduleHandler()
	{
		super();
	}

	@Override
	public Class<?> getDefaultActivityClass()
	{
		// This screen runs in ScheduleActivity instead of the inherited default host.
		return ScheduleActivity.class;
	}
}
