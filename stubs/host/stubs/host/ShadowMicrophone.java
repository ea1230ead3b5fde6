// Stand-in for the microphone, which Robolectric leaves out: on stop, MediaRecorder writes what it
// recorded (silence at the set bitrate, as long as the recording ran) into its output file as MP4.
package stubs.host;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import stubs.Mp4;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
  private long started;

  @Implementation
  @Override
  protected void start() {
    super.start();
    started = SystemClock.elapsedRealtime();
  }

  @Implementation
  @Override
  protected void stop() {
    super.stop();
    long elapsed = SystemClock.elapsedRealtime() - started;
    try {
      Mp4.write(new File(getOutputPath()), elapsed,
          new byte[(int) (getAudioEncodingBitRate() / 8 * elapsed / 1000)]);
    } catch (IOException failure) {
      throw new IllegalStateException(failure);
    }
  }
}
