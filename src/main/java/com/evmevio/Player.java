/*
 * Provides a per-deck handle that forwards playback, position, frequency, loop, DSP and metering
 * calls to FmodWrapper under its numeric id, and remembers the last song assigned to it. Instances
 * live in a two-slot static table indexed by id and are created lazily by get, so getA, getB and
 * getOpposite return the same objects on repeated calls.
 */
package com.evmevio;

import com.evmevio.db.Song;

public class Player {

	public static final int A = 0;
	public static final int B = 1;
	
	private int mId = 0;
	
	/**
	 * Indexed by id, so only A (0) and B (1) fit; any other id throws
	 * ArrayIndexOutOfBoundsException. The constructor overwrites its slot, so calling new directly
	 * replaces the shared instance.
	 */
	private static Player[] instances = new Player[2];
	
	private Song mSong;
	
	public Player(int id) {
		mId = id;
		instances[id] = this;
	}
	
	public static Player get(int id) {
		// The constructor registers itself in the table, so the result of new is not needed here.
		if(instances[id] == null) new Player(id);
		return instances[id];
	}
	
	public Player getOpposite() {
		// Any id other than A maps to A, so B's opposite is A.
		return  (mId == A) ?  get(B) : get(A);
	}

	public int getId() {
		return mId;
	}
	
	/**
	 * Stops playback, links the song to this player and stores it before loading; mSong stays set
	 * even when the load returns false.
	 */
	public boolean setSong(Song song) {
		FmodWrapper.stop(mId); // always stop player before loading new song
		song.setPlayer(this);
		mSong = song;
		return FmodWrapper.loadTrackToPlayer(this, song);
	}
	
	public boolean isSongSet() {
		// This reports whether a song was ever set.
		return mSong != null;
	}
	
	public Song getSong() {
		return mSong;
	}
	
	public void stop() {
		FmodWrapper.stop(mId);
	}
	
	public void play() {
		FmodWrapper.play(mId);
	}
	
	public void pause() {
		FmodWrapper.pause(mId);
	}
	
	public int getPosition() {
		return FmodWrapper.getPosition(mId);
	}	
	
	public void setPosition(int position) {
		FmodWrapper.setPosition(mId, position);
	}

	public int getPositionPcm() {
		return FmodWrapper.getPositionPcm(mId);
	}	
	
	public void setPositionPcm(int pcm) {
		FmodWrapper.setPositionPcm(mId, pcm);
	}
	
	public void setFrequency(float freq) {
		FmodWrapper.setFrequency(mId, freq);
	}
	
	public float getCurrentFrequency() {
		return FmodWrapper.getCurrentFrequency(mId);
	}
	
	public void setVolume(float volume) {
		FmodWrapper.setVolume(mId, volume);
	}
	
	public boolean isPlaying() {
		return FmodWrapper.isPlaying(mId);
	}
	
	public boolean isPaused() {
		return FmodWrapper.isPaused(mId);
	}
	
	public boolean isListening() {
		// Counts as listening only while playing and not paused.
		return this.isPlaying() && !this.isPaused();
	}
	
	public void setLoop(int start, int end) {
		FmodWrapper.setLoop(mId, start, end);
	}
	
	public void toggleDsp(int dsp) {
		FmodWrapper.toggleDsp(mId, dsp);
	}

	public boolean isActiveDsp(int dsp) {
		return FmodWrapper.isActiveDsp(mId, dsp);
	}

	public void setDspParam(int dsp, int param, float value) {
		FmodWrapper.setDspParam(mId, dsp, param, value);
	}

	public float getDspParam(int dsp, int param) {
		return FmodWrapper.getDspParam(mId, dsp, param);
	}

	public static Player getA() {
		return Player.get(A);
	}
	
	public static Player getB() {
		return Player.get(B);
	}
	
	public float getDecibels() {
		return FmodWrapper.getPlayerDecibels(mId);
	}
	
	public float getRms() {
		return FmodWrapper.getPlayerRms(mId);
	}
	
	public void toogleFreeze() {
		FmodWrapper.playerToogleFreeze(mId);
	}
}
