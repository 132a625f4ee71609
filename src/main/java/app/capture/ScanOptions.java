/*
 * Holds the parameters that the background capture task passes to startCapture. Before each
 * capture, configure() sets the detector, matcher, quality and retry values and takes streaming
 * from the camera config.
 */
package app.capture;

import fingerprint.device.CaptureMode;
import fingerprint.device.CaptureOperationMode;
import fingerprint.device.QualityMode;

public class ScanOptions {

     public CaptureOperationMode detectorConfig;
     public CaptureMode matcherConfig;
     public int retryCount;
     public int timeout;
     public  QualityMode quality;

     public boolean useFlash = false;
     public String lastError = "";
     public boolean streaming = false;

     public ScanOptions() {
          detectorConfig = new CaptureOperationMode(1);
          matcherConfig = new CaptureMode(1);
          retryCount = 3;
          // The capture task casts timeout to a byte for captureTemplate, so only values up to 127
          // pass unchanged.
          timeout = 100;
          quality = new QualityMode(1);

          useFlash = false;
          lastError = "";
          streaming = false;

     }
     /**
      * Each setter assigns a new wrapper object, so references to the earlier object keep the old
      * value.
      */
     public void setMatcherConfig(int m) {
          matcherConfig = new CaptureMode(m);
     }
     public void setQuality(int q) {
          quality = new QualityMode(q);
     }

}
