package com.google.android.gms.wallet;

/** Stand-in for Android Pay's IsReadyToPayRequest (billing): built by the app, answered "not ready" by Wallet. */
public final class IsReadyToPayRequest
{
	private IsReadyToPayRequest()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder addAllowedCardNetwork(int cardNetwork)
		{
			return this;
		}

		public IsReadyToPayRequest build()
		{
			return new IsReadyToPayRequest();
		}
	}
}
