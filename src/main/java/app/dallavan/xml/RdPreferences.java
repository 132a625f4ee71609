/*
 * Opens one app-private SharedPreferences file and keeps one Editor for it; edits persist only
 * once commit or apply is called.
 */
package app.dallavan.xml;

import android.content.Context;
import android.content.SharedPreferences;

public class RdPreferences {

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public RdPreferences(Context context) {
        preferences = context.getSharedPreferences("Integra_RD", Context.MODE_PRIVATE);
         editor = preferences.edit();
    }
}
