package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (a Google service this build can't reach). Play services
 * count as available, so connect() always succeeds: the connection callbacks hear onConnected on the main
 * thread, unless disconnect() came first.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> connectionCallbacks;
	private boolean connected = false;

	private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks)
	{
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect()
	{
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (connected)
				{
					for (ConnectionCallbacks callbacks : connectionCallbacks)
					{
						callbacks.onConnected(null);
					}
				}
			}
		});
	}

	public void disconnect()
	{
		connected = false;
	}

	public static class Builder
	{
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

		public Builder(Context context)
		{
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			connectionCallbacks.add(callbacks);
			return this;
		}

		/**
		 * Play services keeps this listener and calls it if connecting fails, but this stub drops
		 * it, and connect() here never fails.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		/**
		 * The API and its options are ignored here; Play services' client connects only the APIs
		 * it was built with.
		 */
		public <O> Builder addApi(Api<O> api, O options)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(connectionCallbacks);
		}
	}
}
