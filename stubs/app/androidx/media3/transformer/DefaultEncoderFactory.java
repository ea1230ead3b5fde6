// Stand-in for media3-transformer's DefaultEncoderFactory: the requested bitrates.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
  final VideoEncoderSettings video;
  final AudioEncoderSettings audio;

  private DefaultEncoderFactory(VideoEncoderSettings video, AudioEncoderSettings audio) {
    this.video = video;
    this.audio = audio;
  }

  public static final class Builder {
    private VideoEncoderSettings video = new VideoEncoderSettings.Builder().build();
    private AudioEncoderSettings audio = new AudioEncoderSettings.Builder().build();

    /**
     * The context is dropped here; media3's builder keeps it to create the device's codecs.
     */
    public Builder(Context context) {}

    public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
      video = settings;
      return this;
    }

    public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
      audio = settings;
      return this;
    }

    public DefaultEncoderFactory build() { return new DefaultEncoderFactory(video, audio); }
  }
}
