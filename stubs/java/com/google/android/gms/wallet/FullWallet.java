package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Android Pay's FullWallet (billing), the extra of an Android Pay result holding the gateway's
 * payment token. Android Pay is never ready here, so none arrives by itself.
 */
public final class FullWallet implements Parcelable
{
	public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>()
	{
		@Override
		public FullWallet createFromParcel(Parcel in)
		{
			return new FullWallet(new PaymentMethodToken(in.readString()));
		}

		@Override
		public FullWallet[] newArray(int size)
		{
			return new FullWallet[size];
		}
	};

	private final PaymentMethodToken paymentMethodToken;

	public FullWallet(PaymentMethodToken paymentMethodToken)
	{
		this.paymentMethodToken = paymentMethodToken;
	}

	public PaymentMethodToken getPaymentMethodToken()
	{
		return paymentMethodToken;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(paymentMethodToken.getToken());
	}
}
