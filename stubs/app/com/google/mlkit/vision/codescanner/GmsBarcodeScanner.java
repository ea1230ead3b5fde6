// Stand-in for Play services' code scanner client (camera and UI run in Play services, not here).
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public interface GmsBarcodeScanner {
  Task<Barcode> startScan();
}
