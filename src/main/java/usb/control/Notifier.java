/*
 * Keeps one shared instance holding a context and the system NotificationManager obtained from it.
 * getInstance creates it lazily under a class-wide lock, and every later call returns that first
 * instance and ignores its context argument. clone always throws, so no copy can be made through
 * clone.
 */
package usb.control;

import android.app.NotificationManager;
import android.content.Context;

public class Notifier
{
// MEMBERS **************************************************************************************
	public static Notifier instance = null;
	public Context context = null;
    public NotificationManager notificationManager = null;
    public int ledColor = 255;
// CONSTRUCTOR **********************************************************************************
    public Notifier(Context context)
    {
    	this.context = context;
    	this.notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
// SINGLETON INSTANCE ***************************************************************************
    public static synchronized Notifier getInstance(Context context)
    {
    	if(instance == null)
    		instance = new Notifier(context);
    	return instance;
    }
// CLONEABLE ************************************************************************************
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	throw new CloneNotSupportedException();
    }
}
