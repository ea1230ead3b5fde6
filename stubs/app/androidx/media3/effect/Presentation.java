// Stand-in for media3-effect's Presentation (video processing, not served): a resize effect.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
  public static Presentation createForHeight(int height) { return new Presentation(); }
}
