/*
 * Stand-in for Urban Airship's AirshipConfigOptions (outside code this build can't have), written from the
 * project's callers: the settings that UAirship.takeOff keeps.
 */
package com.urbanairship;

public class AirshipConfigOptions {
	public String developmentAppKey;
	public String developmentAppSecret;
	public String productionAppKey;
	public String productionAppSecret;
	public String gcmSender;
	public String transport;
	public boolean inProduction;
	public boolean iapEnabled;
	public boolean analyticsEnabled;
}
