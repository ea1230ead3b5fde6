// Stand-in for media3-transformer's ExportException.
package androidx.media3.transformer;

public final class ExportException extends Exception {
  ExportException(Throwable cause) { super(cause); }
}
