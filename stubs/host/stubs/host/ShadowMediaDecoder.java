// Stand-in for the media decoder, which Robolectric leaves out: MediaMetadataRetriever reads the
// duration of a file or content URI from its MP4 container.
package stubs.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import stubs.Mp4;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaDecoder extends ShadowMediaMetadataRetriever {
  private Long duration;

  private void read(InputStream stream) {
    try (InputStream source = stream) {
      duration = Mp4.durationMs(source);
    } catch (IOException failure) {
      throw new IllegalArgumentException(failure);
    }
  }

  @Implementation
  @Override
  protected void setDataSource(String path) {
    try {
      read(new FileInputStream(path));
    } catch (IOException failure) {
      throw new IllegalArgumentException(failure);
    }
  }

  @Implementation
  @Override
  protected void setDataSource(Context context, Uri uri) {
    try {
      read(context.getContentResolver().openInputStream(uri));
    } catch (IOException failure) {
      throw new IllegalArgumentException(failure);
    }
  }

  @Implementation
  @Override
  protected String extractMetadata(int keyCode) {
    // Only the duration is known to this stub; every other key gives null, where the real
    // retriever reads other metadata, such as the MIME type, from the file.
    if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || duration == null) return null;
    return Long.toString(duration);
  }
}
