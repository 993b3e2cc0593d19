package com.google.android.gms.wallet;

/** Stand-in for Android Pay's MaskedWalletRequest (billing): Android Pay is never ready here, so it is only built. */
public final class MaskedWalletRequest
{
	private MaskedWalletRequest()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters)
		{
			return this;
		}

		public Builder setMerchantName(String merchantName)
		{
			return this;
		}

		public Builder setShippingAddressRequired(boolean required)
		{
			return this;
		}

		public Builder setPhoneNumberRequired(boolean required)
		{
			return this;
		}

		public Builder setEstimatedTotalPrice(String estimatedTotalPrice)
		{
			return this;
		}

		public Builder setCurrencyCode(String currencyCode)
		{
			return this;
		}

		/**
		 * Every setter above drops its argument, so the request built here is empty, unlike
		 * Android Pay's, which carries those values.
		 */
		public MaskedWalletRequest build()
		{
			return new MaskedWalletRequest();
		}
	}
}
