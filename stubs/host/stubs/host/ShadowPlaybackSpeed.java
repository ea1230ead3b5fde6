// Stand-in for the media player's speed control, which Robolectric's MediaPlayer leaves out: the
// playback params are kept as they are set.
package stubs.host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowPlaybackSpeed extends ShadowMediaPlayer {
  private PlaybackParams params = new PlaybackParams().setSpeed(1f);

  @Implementation
  protected PlaybackParams getPlaybackParams() { return params; }

  @Implementation
  protected void setPlaybackParams(PlaybackParams value) { params = value; }
}
