/*
 * Keeps a per-song, per-id cache of three waveform buffers, each holding a chunk of decimated
 * waveform values and colors fetched from the song. Each call to get(offset) first runs
 * invalidate, which reloads or rotates buffers as the read position nears an edge or jumps away,
 * and then looks the offset up across the buffers. bufferOffset stores each buffer's right edge,
 * and 0 marks it empty. startUpdate does the same kind of load on a background thread that locks
 * the stream. Two counters clear every buffer after many misses or a long analysis.
 */
package com.evmevio;

import android.util.Log;

import com.evmevio.db.Song;

import java.util.HashMap;

public class WaveformStream {
	/**
	 * Keyed by song id, "-" and the caller's id, so each pair shares one stream; the shown code
	 * only ever adds entries.
	 */
	private static HashMap<String, WaveformStream> instances = new HashMap<String, WaveformStream>();
	Thread updateThread;
	
	public int MIN_MARGIN = 512;
	public int MARGIN = MIN_MARGIN;
	/**
	 * Defaults to 2048; setMargin later makes it six times the margin.
	 */
	public int BUFFER_SIZE = MIN_MARGIN * 4; // Buffer size must be at least MARGIN
	public int N_BUFFERS = 3;
	public int[][] bufferValues = new int[N_BUFFERS][];
	public int[][] bufferColor= new int[N_BUFFERS][];
	/**
	 * Right edge of each buffer, that is load offset plus BUFFER_SIZE; clear sets these to 0 but
	 * keeps the arrays.
	 */
	public int[] bufferOffset = new int[N_BUFFERS];
	/**
	 * Sent to getWaveform on every load; commit replaces it with the decimation the returned chunk
	 * reports.
	 */
	private int decimateFactor = 128;
	private String sid;
	private long analyzeCheckCount = 0;
	private long maxAnalyzeCheckCount = 50000;
	private int expireCount = 0;
	private int maxExpireCount = 50000;
	private Song song;
	
	public WaveformStream(Song song) {
		this.song = song;
		frequency = (int)song.getDefaultFrequency();
		// Fills buffer 0 from offset 0 so a new stream starts with data.
		commit(0, 0);
	}
	
	public static WaveformStream getInstance(Song song, int id) {
		String sid = song.getId() + "-" + id;
		if (!instances.containsKey(sid)) {
			WaveformStream ws = new WaveformStream(song);
			ws.sid = sid;
			instances.put(sid, ws);
		}
		return instances.get(sid);
	}
	
	public void startUpdate(int bufferIndex, int offset, WaveformStream waveformStream) {
		// Only one loader runs at a time; a call made while it is alive is dropped.
		if (updateThread == null || !updateThread.isAlive()) {
			updateThread = new Thread(new WaveformStreamUpdateThread(bufferIndex, offset, this));
			updateThread.setName("WaveformStream " + song.getPlayer().getId());
			updateThread.setPriority(Thread.MIN_PRIORITY);
			updateThread.start();
		}
	}
	
	public class WaveformStreamUpdateThread implements Runnable {
		private int bufferIndex, offset;
		private WaveformStream wstream;
		
		public WaveformStreamUpdateThread(int buffIndex, int offset, WaveformStream wstream) {
			this.bufferIndex = buffIndex;
			this.offset = offset;
			this.wstream = wstream;
		}
		@Override
		public void run() {
			synchronized(wstream) {
				Log.i("ADJ", "Thread start offset:" + offset + " buffer:" + bufferIndex + " decimate:" + wstream.getDecimateFactor());
				WaveformChunk wc = song.getWaveform(offset, wstream.getDecimateFactor(), wstream.BUFFER_SIZE);
				// As in commit, a missing chunk leaves the buffer unchanged.
				if (wc != null) {
					wstream.bufferOffset[bufferIndex] = offset + wstream.BUFFER_SIZE;
					wstream.bufferValues[bufferIndex] = wc.getWaveValues(); 
					wstream.bufferColor[bufferIndex] = wc.getColorValues();
				}
				Log.i("ADJ", "Thread end");
			}
		}
	}
	
	int frequency;
	
	/**
	 * Smallest stored offset wins, so an empty buffer (0) is chosen first and ties go to the
	 * lowest index; e.g. {2048, 4096, 0} gives 2.
	 */
	public int getLeftBuffer() {
		long offset = bufferOffset[0];
		int buff = 0;
		for (int i = 0; i < N_BUFFERS; i++) {
			if (bufferOffset[i] < offset) {
				offset = bufferOffset[i];
				buff = i;
			}
		}
		return buff;
	}
	
	/**
	 * With every buffer empty, this returns 0.
	 */
	public int getRightBuffer() {
		long offset = 0;
		int buff = 0;
		for (int i = 0; i < N_BUFFERS; i++) {
			if (bufferOffset[i] > offset) {
				offset = bufferOffset[i];
				buff = i;
			}
		}
		return buff;
	}
	
