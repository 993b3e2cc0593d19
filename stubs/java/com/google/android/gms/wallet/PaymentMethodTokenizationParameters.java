package com.google.android.gms.wallet;

/** Stand-in for Android Pay's PaymentMethodTokenizationParameters (billing): only built, never sent. */
public final class PaymentMethodTokenizationParameters
{
	private PaymentMethodTokenizationParameters()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder setPaymentMethodTokenizationType(int tokenizationType)
		{
			return this;
		}

		public Builder addParameter(String name, String value)
		{
			return this;
		}

		/**
		 * The type and parameters are dropped here; Android Pay's object keeps them.
		 */
		public PaymentMethodTokenizationParameters build()
		{
			return new PaymentMethodTokenizationParameters();
		}
	}
}
