package com.google.android.gms.wallet.fragment;

/** Stand-in for Android Pay's WalletFragmentOptions (billing): only built, the button is never shown. */
public final class WalletFragmentOptions
{
	private WalletFragmentOptions()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder setEnvironment(int environment)
		{
			return this;
		}

		public Builder setFragmentStyle(WalletFragmentStyle fragmentStyle)
		{
			return this;
		}

		public Builder setTheme(int theme)
		{
			return this;
		}

		public Builder setMode(int mode)
		{
			return this;
		}

		/**
		 * Environment, style, theme and mode are dropped here, unlike Android Pay's options.
		 */
		public WalletFragmentOptions build()
		{
			return new WalletFragmentOptions();
		}
	}
}
