import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

// Lists, shows, purges and sends mail through the proxy, which speaks POP3, IMAP and SMTP for the
// phone. Each operation posts the server URL with the password, the folder and its own parameters.
// A listing comes back as a count, then per entry its type, folder, number, unread and attached
// flags, and the asked-for headers as name/value pairs ending with "" (From, To and Cc as a count
// of email/name pairs); a purge or a send comes back as the proxy's word, a message as a page.
public class MailCanvas extends BrowserCanvas {

	private Message[] messages;

	private String errorMessage, purgeResult, sendStatus;

	public MailCanvas(Display display) {
		super(display);
	}

	public void connectAndFetchMessages(String serverUrl, int fromIndex, int toIndex, String password, String folder, String headers) {
		mail("LIST", serverUrl, password, folder, new Parameter[] { new Parameter("from", "" + fromIndex), new Parameter("to", "" + toIndex), new Parameter("headers", headers) });
	}

	public Message[] getMessages() {
		return messages;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void displayMessage(int id, String folder, String serverUrl, String password) {
		mail("SHOW", serverUrl, password, folder, new Parameter[] { new Parameter("id", "" + id) });
	}

	public void purgeMessages(int[] ids, String serverUrl, String password, String folder) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			sb.append(ids[i]).append(',');
		}
		mail("PURGE", serverUrl, password, folder, new Parameter[] { new Parameter("ids", sb.toString()) });
	}

	public String getPurgeResult() {
		return purgeResult;
	}

	// Sends msg; number -1 is a new message, else it replies to or forwards that message of folder.
	public void sendMessage(Message msg, String contentType, int number, String folder, boolean forward, String serverUrl, String password) {
		mail("SEND", serverUrl, password, folder, new Parameter[] { new Parameter("from", msg.from.toString()), new Parameter("to", join(msg.to)), new Parameter("cc", join(msg.cc)), new Parameter("bcc", join(msg.bcc)), new Parameter("subject", msg.subject), new Parameter("body", msg.body), new Parameter("type", contentType), new Parameter("number", "" + number), new Parameter("forward", "" + forward) });
	}

	public String getSendStatus() {
		return sendStatus;
	}

	private void mail(String op, String serverUrl, String password, String folder, Parameter[] params) {
		Parameter[] all = new Parameter[params.length + 2];
		all[0] = new Parameter("password", password);
		all[1] = new Parameter("folder", folder);
		System.arraycopy(params, 0, all, 2, params.length);
		requestUrl(serverUrl == null ? "" : serverUrl, null, op, all, null, false);
	}

	private static String join(Addr[] addrs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; addrs != null && i < addrs.length; i++) {
			sb.append(addrs[i]).append(',');
		}
		return sb.toString();
	}

	void received(String op, Object result, String error) {
		errorMessage = error;
		if ("LIST".equals(op)) {
			messages = (Message[]) result;
		} else if ("PURGE".equals(op)) {
			purgeResult = (String) result;
		} else if ("SEND".equals(op)) {
			sendStatus = (String) result;
		} else {
			super.received(op, result, error);
		}
		if (op != null) {
			fire(16, 100, null);
		}
	}

	Object read(String op, DataInputStream in) throws IOException {
		if (op == null || op.equals("SHOW")) {
			return super.read(op, in);
		} else if (!op.equals("LIST")) {
			return in.readUTF();
		}
		int count = in.readShort();
		Message[] list = count == 0 ? null : new Message[count];
		for (int i = 0; i < count; i++) {
			Message m = list[i] = new Message();
			m.type = in.readByte();
			m.folder = in.readUTF();
			m.number = in.readInt();
			m.unread = in.readBoolean();
			m.attached = in.readBoolean();
			for (String name; (name = in.readUTF()).length() > 0;) {
				if (name.equals("From")) {
					Addr[] from = readAddrs(in);
					m.from = from == null ? null : from[0];
				} else if (name.equals("To")) {
					m.to = readAddrs(in);
				} else if (name.equals("Cc")) {
					m.cc = readAddrs(in);
				} else if (name.equals("Subject")) {
					m.subject = in.readUTF();
				} else {
					m.headers.put(name, in.readUTF());
				}
			}
		}
		return list;
	}

	private static Addr[] readAddrs(DataInputStream in) throws IOException {
		int count = in.readShort();
		Addr[] addrs = count == 0 ? null : new Addr[count];
		for (int i = 0; i < count; i++) {
			addrs[i] = new Addr(in.readUTF(), in.readUTF());
		}
		return addrs;
	}

}
