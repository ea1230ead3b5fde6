// Stand-in for media3-transformer's Transformer (a device's video encoder, not served). start writes
// the clip as an MP4 of the clip's length at the requested bitrates, then reports to the listener on
// the main looper; cancel stops it before that and nothing is reported after.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.MediaItem;
import java.io.File;
import stubs.Mp4;

public final class Transformer {
  public static final int PROGRESS_STATE_NOT_STARTED = 0;
  public static final int PROGRESS_STATE_AVAILABLE = 2;

  public interface Listener {
    default void onCompleted(Composition composition, ExportResult exportResult) {}

    default void onError(
        Composition composition, ExportResult exportResult, ExportException exportException) {}
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final DefaultEncoderFactory encoders;
  private final Listener listener;
  private Runnable export;

  private Transformer(DefaultEncoderFactory encoders, Listener listener) {
    this.encoders = encoders;
    this.listener = listener;
  }

  public void start(EditedMediaItem item, String path) {
    Composition composition = new Composition();
    MediaItem.ClippingConfiguration clip = item.mediaItem.clippingConfiguration;
    export = () -> {
      export = null;
      File output = new File(path);
      try {
        if (!new File(item.mediaItem.localConfiguration.uri.getPath()).isFile()) {
          throw new IllegalArgumentException("Source missing");
        }
        long clipMs = clip.endPositionMs - clip.startPositionMs;
        long bits = (long) (encoders.video.bitrate + encoders.audio.bitrate) * clipMs / 1000;
        Mp4.write(output, clipMs, new byte[(int) (bits / 8)]);
        listener.onCompleted(composition, new ExportResult());
      } catch (Exception failure) {
        output.delete();
        listener.onError(composition, new ExportResult(), new ExportException(failure));
      }
    };
    handler.post(export);
  }

  public int getProgress(ProgressHolder holder) {
    if (export == null) return PROGRESS_STATE_NOT_STARTED;
    // Progress is always 0 here; media3 fills in the export's percentage.
    holder.progress = 0;
    return PROGRESS_STATE_AVAILABLE;
  }

  public void cancel() {
    if (export != null) handler.removeCallbacks(export);
    export = null;
  }

  public static final class Builder {
    private DefaultEncoderFactory encoders;
    private Listener listener = new Listener() {};

    public Builder(Context context) {}

    public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
      encoders = encoderFactory;
      return this;
    }

    /**
     * Both MIME types are ignored here; media3 uses them to set the output's sample formats.
     */
    public Builder setVideoMimeType(String mimeType) { return this; }

    public Builder setAudioMimeType(String mimeType) { return this; }

    public Builder addListener(Listener listener) {
      // A later listener replaces the earlier one here; media3 keeps every listener added.
      this.listener = listener;
      return this;
    }

    public Transformer build() { return new Transformer(encoders, listener); }
  }
}
