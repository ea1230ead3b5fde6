// Stand-in for media3-transformer's ExportResult.
package androidx.media3.transformer;

public final class ExportResult {}
