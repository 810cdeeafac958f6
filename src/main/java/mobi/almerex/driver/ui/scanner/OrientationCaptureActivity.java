/*
 * Reuses the barcode library's CaptureActivity unchanged as its own activity class in this
 * package.
 */
package mobi.almerex.driver.ui.scanner;

import com.journeyapps.barcodescanner.CaptureActivity;

public class OrientationCaptureActivity extends CaptureActivity {
}
