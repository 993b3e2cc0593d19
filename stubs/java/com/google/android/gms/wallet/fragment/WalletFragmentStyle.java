package com.google.android.gms.wallet.fragment;

/** Stand-in for Android Pay's WalletFragmentStyle (billing): the button's look; only built, never drawn. */
public final class WalletFragmentStyle
{
	public WalletFragmentStyle setBuyButtonText(int buyButtonText)
	{
		return this;
	}

	public WalletFragmentStyle setBuyButtonAppearance(int buyButtonAppearance)
	{
		return this;
	}

	public WalletFragmentStyle setBuyButtonWidth(int buyButtonWidth)
	{
		return this;
	}
}
