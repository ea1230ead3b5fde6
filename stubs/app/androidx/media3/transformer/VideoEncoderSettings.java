// Stand-in for media3-transformer's VideoEncoderSettings (video encoder, not served).
package androidx.media3.transformer;

public final class VideoEncoderSettings {
  final int bitrate;

  private VideoEncoderSettings(int bitrate) { this.bitrate = bitrate; }

  public static final class Builder {
    /**
     * An unset bitrate is 0 here; media3 starts it at NO_VALUE.
     */
    private int bitrate;

    public Builder setBitrate(int bitrate) { this.bitrate = bitrate; return this; }

    public VideoEncoderSettings build() { return new VideoEncoderSettings(bitrate); }
  }
}
