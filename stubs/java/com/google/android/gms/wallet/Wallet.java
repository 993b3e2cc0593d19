package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google's Android Pay wallet API (billing, which this build does not do). Asked whether the user
 * is ready to pay, it answers no (a successful check whose value is false), so the app keeps its Android Pay
 * button hidden; a full wallet is never loaded.
 */
public final class Wallet
{
	public static final Api<WalletOptions> API = new Api<>("Wallet.API");

	public static final class Payments
	{
		public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request)
		{
			return new PendingResult<>(new BooleanResult(new Status(0), false));
		}

		/** Android Pay is never ready here, so no wallet is loaded and no result comes back. */
		public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode)
		{
		}
	}

	public static final class WalletOptions
	{
		private WalletOptions()
		{
		}

		public static final class Builder
		{
			public Builder setEnvironment(int environment)
			{
				return this;
			}

			public Builder setTheme(int theme)
			{
				return this;
			}

			public WalletOptions build()
			{
				return new WalletOptions();
			}
		}
	}
}
