// Stand-in for media3-transformer's ProgressHolder.
package androidx.media3.transformer;

public final class ProgressHolder {
  public int progress;
}
