// Stand-in for Play services' code scanner options: the formats asked for.
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
  final int formats;

  private GmsBarcodeScannerOptions(int formats) { this.formats = formats; }

  public static final class Builder {
    private int formats;

    public Builder setBarcodeFormats(int format, int... more) {
      formats = format;
      for (int next : more) formats |= next;
      return this;
    }

    /**
     * Ignored here; Play services then zooms toward distant codes.
     */
    public Builder enableAutoZoom() { return this; }

    public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(formats); }
  }
}
