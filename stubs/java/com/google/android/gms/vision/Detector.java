package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Google Mobile Vision's Detector. It finds nothing by itself: the items a CameraSource
 * stand-in is fed are handed, as Detections, to the processor the app set.
 */
public abstract class Detector<T>
{
	public interface Processor<T>
	{
		void release();

		void receiveDetections(Detections<T> detections);
	}

	public static class Detections<T>
	{
		private final SparseArray<T> detectedItems;

		public Detections(SparseArray<T> detectedItems)
		{
			this.detectedItems = detectedItems;
		}

		public SparseArray<T> getDetectedItems()
		{
			return detectedItems;
		}
	}

	private Processor<T> processor;

	public void setProcessor(Processor<T> processor)
	{
		this.processor = processor;
	}

	public boolean isOperational()
	{
		return true;
	}

	/** Hands the items to the processor, if one is set, on the calling thread. */
	void deliver(SparseArray<T> items)
	{
		if (processor != null)
		{
			processor.receiveDetections(new Detections<T>(items));
		}
	}
}
