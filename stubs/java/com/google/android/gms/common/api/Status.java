package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status: whether a call to Play services went through (code 0). */
public final class Status
{
	private final int statusCode;

	public Status(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public boolean isSuccess()
	{
		return statusCode == 0;
	}
}
