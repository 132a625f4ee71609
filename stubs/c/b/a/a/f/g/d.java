package c.b.a.a.f.g;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the obfuscated Play-services class GoogleApiClient
 * (com.google.android.gms.common.api.GoogleApiClient), with its Builder as a_2 and its
 * OnConnectionFailedListener as c. Play services are not served here, so connecting always ends
 * in onConnectionFailed of the failure listeners, and no attestation can follow.
 */
public class d {
    public final ArrayList<c> n;

    public d(ArrayList<c> n) {
        this.n = n;
    }

    public interface c {
        void onConnectionFailed(int errorCode);
    }

    /**
     * connect(): fails with 7, the Play-services NETWORK_ERROR code.
     */
    public void d() {
        for (c listener : n) {
            listener.onConnectionFailed(7);
        }
    }

    /**
     * Builder: h holds the APIs, c_4 and b the scopes, m the connection callbacks and n the failure
     * listeners.
     */
    public static class a_2 {
        public final Context context;
        public final Map<Object, Object> h = new HashMap<>();
        public final Set<Object> c_4 = new HashSet<>();
        public final Set<Object> b = new HashSet<>();
        public final ArrayList<Object> m = new ArrayList<>();
        public final ArrayList<c> n = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        public d a() {
            return new d(n);
        }
    }
}
