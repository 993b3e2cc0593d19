package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

/** Stand-in for Android Pay's WalletFragmentInitParams (billing): only built, the button is never shown. */
public final class WalletFragmentInitParams
{
	private WalletFragmentInitParams()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		public Builder setMaskedWalletRequest(MaskedWalletRequest maskedWalletRequest)
		{
			return this;
		}

		public Builder setMaskedWalletRequestCode(int requestCode)
		{
			return this;
		}

		public Builder setAccountName(String accountName)
		{
			return this;
		}

		/**
		 * The setters drop their values here; Android Pay's params keep them for the button.
		 */
		public WalletFragmentInitParams build()
		{
			return new WalletFragmentInitParams();
		}
	}
}
