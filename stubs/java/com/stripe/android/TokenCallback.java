package com.stripe.android;

import com.stripe.android.model.Token;

/** Stand-in for the Stripe SDK's token callback (billing): hears the token Stripe.createToken made, or its error. */
public interface TokenCallback
{
	void onSuccess(Token token);

	void onError(Exception error);
}
