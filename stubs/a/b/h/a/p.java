package a.b.h.a;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Stand-in for the obfuscated helper class a.b.h.a.p, with the three members the app calls.
 */
public class p {

    /**
     * Null check: throws NullPointerException with the message when obj is null.
     */
    public static void W(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Plays the raw resource resId once and releases the player when done.
     */
    public static void t(Context context, int resId) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * True when the serial, less its trailing NUL padding, is non-empty and only letters and
     * digits.
     */
    public static boolean j(String serial) {
        return serial.replaceAll("\0+$", "").matches("[A-Za-z0-9]+");
    }
}