	/**
	 * Smallest non-zero offset, starting from the rightmost buffer, so the result is 0 when every
	 * buffer is empty.
	 */
	public int getLeftFilledBuffer() {
		int buff = getRightBuffer();
		long offset = bufferOffset[buff];
		for (int i = 0; i < N_BUFFERS; i++) {
			if (bufferOffset[i] < offset && bufferOffset[i] > 0) {
				offset = bufferOffset[i];
				buff = i;
			}
		}
		return buff;
	}
	
	public int getEmptyBuffer() {
		for (int i = 0; i < N_BUFFERS; i++) {
			if (bufferOffset[i] == 0) return i;
		}
		return -1;
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	public int size() { // Length in whole pcm words
		return song.getLengthPcm()/4;
	}
	
	public void clear() {
  		Log.i("ADJ", "WaveformStream.clear() sid:" + sid);
		for (int i = 0; i < N_BUFFERS; i++) {
			bufferOffset[i] = 0;
		}
	}
	
	/**
	 * Load a chunk of waveform into buffer
	 */
	public void commit(int buff, int offset) {
			// The stored offset assumes a full BUFFER_SIZE, whatever the length of the returned
			// array.
			WaveformChunk wc = song.getWaveform(offset, decimateFactor, BUFFER_SIZE);
			// A missing chunk leaves the buffer unchanged.
			if (wc != null) {
				bufferValues[buff] = wc.getWaveValues();
				bufferOffset[buff] = offset + BUFFER_SIZE; // Stored offset is the right edge of the buffer
				bufferColor[buff] = wc.getColorValues();
				decimateFactor = wc.getDecimate();
			}
	}
	
	/**
	 * Checks if the waveform is invalid and if so will trigger a new buffer refresh 
	 * @param offset
	 */
	public void invalidate(int offset) {
		int rbuff = getRightBuffer();
		int lbuff = getLeftBuffer();
		int ebuff = getEmptyBuffer();
		int lfbuff = getLeftFilledBuffer();

		// Close to right edge
		if (offset > bufferOffset[rbuff] - MARGIN) {
			if (offset > bufferOffset[rbuff]) {
				clear();
				commit(0, offset);
			} else {
				commit(lbuff, bufferOffset[rbuff]);
			}
		// Close to left edge
		} else if (offset < bufferOffset[lfbuff] - (BUFFER_SIZE - MARGIN) && bufferOffset[lfbuff] != BUFFER_SIZE) {
			// Went backwards too far
			if (offset < bufferOffset[lfbuff] - BUFFER_SIZE) {
				clear();
				commit(0, offset);
			// Load leftmost buffer
			} else {
				// Loads the chunk just left of the leftmost one (e.g. 4096 − 4096 = 0), into an
				// empty buffer if one exists, otherwise over the rightmost.
				int o = bufferOffset[lfbuff] - BUFFER_SIZE * 2;
				if (o < 0) o = 0;
				if (ebuff >= 0) {
					commit(ebuff, o);
				} else {
					commit(rbuff, o);
				}
			}
		}
		
		// Periodically check if we are stuck in analyze mode, waveform is not available, only set after many invalid events
		analyzeCheckCount++;
		// Counts every invalidate call; after 50000 calls during analysis, the buffers are dropped
		// so they reload.
		if (analyzeCheckCount > maxAnalyzeCheckCount && song.isAnalyzing()) {
			analyzeCheckCount = 0;
			expireCount = 0;
			clear();
		}
		// expireCount is raised by misses in get and getColor.
		if (expireCount > maxExpireCount) {
			analyzeCheckCount = 0;
			expireCount = 0;
			clear();				
		}
	}
	
	/**
	 * Returns 0 when no buffer covers the offset, even after invalidate has run.
	 */
	public int get(int offset) {
		invalidate(offset);
		// Check if the offset is in any of our buffers
		for (int i = 0; i < N_BUFFERS; i++) {
			int left = bufferOffset[i] - BUFFER_SIZE;
			if (bufferValues[i] != null && offset >= left && offset < left + bufferValues[i].length) {
				return bufferValues[i][offset - left];
			}
		}
		expireCount++;
		return 0;
	}
	
	public void setDecimateFactor(int df) {
		// Values that are not positive, or that are unchanged, are ignored; the clear forces a
		// reload at the new factor.
		if (df > 0 && df != decimateFactor) {
			clear();
			decimateFactor = df;
		}
	}

	public int getDecimateFactor() {
		return decimateFactor;
	}
	
	public void setMargin(int m) {
		// Only margins above MIN_MARGIN are accepted; e.g. 1024 gives BUFFER_SIZE 6144, and the
		// clear drops offsets built on the old size.
		if (MARGIN != m && m > MIN_MARGIN) {
			MARGIN = m;
			BUFFER_SIZE = MARGIN * 6;
			clear();
		}
	}

	/**
	 * Does not call invalidate, so it only finds colors loaded through earlier get calls.
	 */
	public int getColor(int offset) { 
		for (int i = 0; i < N_BUFFERS; i++) {
			int left = bufferOffset[i] - BUFFER_SIZE;
			if (bufferColor[i] != null && offset >= left && offset < left + bufferColor[i].length) {
				return bufferColor[i][offset - left];
			}
		}
		expireCount++;
		return 0;
	}
}
