// Stand-in for the device's media player where Robolectric's lacks it: the playback speed, and
// the timestamp of the position being played.
package host;

import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class Player extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1.0f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    @Implementation
    protected MediaTimestamp getTimestamp() {
        return new MediaTimestamp(getCurrentPosition() * 1000L, System.nanoTime(), isPlaying() ? params.getSpeed() : 0f);
    }
}
