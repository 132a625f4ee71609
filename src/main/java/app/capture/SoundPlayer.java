/*
 * Creates MediaPlayer instances from the app's raw audio resources as soon as it is constructed.
 * Because MediaPlayer.create returns a player that is already prepared, each stored field can be
 * played without a separate prepare step.
 */
package app.capture;

import android.content.Context;
import android.media.MediaPlayer;

import com.telvero.iritechsdk.R;

public class SoundPlayer {
    public MediaPlayer deviceDisconnectedSound;
    public MediaPlayer captureSound;
    public MediaPlayer moveEyeSound;
    public MediaPlayer keepMovingSound;
    public MediaPlayer noEyeQualifiedSound;
    public MediaPlayer captureAbortedSound;

    public SoundPlayer(Context context){
        // MediaPlayer.create returns null when a player cannot be created, so check a field for
        // null before playing it. Each player holds native resources until release() is called on
        // it.
        captureSound= MediaPlayer.create(context, R.raw.capture);
        moveEyeSound= MediaPlayer.create(context, R.raw.move_eye_heather);
        keepMovingSound= MediaPlayer.create(context, R.raw.keepmoving);
        MediaPlayer.create(context, R.raw.eye_qualified_heather);
        noEyeQualifiedSound= MediaPlayer.create(context, R.raw.no_eye_qualified_heather);
        MediaPlayer.create(context, R.raw.no_eye_detected_heather);
        captureAbortedSound= MediaPlayer.create(context, R.raw.capture_aborted_heather);
        MediaPlayer.create(context, R.raw.move_eye_closer_heather);
        MediaPlayer.create(context, R.raw.move_eye_farther_heather);
        MediaPlayer.create(context, R.raw.device_detected);
        deviceDisconnectedSound= MediaPlayer.create(context, R.raw.device_disconnected);
    }
}
