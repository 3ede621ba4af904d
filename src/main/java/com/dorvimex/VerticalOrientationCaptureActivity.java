/*
 * Declares a barcode capture screen that inherits all of its behaviour from CaptureActivity
 * unchanged.
 */
package com.dorvimex;

import com.journeyapps.barcodescanner.CaptureActivity;

public class VerticalOrientationCaptureActivity extends CaptureActivity {

}
