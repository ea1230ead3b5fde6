// Stand-in for Play services' code scanner. What is shown to its camera is set with show(); with
// nothing shown the scan fails, as on a device without Play services.
package com.google.mlkit.vision.codescanner;

import android.content.Context;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
  private static String shown;

  /** Puts a code with this text in front of the camera, for the next scan. */
  public static void show(String rawValue) { shown = rawValue; }

  public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
    return () -> {
      String seen = shown;
      shown = null;
      if (seen == null || (options.formats & Barcode.FORMAT_QR_CODE) == 0) {
        return Tasks.forException(new IllegalStateException("Code scanner module unavailable"));
      }
      return Tasks.forResult(new Barcode(seen));
    };
  }
}
