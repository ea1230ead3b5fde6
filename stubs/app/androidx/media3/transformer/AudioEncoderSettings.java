// Stand-in for media3-transformer's AudioEncoderSettings (video encoder, not served).
package androidx.media3.transformer;

public final class AudioEncoderSettings {
  final int bitrate;

  private AudioEncoderSettings(int bitrate) { this.bitrate = bitrate; }

  public static final class Builder {
    /**
     * An unset bitrate is 0 here; media3 starts it at NO_VALUE.
     */
    private int bitrate;

    public Builder setBitrate(int bitrate) { this.bitrate = bitrate; return this; }

    public AudioEncoderSettings build() { return new AudioEncoderSettings(bitrate); }
  }
}
