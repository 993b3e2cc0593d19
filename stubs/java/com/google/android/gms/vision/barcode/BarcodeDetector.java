package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

/**
 * Stand-in for Google Mobile Vision's BarcodeDetector. It is always operational and decodes nothing itself:
 * the QR texts given to CameraSource.scan reach the app's processor through it as Barcodes.
 */
public class BarcodeDetector extends Detector<Barcode>
{
	private BarcodeDetector()
	{
	}

	public static class Builder
	{
		public Builder(Context context)
		{
		}

		public Builder setBarcodeFormats(int formats)
		{
			return this;
		}

		public BarcodeDetector build()
		{
			return new BarcodeDetector();
		}
	}
}
