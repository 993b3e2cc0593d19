package com.google.android.gms.vision;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Mobile Vision's CameraSource (the camera, a device this build can't have). It shows
 * no preview. While started (start called, stop and release not yet), it "sees" the QR codes a run or test
 * gives to {@link #scan(String)} and passes each to its detector, which runs the app's own processor.
 */
public class CameraSource
{
	private static final List<CameraSource> runningSources = new CopyOnWriteArrayList<>();

	private final Detector<?> detector;

	private CameraSource(Detector<?> detector)
	{
		this.detector = detector;
	}

	/**
	 * Puts a QR code holding the text in front of every started camera: each one's barcode detector hands
	 * its processor a Detections with one Barcode whose rawValue and displayValue are the text. The
	 * processor runs on the calling thread. Returns how many cameras saw the code (0 if none was started).
	 */
	@SuppressWarnings("unchecked")
	public static int scan(String qrText)
	{
		int seenBy = 0;
		for (CameraSource source : runningSources)
		{
			if (source.detector instanceof BarcodeDetector)
			{
				SparseArray<Barcode> barcodes = new SparseArray<>();
				barcodes.put(0, new Barcode(Barcode.QR_CODE, qrText));
				((Detector<Barcode>) source.detector).deliver(barcodes);
				seenBy++;
			}
		}
		return seenBy;
	}

	public CameraSource start(SurfaceHolder surfaceHolder) throws IOException
	{
		if (!runningSources.contains(this))
		{
			runningSources.add(this);
		}
		return this;
	}

	public void stop()
	{
		runningSources.remove(this);
	}

	public void release()
	{
		stop();
	}

	public static class Builder
	{
		private final Detector<?> detector;

		public Builder(Context context, Detector<?> detector)
		{
			this.detector = detector;
		}

		public Builder setRequestedPreviewSize(int width, int height)
		{
			return this;
		}

		public Builder setAutoFocusEnabled(boolean enabled)
		{
			return this;
		}

		public CameraSource build()
		{
			return new CameraSource(detector);
		}
	}
}
