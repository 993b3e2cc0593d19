package com.google.android.gms.wallet;

/** Stand-in for Android Pay's LineItem (billing): a cart line; Android Pay is never ready here, so it is only built. */
public final class LineItem
{
	private LineItem()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder setCurrencyCode(String currencyCode)
		{
			return this;
		}

		public Builder setQuantity(String quantity)
		{
			return this;
		}

		public Builder setDescription(String description)
		{
			return this;
		}

		public Builder setTotalPrice(String totalPrice)
		{
			return this;
		}

		public Builder setUnitPrice(String unitPrice)
		{
			return this;
		}

		public LineItem build()
		{
			return new LineItem();
		}
	}
}
