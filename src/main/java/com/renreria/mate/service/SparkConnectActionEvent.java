/*
 * Carries a request over the event bus to connect to a pad at a given address and device type,
 * with flags for forcing a new app ID and restarting the current connection.
 */
package com.renreria.mate.service;

import com.renreria.smartpad.enums.DeviceType;

public class SparkConnectActionEvent
{

	public final String deviceAddress;
	public final DeviceType deviceType;
	public final boolean generateAppID; // force generating a new app ID when connecting
	public final boolean restartCurrentConnection; // restart the current connection

	/**
	 * The two-argument form leaves both flags false, as used for ordinary delayed connection
	 * requests.
	 */
	public SparkConnectActionEvent(String deviceAddress, DeviceType deviceType)
	{
		this.deviceAddress = deviceAddress;
		this.deviceType = deviceType;
		this.generateAppID = false;
		this.restartCurrentConnection = false;
	}

	public SparkConnectActionEvent(String deviceAddress, DeviceType deviceType, boolean generateAppID, boolean restartCurrentConnection)
	{
		this.deviceAddress = deviceAddress;
		this.deviceType = deviceType;
		this.generateAppID = generateAppID;
		this.restartCurrentConnection = restartCurrentConnection;
	}
}
