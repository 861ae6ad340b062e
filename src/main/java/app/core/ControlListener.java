package app.core;

/**
 * Actions of the playback control panel, handed to the player that shows it.
 */
public interface ControlListener {
    void play();
    void pause();
    void changeSpeed();
    void previous();
    void next();
    void setVolume(int volume);
    void mute();
    void home();
    void forward();
    void backward();
    void toggleSubtitles();
    /**
     * Unlike forward() and backward(), this jumps to a given position.
     */
    void seekTo(int position);
    void onPanelHidden();
}
