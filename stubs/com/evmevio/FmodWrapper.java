/*
 * Stand-in for the app's native audio engine (FMOD and the app's JNI library), which cannot run
 * here. It plays no sound. It reads the song's 16-bit PCM WAV file and does the engine's work in
 * Java on those samples: each deck's transport on the SystemClock, BPM analysis, the waveform and
 * levels, and the song cache. Mixer and effect settings are kept but not applied to any sound.
 */
package com.evmevio;

import android.graphics.Color;
import android.os.SystemClock;

import com.evmevio.db.DatabaseHelper;
import com.evmevio.db.DbObject;
import com.evmevio.db.Song;
import com.evmevio.db.SongTable;
import com.evmevio.db.VisualizationCollection;
import com.evmevio.db.VisualizationData;
import com.evmevio.db.VisualizationTable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class FmodWrapper {
	static final int STATE_READY = 0;
	static final int STATE_LOADING = 1;
	static final int STATE_ERROR = 2;

	static final double MIN_BPM = 60;
	static final double MAX_BPM = 200;
	static final int LEVEL_FRAMES = 1024;

	/**
	 * One song on a deck: its samples (a mono mix of each frame), analysis and transport.
	 */
	private static class Track {
		final Song song;
		volatile int state = STATE_LOADING;
		volatile int progress = 0;
		volatile double bpm = 0;
		short[] samples;
		int rate, frames;
		double customBpm = 0;
		float beatOffset = 0;
		boolean playing = false, paused = false, frozen = false;
		float frequency = 0, frozenFrequency = 0;
		double position = 0;
		long clock = SystemClock.uptimeMillis();
		int loopStart = 0, loopEnd = 0;

		Track(Song song) {
			this.song = song;
		}
	}

	/**
	 * A deck's mixer and effect settings, which stay when another song is loaded.
	 */
	private static class Deck {
		Track track = new Track(null);
		float volume = 1;
		float[] eqGain = { 1, 1, 1 };
		boolean[] eqKilled = new boolean[3];
		boolean[] dsp = new boolean[5];
		float[][] dspParams = new float[5][8];
	}

	private static Deck[] decks = { new Deck(), new Deck() };
	private static float crossfader = 0.5f;

	// ===========================================================
	// Loading
	// ===========================================================

	public static synchronized boolean loadTrackToPlayer(Player player, Song song) {
		final Track t = new Track(song);
		decks[player.getId()].track = t;
		final File file = new File(song.getPath());
		if (!file.isFile()) {
			t.state = STATE_ERROR;
			return false;
		}
		Thread loader = new Thread(new Runnable() {
			public void run() {
				try {
					readWav(t, file);
				} catch (IOException | RuntimeException e) {
					t.state = STATE_ERROR;
					return;
				}
				synchronized (FmodWrapper.class) {
					t.frequency = t.rate;
					t.playing = true;
					t.paused = true;
					t.clock = SystemClock.uptimeMillis();
				}
				t.state = STATE_READY;
				analyze(t);
			}
		});
		loader.setName("FmodWrapper load " + player.getId());
		loader.start();
		return true;
	}

	private static String tag(byte[] bytes, int pos) {
		return new String(bytes, pos, 4, StandardCharsets.US_ASCII);
	}

	private static void readWav(Track t, File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < 12 || !tag(bytes, 0).equals("RIFF") || !tag(bytes, 8).equals("WAVE")) {
			throw new IOException("No WAV file");
		}
		int format = 0, channels = 0, bits = 0;
		for (int pos = 12; pos + 8 <= bytes.length; ) {
			int size = b.getInt(pos + 4);
			if (size < 0) break;
			if (tag(bytes, pos).equals("fmt ")) {
				format = b.getShort(pos + 8);
				channels = b.getShort(pos + 10);
				t.rate = b.getInt(pos + 12);
				bits = b.getShort(pos + 22);
			} else if (tag(bytes, pos).equals("data")) {
				if (format != 1 || bits != 16 || channels < 1 || channels > 2 || t.rate <= 0) break;
				int frames = Math.min(size, bytes.length - pos - 8) / (2 * channels);
				short[] samples = new short[frames];
				for (int i = 0; i < frames; i++) {
					int sum = 0;
					for (int c = 0; c < channels; c++) {
						sum += b.getShort(pos + 8 + (i * channels + c) * 2);
					}
					samples[i] = (short) (sum / channels);
				}
				t.samples = samples;
				t.frames = frames;
				return;
			}
			pos += 8 + size + (size & 1);
		}
		throw new IOException("No 16-bit PCM data");
	}

	public static synchronized int getSongState(int id) {
		return decks[id].track.state;
	}

	public static synchronized float getSongDefaultFrequency(int id) {
		return decks[id].track.rate;
	}

	public static synchronized int getSongLength(int id) {
		Track t = decks[id].track;
		return (int) (t.frames * 1000.0 / t.rate);
	}

	public static synchronized int getSongLengthPcm(int id) {
		return decks[id].track.frames;
	}

	// ===========================================================
	// Analysis and the song cache
	// ===========================================================

	/**
	 * BPM from the autocorrelation of an onset envelope (the rise of the signal's level from one
	 * 5 ms hop to the next), and a waveform summary per second. Both are kept in the cache, and a
	 * song the cache has analyzed already takes its BPM from there.
	 */
	private static void analyze(Track t) {
		SongTable table = new SongTable();
		DbObject row = new DbObject(t.song.getId(), table);
		if (row.getBoolean(table.KEY_ANALYZED)) {
			t.bpm = row.getDouble(table.KEY_BPM);
			t.progress = 100;
			return;
		}
		t.progress = 1;

		double hop = t.rate / 200.0;
		int n = (int) (t.frames / hop);
		double[] onset = new double[n];
		double last = 0;
		for (int k = 0; k < n; k++) {
			double level = 0;
			for (int i = (int) (k * hop); i < (int) ((k + 1) * hop); i++) {
				level += Math.abs(t.samples[i]);
			}
			onset[k] = Math.max(0, level - last);
			last = level;
			t.progress = 1 + 80 * k / n;
		}

		double hopSeconds = hop / t.rate;
		int minLag = (int) Math.floor(60 / (MAX_BPM * hopSeconds));
		int maxLag = (int) Math.ceil(60 / (MIN_BPM * hopSeconds));
		double[] r = new double[maxLag + 2];
		for (int lag = minLag - 1; lag <= maxLag + 1 && lag < n; lag++) {
			for (int k = 0; k + lag < n; k++) {
				r[lag] += onset[k] * onset[k + lag];
			}
		}
		int best = 0;
		for (int lag = minLag; lag <= maxLag; lag++) {
			if (r[lag] > r[best]) best = lag;
		}
		if (best > 0) {
			// The peak between whole lags, from a parabola through it and its neighbours
			double lag = best;
			double den = r[best - 1] - 2 * r[best] + r[best + 1];
			if (den < 0) lag += 0.5 * (r[best - 1] - r[best + 1]) / den;
			t.bpm = 60 / (lag * hopSeconds);
		}
		t.progress = 90;

		saveVisualization(t);
		t.progress = 99;

		row.set(table.KEY_TITLE, t.song.getTitle());
		row.set(table.KEY_ARTIST, t.song.getArtist());
		row.set(table.KEY_PATH, t.song.getPath());
		row.set(table.KEY_BPM, Double.valueOf(t.bpm));
		row.set(table.KEY_ANALYZED, Boolean.TRUE);
		row.save();
		t.progress = 100;
	}

	/**
	 * Per second: the highest and lowest sample, and the levels below 200 Hz, between 200 and
	 * 2000 Hz and above, split with one-pole low-pass filters.
	 */
	private static void saveVisualization(Track t) {
		int seconds = (t.frames + t.rate - 1) / t.rate;
		int[] max = new int[seconds], min = new int[seconds];
		double[][] energy = new double[3][seconds];
		double a1 = Math.exp(-2 * Math.PI * 200 / t.rate);
		double a2 = Math.exp(-2 * Math.PI * 2000 / t.rate);
		double low = 0, lowMid = 0;
		for (int i = 0; i < t.frames; i++) {
			int x = t.samples[i];
			int s = i / t.rate;
			max[s] = Math.max(max[s], x);
			min[s] = Math.min(min[s], x);
			low = (1 - a1) * x + a1 * low;
			lowMid = (1 - a2) * x + a2 * lowMid;
			energy[0][s] += low * low;
			energy[1][s] += (lowMid - low) * (lowMid - low);
			energy[2][s] += (x - lowMid) * (x - lowMid);
		}
		int[][] levels = new int[3][seconds];
		for (int s = 0; s < seconds; s++) {
			int frames = Math.min(t.rate, t.frames - s * t.rate);
			for (int band = 0; band < 3; band++) {
				levels[band][s] = (int) Math.sqrt(energy[band][s] / frames);
			}
		}
		new VisualizationCollection(t.song)
				.set(new VisualizationData(max, min, levels[0], levels[1], levels[2])).save();
	}

	public static int getTrackAnalyzeProgress(int id) {
		return decks[id].track.progress;
	}

	public static double getSongBpmDbf(int songId) {
		SongTable table = new SongTable();
		return new DbObject(songId, table).getDouble(table.KEY_BPM);
	}

	public static void cleanTrackCache(int songId) {
		SongTable table = new SongTable();
		DatabaseHelper helper = new DatabaseHelper(table);
		helper.getWritableDatabase().delete(table.name(), table.primary() + "=?",
				new String[] { String.valueOf(songId) });
		helper.close();
		VisualizationTable visualization = new VisualizationTable(new Song(songId));
		helper = new DatabaseHelper(visualization);
		helper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + visualization.name());
		helper.close();
	}

	private static double bpm(Track t) {
		return t.customBpm > 0 ? t.customBpm : t.bpm;
	}

	public static synchronized double getSongBpm(int id) {
		return bpm(decks[id].track);
	}

	public static synchronized void setSongCustomBpm(int id, double bpm) {
		decks[id].track.customBpm = bpm;
	}

	public static synchronized float getSongBeatOffset(int id) {
		return decks[id].track.beatOffset;
	}

	public static synchronized void setSongBeatOffset(int id, float pcm) {
		decks[id].track.beatOffset = pcm;
	}

	public static synchronized void setSongBeatOffsetToCurrent(int id) {
		Track t = advance(id);
		t.beatOffset = (float) t.position;
	}

	// ===========================================================
	// Transport
	// ===========================================================

	/**
	 * Moves the deck's position on by the time since the last call at the current frequency,
	 * wrapping at the loop end and stopping at the song's end.
	 */
	private static Track advance(int id) {
		Track t = decks[id].track;
		long now = SystemClock.uptimeMillis();
		if (t.playing && !t.paused) {
			double before = t.position;
			t.position += (now - t.clock) * (double) t.frequency / 1000;
			if (t.loopEnd > t.loopStart && before < t.loopEnd && t.position >= t.loopEnd) {
				t.position = t.loopStart + (t.position - t.loopEnd) % (t.loopEnd - t.loopStart);
			}
			if (t.position >= t.frames) {
				t.position = t.frames;
				t.paused = true;
			}
			if (t.position < 0) t.position = 0;
		}
		t.clock = now;
		return t;
	}

	public static synchronized void play(int id) {
		Track t = advance(id);
		t.playing = true;
		t.paused = false;
	}

	public static synchronized void pause(int id) {
		advance(id).paused = true;
	}

	public static synchronized void stop(int id) {
		Track t = advance(id);
		t.playing = false;
		t.paused = false;
		t.position = 0;
	}

	public static synchronized boolean isPlaying(int id) {
		return advance(id).playing;
	}

	public static synchronized boolean isPaused(int id) {
		return advance(id).paused;
	}

	public static synchronized int getPosition(int id) {
		Track t = advance(id);
		return (int) (t.position * 1000 / t.rate);
	}

	public static synchronized void setPosition(int id, int ms) {
		setPositionPcm(id, (int) ((long) ms * decks[id].track.rate / 1000));
	}

	public static synchronized int getPositionPcm(int id) {
		return (int) advance(id).position;
	}

	public static synchronized void setPositionPcm(int id, int pcm) {
		Track t = advance(id);
		t.position = Math.max(0, Math.min(t.frames, pcm));
	}

	public static synchronized float getCurrentFrequency(int id) {
		return decks[id].track.frequency;
	}

	public static synchronized void setFrequency(int id, float frequency) {
		advance(id).frequency = frequency;
	}

	public static synchronized void setLoop(int id, int startMs, int endMs) {
		Track t = advance(id);
		t.loopStart = (int) ((long) startMs * t.rate / 1000);
		t.loopEnd = (int) ((long) endMs * t.rate / 1000);
	}

	public static synchronized void playerToogleFreeze(int id) {
		Track t = advance(id);
		if (t.frozen) {
			t.frequency = t.frozenFrequency;
		} else {
			t.frozenFrequency = t.frequency;
			t.frequency = 0;
		}
		t.frozen = !t.frozen;
	}

	/**
	 * Sets this deck's frequency so that its BPM matches the other deck's current BPM, and moves it
	 * by less than half a beat so that both are at the same point of their beats.
	 */
	public static synchronized void sync(int id) {
		Track t = advance(id);
		Track o = advance(1 - id);
		double bpm = bpm(t), otherBpm = bpm(o);
		if (bpm <= 0 || otherBpm <= 0) return;
		t.frequency = (float) (t.rate * (otherBpm * o.frequency / o.rate) / bpm);
		double beat = 60.0 * t.rate / bpm;
		double shift = phase(o, 60.0 * o.rate / otherBpm) - phase(t, beat);
		shift -= Math.round(shift);
		t.position = Math.max(0, Math.min(t.frames, t.position + shift * beat));
	}

	// Where the position is within its beat, from 0 to 1
	private static double phase(Track t, double beat) {
		double p = ((t.position - t.beatOffset) % beat) / beat;
		return p < 0 ? p + 1 : p;
	}

	// ===========================================================
	// Waveform and levels
	// ===========================================================

	/**
	 * Index i covers frames [i*decimate, (i+1)*decimate): its peak, and a colour from red to blue
	 * as the block's zero-crossing rate rises.
	 */
	public static synchronized WaveformChunk getTrackWaveform(int id, int offset, int decimate, int limit) {
		Track t = decks[id].track;
		if (t.state != STATE_READY) return null;
		int count = Math.max(0, Math.min(limit, (t.frames + decimate - 1) / decimate - offset));
		int[] wave = new int[count], color = new int[count];
		for (int i = 0; i < count; i++) {
			int start = (offset + i) * decimate;
			int end = Math.min(start + decimate, t.frames);
			int peak = 0, crossings = 0;
			for (int f = Math.max(start, 0); f < end; f++) {
				peak = Math.max(peak, Math.abs(t.samples[f]));
				if (f > 0 && (t.samples[f] < 0) != (t.samples[f - 1] < 0)) crossings++;
			}
			wave[i] = Math.min(peak, 32767);
			double v = Math.min(1, 10.0 * crossings / decimate);
			color[i] = Color.rgb((int) (255 * (1 - v)), 96 + (int) (96 * v), (int) (255 * v));
		}
		return new WaveformChunk(wave, color, decimate);
	}

	public static synchronized float getPlayerRms(int id) {
		Track t = advance(id);
		if (!t.playing || t.paused) return 0;
		int start = (int) t.position;
		int end = Math.min(start + LEVEL_FRAMES, t.frames);
		if (end <= start) return 0;
		double sum = 0;
		for (int f = start; f < end; f++) {
			sum += (double) t.samples[f] * t.samples[f];
		}
		return (float) (Math.sqrt(sum / (end - start)) * decks[id].volume);
	}

	public static synchronized float getPlayerDecibels(int id) {
		return (float) (20 * Math.log10(1 + getPlayerRms(id)));
	}

	// ===========================================================
	// Mixer and effects
	// ===========================================================

	public static synchronized float getVolume(int id) {
		return decks[id].volume;
	}

	public static synchronized void setVolume(int id, float volume) {
		decks[id].volume = volume;
	}

	public static synchronized float getPlayerEqGain(int id, int band) {
		return decks[id].eqGain[band];
	}

	public static synchronized void setPlayerEqGain(int id, int band, float gain) {
		decks[id].eqGain[band] = gain;
	}

	public static synchronized void tooglePlayerEqKill(int id, int band) {
		decks[id].eqKilled[band] = !decks[id].eqKilled[band];
	}

	public static synchronized boolean isPlayerEqKilled(int id, int band) {
		return decks[id].eqKilled[band];
	}

	public static synchronized float getCrossfader() {
		return crossfader;
	}

	public static synchronized void setCrossfader(float value) {
		crossfader = value;
	}

	public static synchronized void toggleDsp(int id, int dsp) {
		decks[id].dsp[dsp] = !decks[id].dsp[dsp];
	}

	public static synchronized boolean isActiveDsp(int id, int dsp) {
		return decks[id].dsp[dsp];
	}

	public static synchronized void setDspParam(int id, int dsp, int param, float value) {
		decks[id].dspParams[dsp][param] = value;
	}

	public static synchronized float getDspParam(int id, int dsp, int param) {
		return decks[id].dspParams[dsp][param];
	}
}
