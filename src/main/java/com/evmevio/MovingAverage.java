package com.evmevio;

/**
 * Mean of the last n values added, or of all of them while fewer than n were added.
 */
public class MovingAverage {
	private double[] mValues;
	private int mCount = 0;
	private int mNext = 0;

	public MovingAverage(int n) {
		mValues = new double[n];
	}

	public void add(double value) {
		mValues[mNext] = value;
		mNext = (mNext + 1) % mValues.length;
		if (mCount < mValues.length) mCount++;
	}

	public double avg() {
		if (mCount == 0) return 0;
		double sum = 0;
		for (int i = 0; i < mCount; i++) {
			sum += mValues[i];
		}
		return sum / mCount;
	}
}
