/*
 * Java side of the native hashing and Bluetooth framing code, bound by JNI to three libraries that
 * the static block loads when the class is first used. Rds_HashSign turns the native sign result
 * into 0 or -1. The two DRT wrappers call their native methods and log the result. The frame and
 * parse wrappers pass their arrays through. byteArrayToHexString formats bytes for display.
 */
package com.telvero.rdserivejni;

public class RdsHashInterface {

    public static final String TAG = "RdsHashInterface";

    /**
     * These natives resolve by JNI naming against this package and class, so renaming either
     * breaks the binding.
     */
    public native int NativeRdsHashSign(byte[] inData, int inMode);
    public native byte[] FrameBTRequest(byte[] inData, byte[] inmacAddr);
    public native byte[] ParseBTResponse(byte[] inData, byte[] insKeyData);

    public native String DRTHashGen(byte[] in_Data,int key_type);
    public native int DRTHashVerify(byte[] in_Data,byte[] in_HashData,byte[] other_Data,int key_type);
    public native String getEncSkeyData();
    public native String getEncHmacBuffer();

    public static final int RD_ENCODE = 1;
    
    static
    {
        // A missing library throws UnsatisfiedLinkError when the class is first used.
        System.loadLibrary("rdhash");
        // The libraries are loaded in the listed order, once per class load.
        System.loadLibrary("rdshash");
        System.loadLibrary("BTSecurity");
    }

    public int Rds_HashSign(byte[] in, int mode)
    {
        Log.d(TAG, "Rds_HashSign len : "+in.length);
        Log.d(TAG, "Before statring  Rds_HashSign");
        // Any nonzero native code, not only -1, becomes the -1 returned below.
        if(NativeRdsHashSign(in, mode) == 0) {

            Log.d(TAG, "Rds_HashSign Success...!\n");
            return 0;
        }

        else
            Log.d(TAG, "Rds_HashSign Failed...!\n");

        return -1;
    }

    public int generateDrtHash(byte[] b){
        String ret = DRTHashGen(b, RD_ENCODE);
        Log.d(TAG, "Ret value of DRT hash gen : "+ret);
        // This returns -1 whatever ret holds; the native string is only passed to the no-op Log.
        return -1;
    }

    public int verifyDrtHash(byte[] data, byte[] hashData, byte[] otherData){
        int ret = DRTHashVerify(data, hashData, otherData, RD_ENCODE);
        Log.d(TAG, "Ret value of DRT hash verify : "+ret);
        return -1;
    }

    public String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask maps a negative byte into 0..255, so 0xF0 gives "f0" and not "fffffff0".
            int v = b[i] & 0xff;
            // The zero pad keeps two digits per byte. Example: {0x0A, (byte)0xFF} gives "0A FF ",
            // with a trailing space.
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v) + " ");
        }
        return sb.toString().toUpperCase();
    }

    public byte[] generateFrame_BT_Request(byte[] request, byte[] macAddress){

        byte[] bt = FrameBTRequest(request, macAddress);
        Log.d(TAG, "generateFrame_BT_Request value of DRT hash gen : "+ bt);
        return bt;
    }

    public byte[] generateParse_BT_Response(byte[] encData, byte[] macAddress){

        byte[] bt = ParseBTResponse(encData, macAddress);
        Log.d(TAG, "generateParse_BT_Response value of DRT hash gen : "+ bt);
        return bt;
    }


}
