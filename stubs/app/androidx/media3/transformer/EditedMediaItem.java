// Stand-in for media3-transformer's EditedMediaItem: a media item with its effects and frame rate.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
  final MediaItem mediaItem;

  private EditedMediaItem(MediaItem mediaItem) { this.mediaItem = mediaItem; }

  public static final class Builder {
    private final MediaItem mediaItem;

    public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    public Builder setEffects(Effects effects) { return this; }

    public Builder setFrameRate(int frameRate) { return this; }

    public EditedMediaItem build() { return new EditedMediaItem(mediaItem); }
  }
}
