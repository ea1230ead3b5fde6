// Stand-in for media3-transformer's Effects: audio processors and video effects.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import java.util.List;

public final class Effects {
  public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {}
}
