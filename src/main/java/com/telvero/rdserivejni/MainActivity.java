/*
 * Test screen for the native hash and frame calls. On creation it signs a fixed string, shows the
 * result code in a toast, and calls the DRT generate and verify wrappers once. One button signs
 * other text and writes success or failure to the info view. The other button frames two fixed
 * requests with a fixed address string, parses each result straight back, and prints the hex and
 * the text.
 */
package com.telvero.rdserivejni;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    public RdsHashInterface mHashInterface;
    public Button btDohash, btGetData;
    public TextView tvInfo;
    public String tag= "MainActivity";
    public boolean hashSucceeded;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Loading RdsHashInterface runs its static block, so a missing native library fails here,
        // before any button is wired.
        mHashInterface = new RdsHashInterface();
        String input = "Jai Ganesha";
        int rettHash = mHashInterface.Rds_HashSign(input.getBytes(),RdsHashInterface.RD_ENCODE);
        Toast.makeText(this, "Rds_HashSign :"+rettHash, Toast.LENGTH_LONG).show();
        // Both return values are dropped; as written, these two wrappers return -1 whatever the
        // native result is.
        mHashInterface.generateDrtHash(tag.getBytes());
        // The tag bytes stand in for the data, the hash and the other data alike.
        mHashInterface.verifyDrtHash(tag.getBytes(), tag.getBytes(), tag.getBytes());
        btDohash = (Button)findViewById(R.id.btDohash);
        btGetData = (Button)findViewById(R.id.btGetData);
        tvInfo = (TextView)findViewById(R.id.info);

        btDohash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	tvInfo.setText("");
                String input = "INTEGRA MICRO SYM PVT LTD";
                tvInfo.append("\nInput Data : "+input);
                // Cleared first so that a failed run never leaves a success flag from an earlier
                // click.
                hashSucceeded = false;
                int rettHash = mHashInterface.Rds_HashSign(input.getBytes(),RdsHashInterface.RD_ENCODE);
                Toast.makeText(MainActivity.this, "Rds_HashSign :"+rettHash, Toast.LENGTH_LONG).show();
                // Rds_HashSign folds every native result into 0 for success and -1 for anything
                // else.
                if(rettHash == 0) {
                	hashSucceeded = true;
                	tvInfo.append("\nRds_HashSign success ");
                }
                else {
                	tvInfo.append("\nRds_HashSign failed ");
                }
            }
        });

        btGetData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String input = "sampleActivity";
				tvInfo.append("\nReq : "+input);
				// The same address bytes are used to frame and to parse, so the parse undoes the
				// frame; a null result would throw in byteArrayToHexString on b.length.
				byte[] btenc = mHashInterface.generateFrame_BT_Request(input.getBytes(), "f44d304a0d37".getBytes());
        		tvInfo.append("\nEnc req : "+mHashInterface.byteArrayToHexString(btenc));
        		byte[] dec = mHashInterface.generateParse_BT_Response(btenc, "f44d304a0d37".getBytes());
        		tvInfo.append("\nnDec res : "+mHashInterface.byteArrayToHexString(dec));
        		// new String(dec) decodes with the platform default charset.
        		tvInfo.append("\nDec Data : "+new String(dec));
        		
        		input = "F/W version : v1.0.0";
        		tvInfo.append("\nReq : "+input);
				btenc = mHashInterface.generateFrame_BT_Request(input.getBytes(), "f44d304a0d37".getBytes());        		
				tvInfo.append("\nEnc req : "+mHashInterface.byteArrayToHexString(btenc));
        		dec = mHashInterface.generateParse_BT_Response(btenc, "f44d304a0d37".getBytes());
        		tvInfo.append("\nnDec res : "+mHashInterface.byteArrayToHexString(dec));
        		tvInfo.append("\nDec Data : "+new String(dec));
			}
		});

    }
}
