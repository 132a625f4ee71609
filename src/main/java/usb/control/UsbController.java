/*
 * Drives supported USB devices through Android's USB host API, keeping up to 16 open connections
 * in parallel slot arrays of connection, bulk IN endpoint and bulk OUT endpoint. enumerate must
 * run first: it fills the key, device-name and product-id lists that openDevice searches to map a
 * caller's key onto a system device, and the key's list position becomes the slot index. Later
 * read, write and ioctl calls pass a connection file descriptor, which findIndexByFd turns back
 * into a slot before handleCommand performs the bulk or control transfer. Missing permission is
 * requested through a broadcast receiver that unregisters itself when the reply arrives.
 */
package usb.control;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import fingerprint.device.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("DefaultLocale")
public class UsbController
{
// MEMBERS **************************************************************************************
	public Context context = null;
	public UsbManager usbManager = null;
	public UsbEndpoint inEndpoints[] = null;
	public UsbEndpoint outEndpoints[] = null;
	public UsbDeviceConnection connections[] = null;
	/**
	 * deviceNames, deviceKeys and productIds are parallel lists rebuilt by enumerate: entry n of
	 * each describes the same supported device.
	 */
	public ArrayList<String> deviceNames = null;
	public ArrayList<String> deviceKeys = null;
	public ArrayList<Integer> productIds = null;
	/**
	 * Read timeout in milliseconds, used only by bulk reads; ioctl 16 changes it, while bulk
	 * writes always wait a fixed 10000 ms.
	 */
	public int timeout = 10000;
	/**
	 * Staging buffer for every bulk transfer on every slot; reads are split into chunks no larger
	 * than its 16384 bytes.
	 */
	public byte buffer[] = new byte[16384];	
	/**
	 * When true, openDevice asks the user for access to a device it lacks permission for; either
	 * way that call returns -7.
	 */
	public boolean autoRequestPermission = true;
// CONSTRUCTOR **********************************************************************************
	public UsbController(Context context, boolean autoRequestPermission)
	{
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		
		// Empties today's log file, if it already exists, by opening it without append and closing
		// it straight away, so each controller starts with an empty log.
		if (Log2.debugEnabled) {

			// Init Logs file - Clear Logs file
			Calendar calendar = Calendar.getInstance();
			int dayofMonth 		= calendar.get(Calendar.DAY_OF_MONTH);
			int month			= calendar.get(Calendar.MONTH) + 1;
			int year 			= calendar.get(Calendar.YEAR);
			
			String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/iritech/logs/";
			// Calendar.MONTH is zero-based, so a January date gives month 1 here. The name follows
			// the same pattern Log2.writeLog appends to, so this empties today's file.
			String LOG_FILE = LOG_PATH + "Log_" + dayofMonth +"_" + month + "_" + year + ".txt";
			File logPath = new File(LOG_PATH);
			Log2.debugLog(LOG_PATH);
			boolean existingFile = logPath.exists();
			if (existingFile) {
				try {
					File logFile = new File(LOG_FILE);
					Log2.debugLog(LOG_FILE);
					if (logFile.exists()) {
						FileOutputStream fOut = new FileOutputStream(logFile, false);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
						
						myOutWriter.close();
						fOut.close();
						Log2.debugLog("Clear log file successfully!");
					}
				} catch (Exception ex) {
					Log2.debugLog("Failed to clear log file !");
				}
			}
		}
		
		deviceNames 	= new ArrayList<String>();
		deviceKeys		= new ArrayList<String>();
		productIds		= new ArrayList<Integer>();
		this.autoRequestPermission = autoRequestPermission;
		// Creates the shared Notifier with this context if none exists yet.
		Notifier.getInstance(context);

		// Allocate array of handles
		this.connections 	= new UsbDeviceConnection[16];
		this.inEndpoints	= new UsbEndpoint[16];
		this.outEndpoints	= new UsbEndpoint[16];
		
		// Initialize connections
		for (int i = 0; i < 16; i++)
		{
			this.connections[i] = null;
			this.inEndpoints[i] = null;
			this.outEndpoints[i] = null;
		}
	}
	// PUBLIC METHODS *******************************************************************************
	public boolean isOpen()
	{
		// True when any slot holds an open connection.
		for (UsbDeviceConnection connection : this.connections)
		{
			if (connection != null) return true;
		}
		return false;
	}
	/**
	 * Returns -1 when no slot holds a connection with this descriptor, so a second close of the
	 * same descriptor fails; otherwise it closes and clears that slot's connection and both
	 * endpoints and returns 0. It also removes any pending permission receiver.
	 */
	public int closeDevice(int mdfd)
	{
		int result = 0;
		int idx = findIndexByFd(mdfd);
		if(idx < 0) return -1;
		try
		{
			if (this.context != null)
			{
				try
				{
					this.context.unregisterReceiver(this.permissionReceiver);
				}
				catch(IllegalArgumentException notRegistered)
				{
					// The receiver is only registered while a permission request is pending
				}
			}
			if (this.connections != null && 
					this.connections[idx] != null)
			{
				this.connections[idx].close();
				this.connections[idx] = null;
				this.outEndpoints[idx] = null;
				this.inEndpoints[idx] = null;
			}
		}
		catch(IllegalArgumentException iae)
		{
			result = -1;
		}
		return result;
	}
	/**
	 * Applies the same teardown as closeDevice to all 16 slots; empty slots are skipped, so
	 * calling it with nothing open still returns 0.
	 */
	public int closeAll()
	{
		int result = 0;
		try
		{
			if (this.context != null)
			{
				try
				{
					this.context.unregisterReceiver(this.permissionReceiver);
				}
				catch(IllegalArgumentException notRegistered)
				{
					// The receiver is only registered while a permission request is pending
				}
			}
			if (this.connections != null)
			{
				for(int i = 0; i < this.connections.length; i++)
				{
					if(this.connections[i] != null)
					{
						this.connections[i].close();
						this.connections[i] = null;
						this.outEndpoints[i] = null;
						this.inEndpoints[i] = null;
					}
				}				
			}
		}
		catch(IllegalArgumentException iae)
		{
			result = -1;
		}
		return result;
	}
	/**
	 * Linear search of the slots for a connection whose file descriptor equals mdfd; returns the
	 * slot index, or -1 when no open connection has that descriptor.
	 */
	public final int findIndexByFd(int mdfd)
	{
		for(int i = 0; i < this.connections.length; i++)
		{
			if(this.connections[i] != null)
				if(this.connections[i].getFileDescriptor() == mdfd)
					return i;
		}		
		return -1;
	}
	/**
	 * Returns the position of the first entry equal to key in the list built by enumerate, or -1;
	 * openDevice uses this position as the connection slot.
	 */
	public final int indexOfDeviceKey(String key)
	{
		int result = -1;
		for (int i = 0; i < this.deviceKeys.size(); i++)
		{
			if(key.equals(this.deviceKeys.get(i)))
			{
				result = i;
				break;
			}
		}
		return result;
	}
	/**
	 * mdfd here holds a slot index, since ioctl, read and write pass the result of findIndexByFd.
	 * command 34 writes data, 33 reads into data, 32 runs the ioctl chosen by number, and any
	 * other command returns 0 without touching the device. A slot lacking its connection or either
	 * endpoint gives -1.
	 */
	@SuppressLint("DefaultLocale")
	public final int handleCommand(DataBuffer data, int command, int number, int mdfd)
	{
		// Check connection
		if(this.connections[mdfd] == null || 
			this.outEndpoints[mdfd] == null || 
			this.inEndpoints[mdfd] == null) return -1;
		
		int result = -1;
		if(command == 34) // Bulk write
		{
			// Sends data.data from offset 0 up to data.length in packets of at most the OUT
			// endpoint's max packet size, advancing by the bytes each transfer reports. Example:
			// 100 bytes with a 64-byte max packet go as 64 then 36, copied from offsets 0 and 64.
			int remaining = data.length;
			int transfered = 0;
			int length = this.outEndpoints[mdfd].getMaxPacketSize();

			while(remaining > 0)
			{
				transfered = 0;
				// Once the tail is shorter than a packet, length shrinks and stays at that size
				// for the rest of the loop.
				if(length > remaining)
					length = remaining;
				System.arraycopy(data.data, data.length - remaining, this.buffer, 0, length);
				transfered = this.connections[mdfd].bulkTransfer(this.outEndpoints[mdfd], this.buffer, length, 10000);
				// A negative result aborts the whole write with -3, whatever part was already
				// sent.
				if(transfered < 0)
				{
					// Write packet failed
					return -3;
				}
				remaining -= transfered;
			}
			// Success reports the requested length rather than a summed transfer count.
			return data.length;
		}
		else if(command == 33) // Bulk read
		{
			// Reads until data.length bytes have arrived, asking for at most 16384 per transfer
			// and waiting up to this.timeout each time. Example: 20000 bytes takes a 16384-byte
			// request, then a 3616-byte one if the first returns in full; a short reply just
			// leaves more remaining. data.data must hold at least data.length bytes.
			int remaining = data.length;
			int transfered = 0;
			
			while(remaining > 0)
			{
				transfered = 0;
				int length = remaining;
				if(remaining > this.buffer.length)
					length = this.buffer.length;
				transfered = this.connections[mdfd].bulkTransfer(this.inEndpoints[mdfd], this.buffer, length, this.timeout);
				if(transfered < 0)
				{
					// Read packet failed
					return -2;
				}
				// Each chunk lands right after the bytes already received, at offset data.length -
				// remaining.
				System.arraycopy(this.buffer, 0, data.data, data.length - remaining, transfered);
				remaining -= transfered;
			}
			
			return data.length;
		}
		else if(command == 32) // Ioctl
		{
			// The 0xe0, 0xe1 and 20 requests read four bytes into data.data, which must already
			// hold at least four, set data.length to 4 even when the transfer fails, and return
			// the transfer's byte count or its negative error.
			if (number == 0xe0) // Get sleeping status	
			{								
				int ret;
				ret = this.connections[mdfd].controlTransfer(0xc1, 0xe0, 0, 0,
						data.data, 4, 5000);
				Log2.writeLog(String.format("USB_GET_SLEEPING_STATUS controlTransfer return %d", ret), Log2.INFORMATION);
				if(ret < 0)
				{
					Log2.writeLog("Data control return: " + ret, Log2.INFORMATION);
				}
				data.length = 4;
				result = ret;
			}
			else if (number == 0xe1) // Get real version HW
			{
				int ret;
				ret = this.connections[mdfd].controlTransfer(0xc1, 0xe1, 0, 0,
						data.data, 4, 5000);
				Log2.writeLog(String.format("USB_GET_REAL_VERSION controlTransfer return %d", ret), Log2.INFORMATION);
				if(ret < 0)
				{
					Log2.writeLog("Data control return: " + ret, Log2.INFORMATION);
				}
				data.length = 4;
				result = ret;
			}
			else switch(number)
			{			
			// The first byte gives seconds: 5 gives 5000 ms, and 0 is replaced by 0x10, giving
			// 16000 ms. Only later bulk reads use it.
			case 16: // Set read timeout in seconds
				if(data.data[0] == 0)
					data.data[0] = 0x10;
				this.timeout = data.data[0] * 1000;
				result = 0;
				break;
			// Replaces data.data with a fresh 4-byte array holding the fixed bytes 00 00 00 01;
			// the caller sees it through the same DataBuffer object.
			case 17: // Driver version
				data.data = new byte[4];
				data.data[0] = 0x00;
				data.data[1] = 0x00;
				data.data[2] = 0x00;
				data.data[3] = 0x01;
				data.length = 4;
				result = 0;
				break;
			// Sends a request with no data stage; a negative result becomes -4, otherwise the
			// transfer's return value passes through.
			case 18:
			{
				int ret;
				ret = this.connections[mdfd].controlTransfer(0x41, 0x01, 0, 0, null, 0, 5000);
				Log2.writeLog("Data control return: " + ret, Log2.INFORMATION);
				if (ret < 0)
				{
					Log2.writeLog(String.format("controlTransfer(USB_REQUEST_TYPE_HOST_TO_DEVICE) failed: %d", ret), Log2.INFORMATION);
					result = -4;
				}
				else
				{
					result = ret;
				}
			}
			break;
			case 19:
			case 23:
			case 24:
				// Not supported
				result = -6;
				break;
			case 20: // Get device version
			{
				int ret;
				ret = connections[mdfd].controlTransfer(0xC1, 0x02, 0, 0, data.data, 4, 5000);
				Log2.writeLog(String.format("USB_DEVICE_GET_VERSION controlTransfer return %d", ret), Log2.INFORMATION);
				if(ret < 0)
				{
					Log2.writeLog("Data control return: " + ret, Log2.INFORMATION);
				}
				data.length = 4;
				result = ret;
			}
				break;
			// Accepted without any device traffic.
			case 21:
				result = 0;
				break;
			case 22:
				// ClearFeature(ENDPOINT_HALT) for Bulk endpoint in
				if(connections[mdfd].controlTransfer(0x02, 0x01, 0x00, this.inEndpoints[mdfd].getAddress(), null, 0, 5000) < 0)
				{
					// The OUT endpoint is only cleared after the IN clear succeeds; a failure of
					// either gives -4.
					result = -4;
				}
				// ClearFeature(ENDPOINT_HALT) for Bulk endpoint out
				else
				{
					int ret;
					ret = this.connections[mdfd].controlTransfer(0x02, 0x01, 0x00, this.outEndpoints[mdfd].getAddress(), null, 0, 5000);
					if(ret < 0)
						result = -4;
					else
						result = ret;					
				}
				break;
			// Unknown ioctl numbers leave result at -1.
			default:
				break;
			}
		}
		else
		{
			result = 0; // Default return value
		}
		
		// writeLog checks debugEnabled itself; this guard only skips building the message string.
		if(Log2.debugEnabled)
		Log2.writeLog("-->handleCommand: " + result, Log2.INFORMATION);
		return result;
	}
// PUBLIC METHODS *******************************************************************************
	@SuppressLint("DefaultLocale")
	public int ioctl(int cmd, DataBuffer data, int mdfd)
	{
		// Unknown descriptors give -1 before any transfer. Any result of zero or below is logged
		// through ErrorCode.
		if(findIndexByFd(mdfd) < 0) return -1;
		int result = handleCommand(data, 32, cmd, findIndexByFd(mdfd));
		if(result <= 0)
		{
			Log2.writeLog(String.format("ioctl(code = %d) failed. %s", cmd, new ErrorCode(result)), Log2.INFORMATION);
		}
		return result;
	}
	/**
	 * Looks up the system device name stored for key by enumerate, then scans the attached devices
	 * for a supported one with that name. Returns -1 without a USB manager or when opening fails,
	 * -7 while permission is missing or the device lacks a claimable interface with bulk IN and
	 * OUT endpoints, 0 once the slot is ready, and -8 when no attached device matches, as when
	 * enumerate has not run or the key is unknown.
	 */
	public int openDevice(String key)
	{
		Log2.writeLog("UsbController.openDevice", 4);
		if(this.usbManager != null)
		{
			HashMap<String, UsbDevice> devices = this.usbManager.getDeviceList();
			Iterator<UsbDevice> iter = devices.values().iterator();
			while(iter.hasNext())
			{
				UsbDevice device = iter.next();
				Log2.writeLog("Found device: " + String.format("%04X:%04X", device.getVendorId(), device.getProductId()), Log2.INFORMATION);
				if(SupportedDevices.isSupported(device.getVendorId(), device.getProductId()))
				{
					Log2.writeLog("Device under: " + device.getDeviceName(), Log2.INFORMATION);
					//find the device name for the key
					String deviceName = "";//could not find the device for key.
					// The lookup only runs when the two lists have equal length; otherwise
					// deviceName keeps its empty default.
					if(this.deviceKeys.size() == this.deviceNames.size())
					{
						for(int n = 0; n < this.deviceKeys.size(); n++)
						{
							if(key.equals(this.deviceKeys.get(n)))
							{
								deviceName = this.deviceNames.get(n);
								break;
							}
						}
					}
					
					if(deviceName.equals(device.getDeviceName()))
					{
						Log2.writeLog("Specified device matched with: " + key, Log2.INFORMATION);
						if(!this.usbManager.hasPermission(device))
						{
							Log2.writeLog("Permission denied!", Log2.INFORMATION);
							// The receiver is registered before requestPermission so the reply
							// broadcast is caught; it unregisters itself in onReceive, and
							// closeDevice or closeAll also remove it. A grant opens nothing, so
							// openDevice must be called again afterwards.
							if(this.autoRequestPermission)
							{
								// Request permission
								Log2.writeLog("-->onPermissionDenied", Log2.INFORMATION);
								UsbManager usbMgr 	= (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
								Intent intent = new Intent("com.iritech.driver.USB_PERMISSION");
						        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
						        // Register receiver for permission
						        IntentFilter filter = new IntentFilter("com.iritech.driver.USB_PERMISSION");
								
						        this.context.registerReceiver(this.permissionReceiver, filter);
						        usbMgr.requestPermission(device, mPermissionIntent);
								Log2.writeLog("<--onPermissionDenied", Log2.INFORMATION);
							}
							return -7;
						} else
						{
							Log2.writeLog("Have permission to access to device!", Log2.INFORMATION);
							// Analyze device
							int result = -7;
							// The key's position in deviceKeys, the same position that supplied
							// deviceName above, becomes the slot index.
							int index = indexOfDeviceKey(key);
							Log2.writeLog("-->analyzeDevice", Log2.INFORMATION);
							{
								// The connection is stored before the interface check; it is closed
								// and cleared again below when the result is -7.
								this.connections[index] = this.usbManager.openDevice(device);
								if(this.connections[index] == null) return -1;
								if(device.getInterfaceCount() <= 0)
								{
									Log2.writeLog("There is no interface in usb !", Log2.INFORMATION);
								}								
								else
								{
									// Claims interface 0 with force set, so a kernel driver
									// holding it is detached, then keeps its bulk endpoints; when
									// several share a direction the last one listed wins.
									if(this.connections[index].claimInterface(device.getInterface(0), true))
									{
										UsbInterface intf = device.getInterface(0);
										for(int i = 0; i < intf.getEndpointCount(); i++)
										{
											if(intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
											{
												if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
												{
													Log2.writeLog("Endpoint IN found !", Log2.INFORMATION);
													this.inEndpoints[index] = intf.getEndpoint(i);
												}
												else
												{
													Log2.writeLog("Endpoint OUT found!", Log2.INFORMATION);
													this.outEndpoints[index] = intf.getEndpoint(i);
												}
											}
										}								
										// Both directions are required; a slot with only one bulk
										// endpoint counts as a failure.
										if(this.inEndpoints[index] != null && this.outEndpoints[index] != null)
										{
											result = 0;
										}
										else
										{
											Log2.writeLog("No endpoint found !", Log2.INFORMATION);
										}										 
										Log2.writeLog("<--analyzeDevice: " + result, Log2.INFORMATION);
									}
									else
									{
										Log2.writeLog("Claim interface failed !", Log2.INFORMATION);
									}
								}
							}
							Log2.writeLog("<--enumerate: " + result, Log2.INFORMATION);
							// Closing and clearing the slot keeps isOpen and findIndexByFd from
							// seeing a half-set-up connection.
							if(result != 0)
							{
								this.connections[index].close();
								this.connections[index] = null;
							}
							return result;
						}
					}
				}
			}
		} 
		else
		{
			return -1;
		}
		// No supported attached device had the name recorded for key.
		return -8;
	}
	public int read(DataBuffer data, int mdfd)
	{
		// Reads exactly data.length bytes into data.data, returning data.length, -2 on a failed
		// transfer, or -1 for a null buffer or unknown descriptor.
		if(data == null) return -1;
		if(findIndexByFd(mdfd) < 0) return -1;
		return handleCommand(data, 33, -1, findIndexByFd(mdfd));
	}

	/**
	 * Rebuilds the parallel lists from the attached devices and fills listDevicesFound with the
	 * same keys, which are the strings openDevice expects. The number after # counts every
	 * attached device in iteration order, supported or not: if an unsupported device comes first,
	 * the supported one after it gets #2. Returns -1 without a USB manager, after clearing only
	 * the caller's list, and 0 otherwise, even when nothing is found.
	 */
	@SuppressLint("DefaultLocale")
	public int enumerate(ArrayList<String> listDevicesFound)
	{
		listDevicesFound.clear();	
		Log2.debugLog("enumerating");
		if(this.usbManager == null) return -1;
		
		int result = 0;
		int productIndex = 0;
		HashMap<String, UsbDevice> devices = this.usbManager.getDeviceList();
		this.deviceNames.clear();
		this.deviceKeys.clear();
		this.productIds.clear();
		if(devices != null)
		{
			Iterator<UsbDevice> iter = devices.values().iterator();
			while(iter.hasNext())
			{
				productIndex++;
				UsbDevice device = iter.next();
				Log2.writeLog("Found device: " + String.format("%04X:%04X", device.getVendorId(), device.getProductId()), Log2.INFORMATION);
				Log2.debugLog("Found device: " + String.format("%04X:%04X", device.getVendorId(), device.getProductId()));
				if(SupportedDevices.isSupported(device.getVendorId(), device.getProductId()))
				{
					Log2.writeLog("Device under: " + device.getDeviceName(), Log2.INFORMATION);
					this.deviceNames.add(device.getDeviceName());
					listDevicesFound.add(SupportedDevices.productNameOf(device.getProductId()) + " #" + productIndex);
					this.deviceKeys.add(SupportedDevices.productNameOf(device.getProductId()) + " #" + productIndex);
					this.productIds.add(Integer.valueOf(device.getProductId()));
				}
			}
		}
		return result;
	}
	public int write(DataBuffer data, int mdfd)
	{
		// Sends data.length bytes from data.data; a null buffer, null array or unknown descriptor
		// gives -1 and a failed packet -3.
		if(data == null) return -1;
		if(data.data == null) return -1;
		if(findIndexByFd(mdfd) < 0) return -1;
		return handleCommand(data, 34, -1, findIndexByFd(mdfd));
	}
// PERMISSION RECEIVER **************************************************************************
    public BroadcastReceiver permissionReceiver = new PermissionReceiver(
    	new PermissionCallback()
        {
    		@Override
    		public void onPermissionDenied(UsbDevice device)
    		{
				Log2.writeLog("Permission denied on " + device.getDeviceId(), Log2.INFORMATION);
    		}
        }
    );
    /**
     * Handles the permission broadcast requested in openDevice. It unregisters itself first, so
     * each registration serves exactly one reply.
     */
    public class PermissionReceiver extends BroadcastReceiver
    {
    	public final PermissionCallback callback;		
    	public PermissionReceiver(PermissionCallback callback)
    	{
    		this.callback = callback;
    	}
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	Log2.writeLog("-->onReceive", Log2.INFORMATION);
        	// Because the receiver is already gone afterwards, a later closeDevice or closeAll
        	// gets IllegalArgumentException from unregistering and swallows it.
        	UsbController.this.context.unregisterReceiver(this);

            String action = intent.getAction();
            if(action.equals("com.iritech.driver.USB_PERMISSION"))
            {
            	// A reply without this extra counts as a denial.
            	boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            	if(!permissionGranted)
            	{
            		this.callback.onPermissionDenied(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            	}
            	else
            	{
            		Log2.writeLog("Permission granted", Log2.INFORMATION);
            		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            		if(device != null)
            		{
            			SupportedDevices.isSupported(device.getVendorId(), device.getProductId());
            		}
            		else
            		{
            			Log2.writeLog("device not present!", Log2.INFORMATION);
            		}
            	}
            }
            Log2.writeLog("<--onReceive", Log2.INFORMATION);
        }
    }
	/**
	 * Called with the device carried by a denial broadcast.
	 */
	public interface PermissionCallback
	{
		public void onPermissionDenied(UsbDevice device);
	}
}
