/*
 * Holds capture parameters in public fields, each set to a fixed value by the constructor. Of
 * these, IritechDevice reads only enabled, which decides whether the first finger slot id is kept
 * as the quality score after a template capture.
 */
package app.capture;

import android.os.Environment;

public class CaptureConfig {
	public int[] distanceRange;
	public int[] widthRange;
	public int[] heightRange;
	public int[] angleRange;
	public float[] scaleSteps;
	public float maxScale = 1.1f;
	public boolean enabled = true;

	public CaptureConfig() {
		String dirPath =  Environment.getExternalStorageDirectory()+"/iritech/";

          // Each range is a two-element array, and in every one index 0 is set lower than index 1.
          distanceRange = new int[2];
		  distanceRange[0] = 50;
		  distanceRange[1] = 70;
		  angleRange = new int[2];
		  angleRange[0] = 50;
		  angleRange[1] =70;
		  widthRange = new int[2];
		  widthRange[0] = 30;
		  widthRange[1] = 50;
		  heightRange = new int[2];
		  heightRange[0] = 30;
		  heightRange[1] = 50;
		  scaleSteps = new float[2];
		  scaleSteps[0] = 1.0f;
		  scaleSteps[1] = 1.05f;
		  maxScale = 1.1f;

		enabled = true;
		
	}
}
