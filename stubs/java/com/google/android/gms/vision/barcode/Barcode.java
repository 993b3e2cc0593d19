package com.google.android.gms.vision.barcode;

/** Stand-in for Google Mobile Vision's Barcode: a code's format and the text it holds. */
public class Barcode
{
	public static final int QR_CODE = 256;

	public int format;
	public String rawValue;
	public String displayValue;

	public Barcode(int format, String value)
	{
		this.format = format;
		this.rawValue = value;
		this.displayValue = value;
	}
}
