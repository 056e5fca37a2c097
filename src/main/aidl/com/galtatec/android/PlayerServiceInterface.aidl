package com.galtatec.android;

interface PlayerServiceInterface {
    void playAt(int index);
    void prev();
    void next();
    void pause();
    void stop();
    void resume();
    boolean isPlaying();
    long getDuration();
    int getCurrentPosition();
    long getSeekBarPosition();
    void seekTo(long val);
    void setRepeat(int val);
    int repeatMode();
    void setShuffle(boolean state);
    boolean isShuffle();
    void setEqualizerEnabled(boolean enable);
    boolean isEqualizerEnabled();
    int getEqualizerPreset();
    void setEqualizerPreset(int index);
    boolean isPreparing();
    void refreshPlaylist();
    void shiftPlayingPosition();
}
