package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Android Pay's MaskedWallet (billing), the extra of an Android Pay result. Android Pay is never
 * ready here, so none arrives by itself.
 */
public final class MaskedWallet implements Parcelable
{
	public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>()
	{
		@Override
		public MaskedWallet createFromParcel(Parcel in)
		{
			return new MaskedWallet(in.readString());
		}

		@Override
		public MaskedWallet[] newArray(int size)
		{
			return new MaskedWallet[size];
		}
	};

	private final String googleTransactionId;

	public MaskedWallet(String googleTransactionId)
	{
		this.googleTransactionId = googleTransactionId;
	}

	public String getGoogleTransactionId()
	{
		return googleTransactionId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(googleTransactionId);
	}
}
