package com.google.android.gms.wallet;

/** Stand-in for Android Pay's FullWalletRequest (billing): Android Pay is never ready here, so it is only built. */
public final class FullWalletRequest
{
	private FullWalletRequest()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder setCart(Cart cart)
		{
			return this;
		}

		public Builder setGoogleTransactionId(String googleTransactionId)
		{
			return this;
		}

		public FullWalletRequest build()
		{
			return new FullWalletRequest();
		}
	}
}
