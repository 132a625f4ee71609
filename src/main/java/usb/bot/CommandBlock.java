package usb.bot;

/**
 * In-memory form of one 88-byte block: 8-byte header, command and status shorts, then 76 data bytes.
 */
public class CommandBlock {
	private final int COMMAND_DATA_LENGTH = 76;
	public Header header;
	public short command;
	public short status;
	public byte[] data = new byte[COMMAND_DATA_LENGTH];
	public CommandBlock(){
		header = new Header();
		header.dataLength = 0;
		header.signature = 0;
		this.command = 0;
		this.status = 0;
	}
}
