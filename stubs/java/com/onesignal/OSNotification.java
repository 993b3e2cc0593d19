package com.onesignal;

/** Stand-in for OneSignal's received notification (see OneSignal): whether the app was in focus, and the payload. */
public class OSNotification
{
	public static class Payload
	{
		public String rawPayload;
	}

	public boolean isAppInFocus;
	public Payload payload = new Payload();

	OSNotification(String rawPayload, boolean appInFocus)
	{
		payload.rawPayload = rawPayload;
		isAppInFocus = appInFocus;
	}
}
