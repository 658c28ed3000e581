// A mail account: the sender's contact details and its server.
public class Account extends Contact {

	String serverName, userName, password, signature;

	// 0 POP3, 1 IMAP, 2 Hotmail
	byte serverType;

	// 0 HTML, 1 plain text
	byte html;

	public Account(int id, String displayName, String email, String serverName, String userName, String password, byte serverType, String signature, byte html) {
		super(id, displayName, email);
		this.serverName = serverName;
		this.userName = userName;
		this.password = password;
		this.serverType = serverType;
		this.signature = signature;
		this.html = html;
	}

}
