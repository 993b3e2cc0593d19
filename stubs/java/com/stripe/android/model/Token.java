package com.stripe.android.model;

/** Stand-in for the Stripe SDK's token model (billing): a token id, as the app sends it to the backend. */
public class Token
{
	private final String id;

	public Token(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
}
