/*
 * Holds one message to send, filled through the setters, or one entry of a fetched listing, which
 * MailCanvas.read fills field by field; headers other than From, To, Cc and Subject land in the
 * headers table for getHeaderField.
 */
import java.util.Hashtable;

// A message to send, or an entry of a fetched folder listing: a message (type 2) or a subfolder (type 1).
public class Message {

	byte type = 2;

	String folder, subject, body;

	// The message's number in its folder.
	int number;

	boolean unread, attached;

	Addr from;

	Addr[] to, cc, bcc;

	Hashtable headers = new Hashtable();

	public int getType() {
		return type;
	}

	public String getFolder() {
		return folder;
	}

	public int getId() {
		return number;
	}

	public boolean isAttached() {
		return attached;
	}

	public Addr getFrom() {
		return from;
	}

	public void setFrom(Addr from) {
		this.from = from;
	}

	public Addr[] getTo() {
		return to;
	}

	public void setTo(Addr[] to) {
		this.to = to;
	}

	public Addr[] getCcAddrs() {
		return cc;
	}

	public void setCc(Addr[] cc) {
		this.cc = cc;
	}

	public void setBcc(Addr[] bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getHeaderField(String name) {
		return (String) headers.get(name);
	}

	/**
	 * Entries match on number and folder, with String.valueOf letting two null folders compare
	 * equal; hashCode uses number alone, which stays consistent with this.
	 */
	public boolean equals(Object o) {
		return o instanceof Message && ((Message) o).number == number && String.valueOf(folder).equals(String.valueOf(((Message) o).folder));
	}

	public int hashCode() {
		return number;
	}

}
