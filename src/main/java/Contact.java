import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

// A contact, kept in RMS as displayName then email; orders records by the label that the lists show.
public class Contact implements RecordComparator {

	int id;

	String displayName, email;

	public Contact() {
	}

	public Contact(int id, String displayName, String email) {
		this.id = id;
		this.displayName = displayName;
		this.email = email;
	}

	// Compares ignoring case: -1, 0 or 1.
	static int compareTo(String a, String b) {
		int d = a.toLowerCase().compareTo(b.toLowerCase());
		return d < 0 ? -1 : (d > 0 ? 1 : 0);
	}

	public int compare(byte[] rec1, byte[] rec2) {
		return compareTo(label(rec1), label(rec2));
	}

	private static String label(byte[] record) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
			String name = dis.readUTF();
			String mail = dis.readUTF();
			return name.trim().length() == 0 ? mail : name;
		} catch (IOException ex) {
			return "";
		}
	}

}
