package app.dallavan.xml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * A dialog that can only be left through its one button; iconType 1 shows the alert icon,
     * any other value the info icon.
     */
    public static AlertDialog showDialog(Context context, String title, String message, String buttonText,
                                         DialogInterface.OnClickListener listener, int iconType) {
        // Only builds the dialog; the caller must call show(). A null listener still lets the
        // button dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(iconType == 1 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
        builder.setCancelable(false);
        builder.setPositiveButton(buttonText, listener);
        return builder.create();
    }
}
