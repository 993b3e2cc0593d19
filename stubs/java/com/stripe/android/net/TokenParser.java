package com.stripe.android.net;

import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Stripe SDK's token parser (billing): reads a token's JSON, of which the app uses the id. */
public class TokenParser
{
	public static Token parseToken(String json) throws JSONException
	{
		return new Token(new JSONObject(json).getString("id"));
	}
}
