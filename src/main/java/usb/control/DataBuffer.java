/*
 * Pairs a byte array with the number of bytes to transfer. allocate replaces the array only when
 * it is null or shorter than len; otherwise array and length stay unchanged, and false means the
 * allocation threw.
 */
package usb.control;

public class DataBuffer {

	public int length = 0;
	public byte [] data = null;
	
	
	public DataBuffer() {		
		this.length = 0;
	}

	public boolean allocate(int len) {
		try {
			if (this.data == null) {
				this.data = new byte[len];
				this.length = len;
			} else if(len > this.data.length){
				this.data = new byte[len];
				this.length = len;
			}
		} catch (Exception ex) {
			this.data = null;
			this.length = 0;
		}
		
		return (this.data != null);
	}

	
}
