package c.b.a.a.l;

import c.b.a.a.f.g.a_2;

/**
 * Stand-in for the obfuscated Play-services class SafetyNet
 * (com.google.android.gms.safetynet.SafetyNet): c is its API constant.
 */
public class c_2 {
    public static final a_2 c = new a_2();
}
