/*
 * Holds five parallel int arrays from one visualization pass, in which index i across all the
 * arrays describes one sample. VisualizationCollection.set reads them by index and takes its loop
 * count from the max-value array.
 */
package com.evmevio.db;

public class VisualizationData {
	private int[] waveMaxValues;
	private int[] waveMinValues;
	private int[] lowFrequencies;
	private int[] midFrequencies;
	private int[] hiFrequencies;

	public VisualizationData(int[] waveMaxValues, int[] waveMinValues,
			int[] lowFrequencies, int[] midFrequencies, int[] hiFrequencies) {
		// The arrays are stored as given, and the getters return these same arrays, so a caller's
		// later changes show through here.
		this.waveMaxValues = waveMaxValues;
		this.waveMinValues = waveMinValues;
		this.lowFrequencies = lowFrequencies;
		this.midFrequencies = midFrequencies;
		this.hiFrequencies = hiFrequencies;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public int[] getMaxValues() {
		return this.waveMaxValues;
	}

	public int[] getMinValues() {
		return this.waveMinValues;
	}

	public int[] getLowFrequencies() {
		return this.lowFrequencies;
	}

	public int[] getMidFrequencies() {
		return this.midFrequencies;
	}

	public int[] getHiFrequencies() {
		return this.hiFrequencies;
	}
}
