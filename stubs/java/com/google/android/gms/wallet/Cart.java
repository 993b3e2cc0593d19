package com.google.android.gms.wallet;

/** Stand-in for Android Pay's Cart (billing): Android Pay is never ready here, so a cart is only built. */
public final class Cart
{
	private Cart()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder addLineItem(LineItem lineItem)
		{
			return this;
		}

		public Builder setCurrencyCode(String currencyCode)
		{
			return this;
		}

		public Builder setTotalPrice(String totalPrice)
		{
			return this;
		}

		public Cart build()
		{
			return new Cart();
		}
	}
}
