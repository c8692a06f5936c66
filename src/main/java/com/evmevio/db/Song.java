/*
 * Holds a song's id, title, artist and path, and reads or sets its playback and analysis state
 * through static FmodWrapper calls keyed by the attached Player's id. getBpm is the only call that
 * falls back to a lookup by song id when no player is set. Every other FmodWrapper call goes
 * through mPlayer, so setPlayer must come first or those calls throw NullPointerException.
 * Visualization rows are reached through this object, and waveform data only once the song reports
 * it is loaded.
 */
package com.evmevio.db;

import com.evmevio.FmodWrapper;
import com.evmevio.Player;
import com.evmevio.WaveformChunk;
import com.evmevio.WaveformStream;

public class Song {
    
    /**
     * The id also names this song's visualization table: "song" followed by the id, so id 5 uses
     * table song5.
     */
    private int mId;
    private String mTitle="";
    private String mArtist="";
    private String mPath="";
    private Player mPlayer;
    
    public Song(int id) {
        mId = id;
    }
    public void setPlayer(Player plyr)
    {
        mPlayer = plyr;
    }
    public Player getPlayer()
    {
        return mPlayer;
    }
    public int getId()
    {
        return mId;
    }
    public String getTitle()
    {
        return mTitle;
    }
    public void setTitle(String title)
    {
        mTitle = title;
    }
    public String getArtist()
    {
        return mArtist;
    }
    public void setArtist( String artist )
    {
        mArtist = artist;
    }
    public String getPath()
    {
        return mPath;
    }
    public void setPath(String path) {
        mPath = path;
    }
    public double getBpm()
    {
    	// Without a player the BPM is looked up by song id, and with one it is read by player id.
    	if(mPlayer == null)
    		return FmodWrapper.getSongBpmDbf(mId);
    	else
    		return FmodWrapper.getSongBpm(mPlayer.getId());
    }
    
    public double getFormatedBpm(int decimals)
    {
        // Scales by 10 to the power of decimals. For example, 128.377 with decimals=1 gives
        // round(1283.77)/10 = 128.4, and with decimals=2 gives round(12837.7)/100 = 128.38.
        return(Math.round(Math.pow(10, decimals) * getBpm()) / Math.pow(10, decimals));
    }

    public int getState()
    {
    	
    	return FmodWrapper.getSongState(this.mPlayer.getId());
    	
    }
    public boolean isLoaded()
    {
    	int state = FmodWrapper.getSongState(this.mPlayer.getId());
    	
    	// Only these two state codes count as loaded; every other code returns false.
    	if(state == 0 || state == 6)
    		return true;
    	
    	return false;
    }
    public boolean isAnalyzed()
    {
    	if(FmodWrapper.getTrackAnalyzeProgress(this.mPlayer.getId()) == 100)
    		return true;
    	else
    		return false;
    }
    	
    public boolean isAnalyzing()
    {
    	int progress = FmodWrapper.getTrackAnalyzeProgress(this.mPlayer.getId());
    	
    	// Both 0 and 100 return false here, so a finished track is analyzed but not analyzing.
    	if((progress > 0) && (progress < 100))
    		return true;
    	else
    		return false;
    }
    public int getAnalyzeProgress()
    {
    	return FmodWrapper.getTrackAnalyzeProgress(this.mPlayer.getId());
    }
    public int getLength() {
        return FmodWrapper.getSongLength(this.mPlayer.getId());
    }
    
    public int getLengthPcm() {
        return FmodWrapper.getSongLengthPcm(this.mPlayer.getId());
    }
    
    public float getDefaultFrequency() {
        return FmodWrapper.getSongDefaultFrequency(this.mPlayer.getId());
    }

    public VisualizationCollection getVisualization(int offset, int len) {
        VisualizationCollection vc = new VisualizationCollection(this);
        // Builds a collection bound to this song's table and loads up to len rows, skipping the
        // first offset rows, with the highest id first.
        return vc.find(offset, len);
    }
    
    public WaveformStream getWaveformStream(int id){
        // Returns null when the song is not loaded, so callers must check for it.
        return isLoaded() ? WaveformStream.getInstance(this,id) : null;
    }
    
    public WaveformChunk getWaveform(int offset, int decimate, int limit) {
        return isLoaded() ? FmodWrapper.getTrackWaveform(mPlayer.getId(), offset, decimate, limit) : null;
    }
    
    public void setBpm(double custombpm)
    {
    	FmodWrapper.setSongCustomBpm(this.mPlayer.getId(), custombpm);
    }
    public void setBeatOffset(double pcm)
    {
    	// The offset is narrowed to float, so precision beyond float is lost before it reaches the
    	// wrapper.
    	FmodWrapper.setSongBeatOffset(this.mPlayer.getId(), (float) pcm);
    }
    public double getBeatOffset()
    {
    	return FmodWrapper.getSongBeatOffset(this.mPlayer.getId());
    }
    
    public void setBeatOffsetToCurrent()
    {
    	FmodWrapper.setSongBeatOffsetToCurrent(this.mPlayer.getId());
    }
}
