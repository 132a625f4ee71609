/*
 * Parses a PidOptions XML string and validates its Opts section, storing the values it derives in
 * public fields that callers read once validate returns 0. Checks run in a fixed order and the
 * first failure decides the code: 100 for parse errors, a missing ver or Opts, or env S; 140 for
 * iCount 0; 130 for non-zero iType; 190 for format; 150 for pidVer; 160 for timeout. On failure,
 * the fields set before that check keep their new values.
 */
package app.dallavan.xml;

import android.text.TextUtils;

import com.telvero.register.device.model.Opts;
import com.telvero.register.device.model.PidOptions;

import java.util.ArrayList;
import java.util.Arrays;

import org.simpleframework.xml.core.Persister;

@SuppressWarnings("ALL")
public class PidOptsValidation {
    public PidOptions pidOptions;
    /**
     * The default is replaced with 20000 whenever validate reaches the timeout step.
     */
    public long timeout = 10000;// Default timer 10 sec
    public int fCount = 0;
    public int fType = -1;
    public int fptype = 0;
    public int iCount = 0;
    public String fpPosh;
    public String format;
    public String version;
    public String bioType;
    public String wadh;
    public String otp;
    public String env;
    public ArrayList<String> listPosh;
    public String[] finger = {"LEFT_INDEX", "LEFT_LITTLE", "LEFT_MIDDLE",
            "LEFT_RING", "LEFT_THUMB", "RIGHT_INDEX", "RIGHT_LITTLE",
            "RIGHT_MIDDLE", "RIGHT_RING", "RIGHT_THUMB", "UNKNOWN"};

    public int validate(String pidOpts) {
        Persister serializer = new Persister();
        try {

            pidOptions = serializer.read(PidOptions.class, pidOpts, false);

            // An empty or missing ver rejects the whole request with 100, before any Opts field is
            // read.
            if (!TextUtils.isEmpty(pidOptions.getVer()) && pidOptions.getVer().length() > 0) {
                Opts popts = pidOptions.getOpts();
                if (popts == null)
                    return 100;

                // Without ICount, iCount keeps its value from an earlier call on this instance, so
                // a fresh instance returns 140. A non-numeric count throws and gives 100.
                if (popts.getICount() != null) {
                    iCount = Integer.parseInt(popts.getICount());
                }
                if (iCount == 0) {
                    return 140;
                }
                int itype = 0;
                if (popts.getIType() != null) {
                    itype = Integer.parseInt(popts.getIType());

                }
                // Only iType 0 passes, and it is mapped to bioType IIR.
                if (itype != 0) {
                    return 130;
                }

                if (itype == 0)
                    bioType = "IIR";
                if (!TextUtils.isEmpty(popts.getOtp()))
                    otp = popts.getOtp();

                // A missing format counts as 0 and gives X, while 1 gives P; for example, format 2
                // returns 190 and "abc" throws and returns 100.
                int nformat = 0;
                if (!TextUtils.isEmpty(popts.getFormat()))
                    nformat = Integer.parseInt(popts.getFormat());

                if (nformat != 0 && nformat != 1)
                    return 190;

                if (nformat == 1)
                    format = "P";
                else
                    format = "X";


                version = popts.getPidVer();
                // Only the exact string 2.0 passes; 2 or 2.00 return 150, and wadh is read only on
                // this path.
                if (!TextUtils.isEmpty(version)) {
                    if(version.equals("2.0"))
                    {
                        wadh = popts.getWadh();
                    }else {
                        return 150;
                    }
                } else {
                    return 150;
                }

                fpPosh = popts.getPosh();
                listPosh = new ArrayList<>();
                // One position per iCount, in the order of the comma-separated posh; "UNKNOWN"
                // where posh names fewer, e.g. posh "LEFT_IRIS" with iCount 2 gives LEFT_IRIS, UNKNOWN.
                String[] poshList = TextUtils.isEmpty(fpPosh) ? new String[0] : fpPosh.split(",");
                for (int i = 0; i < iCount; i++) {
                    listPosh.add(i < poshList.length ? poshList[i].trim() : "UNKNOWN");
                }

                // The timeout falls back to 20000 when Opts gives none. The range 2000 to 60000 is
                // inclusive: 1999 returns 160 and 60000 passes.
                timeout = 0L;
                if (timeout == 0)
                    timeout = 20000;

                if (!TextUtils.isEmpty(popts.getTimeout())) {
                    timeout = Long.parseLong(popts.getTimeout());
                }
                if (timeout < 2000 || timeout > 60000)
                    return 160;

                env = popts.getEnv();
                // An env of S in either case returns 100 after every other field has been filled;
                // any other env passes.
                if (!TextUtils.isEmpty(popts.getEnv()) && popts.getEnv().equalsIgnoreCase("S"))
                    return 100;
            } else {
                return 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 100;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "PidOptsValidation{" +
                "timeout=" + timeout +
                ", f_count=" + fCount +
                ", f_type=" + fType +
                ", fptype=" + fptype +
                ", i_count=" + iCount +
                ", fpPosh='" + fpPosh + '\'' +
                ", format='" + format + '\'' +
                ", version='" + version + '\'' +
                ", bioType='" + bioType + '\'' +
                ", wadh='" + wadh + '\'' +
                ", otp='" + otp + '\'' +
                ", env='" + env + '\'' +
                ", mPidOptions=" + pidOptions +
                ", listPosh=" + listPosh +
                ", finger=" + Arrays.toString(finger) +
                '}';
    }
}
