// Stand-in for media3-transformer's ExportResult: the written file's size.
package androidx.media3.transformer;

public final class ExportResult {
  public final long fileSizeBytes;

  ExportResult(long fileSizeBytes) { this.fileSizeBytes = fileSizeBytes; }
}
