package com.google.android.gms.wallet;

/** Stand-in for Android Pay's PaymentMethodToken (billing): the payment gateway's token, as JSON text. */
public final class PaymentMethodToken
{
	private final String token;

	public PaymentMethodToken(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}
}
