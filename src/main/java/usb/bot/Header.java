package usb.bot;

/**
 * Mirrors the 8-byte wire header: two little-endian ints, signature then data length.
 */
public class Header {
	public int signature;  /* command block signature */
	public int dataLength;   /*the number of bytes to transfer*/
}
