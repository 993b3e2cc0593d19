package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: the outcome of reaching Play services. */
public class ConnectionResult
{
	public static final int SUCCESS = 0;

	private final int errorCode;
	private final String errorMessage;

	public ConnectionResult(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
