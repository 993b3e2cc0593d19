package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * Stand-in for the OneSignal push service SDK (a push service this build can't reach). It hands out a
 * player id and device token of its own making, records the tags it is sent, and delivers a pushed
 * notification that a run or test feeds in to the app's received handler.
 */
public class OneSignal
{
	public interface NotificationReceivedHandler
	{
		void notificationReceived(OSNotification notification);
	}

	public interface IdsAvailableHandler
	{
		void idsAvailable(String playerId, String registrationId);
	}

	public static class Builder
	{
		public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler)
		{
			notificationReceivedHandler = handler;
			return this;
		}

		public void init()
		{
			playerId = UUID.randomUUID().toString();
			deviceToken = UUID.randomUUID().toString().replace("-", "");
		}
	}

	private static NotificationReceivedHandler notificationReceivedHandler;
	private static String playerId;
	private static String deviceToken;
	private static final JSONObject tags = new JSONObject();

	public static Builder startInit(Context context)
	{
		return new Builder();
	}

	public static void idsAvailable(IdsAvailableHandler handler)
	{
		handler.idsAvailable(playerId, deviceToken);
	}

	public static void sendTags(JSONObject newTags)
	{
		try
		{
			for (Iterator<String> keys = newTags.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				tags.put(key, newTags.get(key));
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** The tags recorded so far. */
	public static JSONObject getTags()
	{
		return tags;
	}

	/** Delivers a pushed notification, as the service would, to the handler given at init. */
	public static void deliverNotification(String rawPayload, boolean appInFocus)
	{
		notificationReceivedHandler.notificationReceived(new OSNotification(rawPayload, appInFocus));
	}
}
