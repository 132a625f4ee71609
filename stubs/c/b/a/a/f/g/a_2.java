package c.b.a.a.f.g;

/**
 * Stand-in for the obfuscated Play-services class Api (com.google.android.gms.common.api.Api),
 * which Play services do not serve under this name here. It only marks an API for the client
 * builder.
 */
public class a_2 {
}
