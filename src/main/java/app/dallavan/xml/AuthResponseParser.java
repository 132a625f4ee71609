/*
 * Parses a PostAuth XML packet and turns its first two CustOpts parameters into shared static
 * state in AppConstants: decoded print data plus print, battery, firmware and MCU request flags.
 * The result is 0 when the packet was read and both parameters are non-empty, and 101 otherwise.
 * Flags are cleared before parsing, so a failed packet leaves no request pending.
 */
package app.dallavan.xml;

import android.text.TextUtils;
import android.util.Base64;

import org.simpleframework.xml.core.Persister;

public class AuthResponseParser {
    public PostAuth postAuth;

    public int parse(String postPacket) {

        // A request that ended before the device answered leaves its flag set: clear them first.
        AppConstants.isPrintPending = false;
        AppConstants.isBatteryPending = false;
        AppConstants.isFirmwarePending = false;
        Persister serializer = new Persister();
        try {
            // The read is non-strict, so unknown XML is ignored. A missing CustOpts, or fewer than
            // two Param entries, throws in the checks below and ends in the catch with 101.
            postAuth = serializer.read(PostAuth.class, postPacket, false);
            if (TextUtils.isEmpty(postAuth.CustOpts.Param.get(0).name)||
                    TextUtils.isEmpty(postAuth.CustOpts.Param.get(1).name)||
                    TextUtils.isEmpty(postAuth.CustOpts.Param.get(0).value)||
                    TextUtils.isEmpty(postAuth.CustOpts.Param.get(1).value)){
                return 101;
            }
            if ("PRINTER".equals(postAuth.CustOpts.Param.get(0).value)) {
                // Invalid Base64 throws, returning 101 with printData unchanged.
                AppConstants.printData=Base64.decode(postAuth.CustOpts.Param.get(1).value,Base64.DEFAULT);
                AppConstants.isPrintPending=true;
            }

            // mcuRequested is set for any MCU command, including ones matched below by neither
            // branch, and it is never cleared in this method.
            if ("MCU".equals(postAuth.CustOpts.Param.get(0).value)) {
                 AppConstants.mcuRequested=true;
            }
            if ("MCU".equals(postAuth.CustOpts.Param.get(0).value)) {
                // For example, Param values MCU then GET_BATTERYSTATUS set only isBatteryPending;
                // any other second value sets no pending flag.
                if ("GET_BATTERYSTATUS".equals(postAuth.CustOpts.Param.get(1).value)) {
                    AppConstants.isBatteryPending=true;
                }
                else if ("GET_FIRMWAREVERSION".equals(postAuth.CustOpts.Param.get(1).value)) {
                    AppConstants.isFirmwarePending=true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 101;
        }
        return 0;
    }
}
