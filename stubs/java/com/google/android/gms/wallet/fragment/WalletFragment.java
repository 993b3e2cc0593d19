package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

/**
 * Stand-in for Android Pay's WalletFragment, the "Buy with Android Pay" button (billing). Wallet answers
 * "not ready to pay", so the app never places it; if placed, it shows nothing.
 */
public class WalletFragment extends Fragment
{
	public static WalletFragment newInstance(WalletFragmentOptions options)
	{
		return new WalletFragment();
	}

	public void initialize(WalletFragmentInitParams initParams)
	{
	}
}
