/*
 * Holds one block of waveform values and color values with their decimate factor; the arrays are
 * stored as passed, not copied.
 */
package com.evmevio;

public class WaveformChunk {
	private int[] waveValues,colorValues;
	private int decimate;
	
	WaveformChunk(int[] waveVal, int[] colorVal, int decimate) {
		this.waveValues = waveVal;
		this.colorValues = colorVal;
		this.decimate = decimate;
	}

	public int[] getWaveValues() {
		return waveValues;
	}
	
	public int[] getColorValues() {
		return colorValues;
	}

	public int getDecimate() {
		return decimate;
	}
}
