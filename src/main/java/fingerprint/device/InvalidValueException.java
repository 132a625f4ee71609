/*
 * Checked exception thrown by IddkEnum.validate, which also writes the rejected message to a text
 * file in the working directory.
 */
package fingerprint.device;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InvalidValueException extends Exception {
	public InvalidValueException(final String message) {
		// The exception's own message is fixed text; the caller's message goes only to the file.
		super("IDDK Invalid value");
		
		// Writes the timestamped message to the error file
		final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
		final Date date = new Date();
		final FileWriter fstream;
		try {
			// Opened without append, so the file holds only the most recent message, stamped as
			// yyyy/MM/dd HH:mm:ss.
			fstream = new FileWriter("Iddk1500Errors.txt");
			final BufferedWriter out = new BufferedWriter(fstream);
		    out.write(dateFormat.format(date)+": "+message.toString()+"\n");
		    out.close();
		} catch (final IOException e) {
			// File errors are printed rather than thrown, so building the exception does not fail
			// on I/O.
			e.printStackTrace();
		}
	}
}
