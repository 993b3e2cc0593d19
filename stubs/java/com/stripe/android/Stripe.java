package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

/**
 * Stand-in for the Stripe SDK's client (card payments are billing; paying happens at the backend). It turns a
 * card into a token id of its own making ("tok_" and random hex), handed to the callback on the main thread.
 * Like a client without a key, it refuses an empty publishable key.
 */
public class Stripe
{
	public Stripe(Context context, String publishableKey)
	{
		if (publishableKey == null || publishableKey.trim().isEmpty())
		{
			throw new IllegalArgumentException("Invalid Publishable Key: empty");
		}
	}

	public void createToken(final Card card, final TokenCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (card == null)
				{
					callback.onError(new IllegalArgumentException("No card to tokenize"));
				}
				else
				{
					callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24)));
				}
			}
		});
	}
}
