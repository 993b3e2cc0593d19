package com.albetec.SuperWash.utilities;

import android.graphics.Color;

/**
 * App-wide settings of this build: the onboarding background colour and the payment processor whose
 * screens the app opens.
 */
public class Constants
{
	public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(30, 111, 217);

	public enum PaymentProcessor
	{
		STRIPE, REALEX, MONERIS
	}

	public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;
}
