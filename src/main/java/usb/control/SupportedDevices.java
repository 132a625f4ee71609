/*
 * Lists supported devices as two parallel arrays of product ids and display names, matched by
 * index. isSupported requires vendor 0x1F63 and a listed product id; productNameOf returns the
 * paired name, or an empty string for an unlisted id.
 */
package usb.control;

public class SupportedDevices
{
	public static int productIds[] 		= { 0xf001, 0xf005, 0xf002, 0xf014, 0xf015};
	public static String productNames[] = { "IriShield M2120", "IriShield B2121", "IriShield M2121", "IriShield Multimodal" ,"IriShield Multimodal"};
	
	public static boolean isSupported(int vendor, int product)
	{
		if(vendor == 0x1F63)
		{
			for(int i = 0; i < productIds.length; i++)
			{
				if(product == productIds[i])
					return true;
			}
		}
		return false;
	}
	public static String productNameOf(int product)
	{
		String result = "";
		for(int i = 0; i < productIds.length; i++)
		{
			if(product == productIds[i])
			{
				result = productNames[i];
			}
		}
		
		return result;
	}
}
