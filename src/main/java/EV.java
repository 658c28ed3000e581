/*
 * Runs a mobile email client as a MIDlet: the main menu leads to account and contact lists,
 * settings, composing, and browsing mail pages on a shared MailCanvas. Every UI event goes through
 * commandAction, which dispatches on the screen that raised it; a null screen marks either an
 * internal "continue" (cmdNext after picking an account) or a completion callback from the canvas,
 * which is read through pendingAction, set just before each canvas request. Settings live in a
 * static byte array kept as the single record of the "Settings" record store. Accounts and
 * contacts are loaded once from their own stores and kept sorted in Vectors that line up index for
 * index with the list on screen. Fetched message pages are pushed onto pageStack for Back and
 * Next, and messages marked for deletion collect in markedMsgs until purged.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class EV extends MIDlet implements CommandListener, MailListener {

	/**
	 * Screen that Back on the mail canvas returns to once no page history is left; null sends Back
	 * to the message list instead.
	 */
	private Displayable mailReturn;

	/**
	 * Set by openMailDisplay; while true, onMailEvent forwards a type-16, status-100 event to
	 * commandAction with a null screen so the pending action's result is handled.
	 */
	private boolean browsing;

	/**
	 * ignoreHistory skips recording the next finished page load, and Back sets it before
	 * re-requesting a page. historyReady skips recording the first load after openMailDisplay.
	 */
	private boolean ignoreHistory, historyReady;

	/**
	 * Record store names for accounts and contacts; showList sets the same literals into
	 * storeName, so the two must stay in step.
	 */
	private final String contactKey = "contact", accountKey = "account";

	// RMS record store string
	private String storeName;

	/**
	 * Shared command instances. commandAction compares commands by identity, so each must stay a
	 * single object; the numbers set menu order.
	 */
	static final Command
	// Leave the application.
	cmdExit = new Command("Exit", Command.EXIT, 999),
	// Accept items from a list.
	cmdSelect = new Command("Select", Command.SCREEN, 2),
	// Accept form entry.
	cmdOk = new Command("OK", Command.OK, 2),
	// Stop the current transfer.
	cmdStop = new Command("Stop", Command.SCREEN, 999),
	// Return to the previous screen.
	cmdBack = new Command("Back", Command.BACK, 1),
	// Cancel a form or alert.
	cmdCancel = new Command("Cancel", Command.CANCEL, 1),
	// Edit an account or contact.
	cmdEdit = new Command("Edit", Command.SCREEN, 999),
	// Insert a new account or contact.
	cmdNew = new Command("New", Command.SCREEN, 999),
	// Delete an account or contact, or mark a message for deletion.
	cmdDelete = new Command("Delete", Command.SCREEN, 999),
	// Open a message or folder.
	cmdOpen = new Command("Open", Command.SCREEN, 999),
	// Send a message.
	cmdSend = new Command("Send", Command.SCREEN, 999),
	// Show message details.
	cmdDetails = new Command("Details", Command.SCREEN, 999),
	// Undelete a message.
	cmdUndelete = new Command("Undelete", Command.SCREEN, 999), purgeCmd = new Command("Purge", Command.SCREEN, 999), replyCmd = new Command("Reply", Command.SCREEN, 999), replyAllCmd = new Command("Reply All", Command.SCREEN, 999), forwardCmd = new Command("Forward", Command.SCREEN, 999), messagesCmd = new Command("Messages", Command.SCREEN, 999), addAddrCmd = new Command("To", Command.SCREEN, 997), ccCmd = new Command("Cc", Command.SCREEN, 998), bccCmd = new Command("Bcc", Command.SCREEN, 999), advancedCmd = new Command("Advanced", Command.SCREEN, 999);

	/**
	 * Offered only while a message is shown, through setOptionCommand; openMailDisplay removes it
	 * for non-browsing sessions.
	 */
	private static final Command fullImageCmd = new Command("Full Image", Command.SCREEN, 6969);

	private Form splashForm;

	static Display display;

	/**
	 * Index 0 images on/off, 1 messages per page (capped at 99 at start), 2 header style (0 From,
	 * 1 Subject, 2 both), 3 small font, 4 spam filter, 5 port flag (0 default port, 1 port 8080, 2
	 * not stored yet). The whole array is saved as one record.
	 */
	static byte[] settings = { 1, // imageFlag
	10, // msgsPerPage
	1, // headerFlag
	0, // smallFont
	0, // nospam
	2 // serverPort
	};

	private Form settingsForm, advancedForm;

	/**
	 * accounts and contacts stay sorted by contactLabel through insertSorted. currentItems points
	 * at whichever one the last showList or addNewContacts chose, and code that indexes by list
	 * position reads it.
	 */
	private Vector accounts, contacts, currentItems;

	/**
	 * List now shown for accounts or contacts, or one of the recipient lists; its indices must
	 * match currentItems.
	 */
	private List itemList;

	private Displayable backScreen;

	/**
	 * True for the Accounts and Contacts management lists, which get Edit and Delete; false for
	 * selection flows, which get the next command instead.
	 */
	private boolean editable;

	/**
	 * parentScreen is where a confirmed selection goes; when it is null the selection continues
	 * through commandAction(cmdNext, null). listScreen is shown again after an edit is saved.
	 */
	private Displayable parentScreen, listScreen;

	private Form editForm;

	private MailCanvas mailCanvas;

	public static List mainMenu;

	// pendingAction: 1 fetch messages, 2 purge, 3 display message, 4 send
	private int pendingAction, fromIndex, toIndex;

	/**
	 * Chosen in the null-screen cmdNext branch; used for fetch, purge, display and send
	 * credentials.
	 */
	private Account currentAccount;

	// Stack of Message arrays
	private Vector pageStack;

	private List messageList;

	/**
	 * List index of the message last opened; showMessageList uses it to restore the selection and
	 * clears it to -1, and sending a reply uses it to find the original message on the top page.
	 */
	private int restoreIndex;

	private Displayable alertReturn, alertBack;

	private Form alertForm;

	private String serverUrl;

	/**
	 * Reply, Reply All or Forward command for the current compose, or null for a plain compose;
	 * when it is non-null, the cmdNext branch goes straight to case 2.
	 */
	private Command action;

	/**
	 * Recipient pick lists, created on first use during one compose so checks persist between
	 * visits; building a new compose form sets them to null.
	 */
	private List toList, ccList, bccList;

	private Displayable composeBack;

	private Form composeForm;

	private String subject;

	/**
	 * Recipients prefilled from a reply; they preselect entries when the To and Cc lists are first
	 * built, and they are sent directly when the To list is never opened.
	 */
	private Addr[] toAddr, ccAddr;

	/**
	 * Replaced by a new Vector each time Receive is chosen from the main menu.
	 */
	private Vector markedMsgs;

	/**
	 * Readies the single shared canvas for a new session: strips commands left by earlier uses,
	 * adds Back, applies the font and inline-image settings, and clears page history. historyReady
	 * is set so the first page loaded is not recorded. Returns the canvas so the caller can pass
	 * it straight to setCurrent.
	 */
	private MailCanvas openMailDisplay(Displayable returnTo, boolean browse) {
		mailReturn = returnTo;
		browsing = browse;
		mailCanvas.removeCommand(purgeCmd);
		mailCanvas.removeCommand(replyCmd);
		mailCanvas.removeCommand(forwardCmd);
		mailCanvas.removeCommand(replyAllCmd);
		mailCanvas.removeCommand(cmdDetails);
		mailCanvas.removeCommand(cmdBack);
		mailCanvas.removeCommand(cmdStop);
		mailCanvas.removeCommand(messagesCmd);
		// Non-browsing sessions (registration, guide, about pages) also lose the Full Image
		// option.
		if (!browse) {
			mailCanvas.removeCommand(fullImageCmd);
			mailCanvas.setOptionCommand(null);
		}
		mailCanvas.addCommand(cmdBack);
		mailCanvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, settings[3] == 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM));
		mailCanvas.setInlineImages(settings[0] == 1);
		history = null;
		historyParams = null;
		ignoreHistory = false;
		historyReady = true;
		return mailCanvas;
	}

	// Tracks transfer progress and records visited pages for the Back command.
	public void onMailEvent(int type, int status, Throwable t) {
		// An exception, or type 64 with status 100 or more, removes Stop; type 1 with status 0
		// adds it. Only events reported while browsing trigger result handling.
		if (t != null || (status >= 100 && type == 64)) {
			mailCanvas.removeCommand(cmdStop);
		} else if (type == 16) {
			if (status == 100 && browsing) {
				// Null command and null screen reach the pendingAction handlers in commandAction.
				commandAction(null, null);
			}
		} else if (type == 1) {
			if (status == 0) {
				mailCanvas.addCommand(cmdStop);
			} else if (status >= 100) {
				if (ignoreHistory) {
					ignoreHistory = false;
				} else {
					String url = mailCanvas.getURL();
					if (url != null && !historyReady) {
						if (history == null) {
							history = new Vector();
							historyParams = new Vector();
						}
						// Entries are the first letter of the request method, or 'G' when none is
						// set, followed by the URL; for example method "POST" and URL "a/b" give
						// "Pa/b". The POST parameters go into historyParams at the same index, so
						// both vectors must grow and shrink together.
						history.addElement((mailCanvas.method == null ? 'G' : mailCanvas.method.charAt(0)) + url);
						historyParams.addElement(mailCanvas.postParams);
					} else {
						// The first finished load after openMailDisplay, or a load with no URL,
						// only clears historyReady without recording.
						historyReady = false;
					}
				}
			}
		}
	}

	/**
	 * Keeps exactly one settings record by deleting the first existing one and adding the current
	 * array; any failure is silently ignored, so settings stay changed in memory only.
	 */
	private void saveSettings() {
		RecordEnumeration members = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Settings", true);
			members = store.enumerateRecords(null, null, false);
			if (members.hasNextElement()) {
				store.deleteRecord(members.nextRecordId());
			}
			store.addRecord(settings, 0, settings.length);
		} catch (Exception ex) {
		} finally {
			if (members != null) {
				members.destroy();
			}
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}
		}
		// Rebuilt so the Next label shows the new page size, for example "Next 15"; screens built
		// afterwards pick up the new instance.
		cmdNext = new Command("Next " + settings[1], Command.SCREEN, 999);
	}

	/**
	 * Fills records from an existing store; opening with create false throws when the store is
	 * missing, which leaves records empty. A Contact is passed as the RecordComparator, so records
	 * arrive in the order its compare gives.
	 */
	private void loadRecords(boolean accountFlag, Vector records, String storeName) {
		RecordEnumeration members = null;
		RecordStore store = null;
		Contact c = new Contact();
		try {
			store = RecordStore.openRecordStore(storeName, false);
			members = store.enumerateRecords(null, c, false);
			while (members.hasNextElement()) {
				int id = members.nextRecordId();
				byte[] thisRecord = store.getRecord(id);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(thisRecord));
				try {
					if (accountFlag) {
						// Read order matches the order the edit form writes: name, email, server,
						// user, password (all UTF), then the protocol byte.
						c = new Account(id, dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readByte(), null, (byte) 1);
						// Records that lack the trailing signature and format fields still load,
						// keeping the defaults from the constructor.
						try {
							((Account) c).signature = dis.readUTF();
							((Account) c).html = dis.readByte();
						} catch (IOException ex) {
							// signature and format are optional in stored account records
						}
					} else {
						c = new Contact(id, dis.readUTF(), dis.readUTF());
					}
					// Records whose required fields fail to read are skipped without stopping the
					// loop.
					records.addElement(c);
				} catch (IOException ioex) {
				}
			}
		} catch (RecordStoreException rse) {
		} finally {
			if (members != null) {
				members.destroy();
			}
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}
		}
	}

	private boolean accountMode;

	/**
	 * Shows accounts or contacts for management, for picking an account to receive or send from,
	 * or for picking recipients. accountFlag selects the vector and store; action, when it is a
	 * recipient command, selects which reusable list to fill. Empty vectors jump straight to the
	 * New form, and a single account in a selection flow skips the list.
	 */
	private void showList(boolean accountFlag, Command action, boolean editFlag, Command nextCmd, Displayable parent, String listTitle, Displayable backScreen, boolean deleteFlag) {
		accountMode = accountFlag;
		if (accountFlag) {
			currentItems = accounts;
			storeName = "account";
		} else {
			currentItems = contacts;
			storeName = "contact";
		}
		int itemCount = currentItems.size();
		editable = editFlag;
		// MULTIPLE lets several recipients be checked; management lists and account pickers use
		// IMPLICIT so a press opens or selects one entry.
		int listStyle = (editable || accountFlag) ? List.IMPLICIT : List.MULTIPLE;
		Addr[] addrs = null;
		if (action != null) {
			if (action == addAddrCmd) {
				if (toList == null) {
					toList = new List(listTitle, listStyle);
					// Preselection addresses are taken only when a recipient list is first
					// created; the Bcc list never gets any.
					addrs = toAddr;
				}
				itemList = toList;
			}
			if (action == ccCmd) {
				if (ccList == null) {
					ccList = new List(listTitle, listStyle);
					addrs = ccAddr;
				}
				itemList = ccList;
			}
			if (action == bccCmd) {
				if (bccList == null) {
					bccList = new List(listTitle, listStyle);
				}
				itemList = bccList;
			}
		} else {
			itemList = new List(listTitle, listStyle);
		}
		listScreen = itemList;
		parentScreen = parent;
		this.backScreen = backScreen;
		// A reused recipient list that already holds entries keeps them and their checks rather
		// than being appended to again.
		if (action == null || itemList.size() == 0) {
			for (int j, i = 0; i < currentItems.size(); i++) {
				Contact c = (Contact) currentItems.elementAt(i);
				String lowerEmail = c.email.toLowerCase();
				itemList.append(contactLabel(c), null);
				if (addrs != null) {
					for (j = 0; j < addrs.length; j++) {
						if (addrs[j].getEmail().toLowerCase().equals(lowerEmail)) {
							itemList.setSelectedIndex(i, true);
						}
					}
				}
			}
		}
		itemList.setCommandListener(this);
		if (deleteFlag) {
			itemList.addCommand(cmdBack);
		}
		itemList.addCommand(cmdNew);
		if (editable) {
			itemList.addCommand(cmdEdit);
			itemList.addCommand(cmdDelete);
		} else {
			itemList.addCommand(nextCmd);
		}
		// itemCount was taken before any appending, so it reflects the vector, not the possibly
		// reused list.
		if (itemCount == 0) {
			commandAction(cmdNew, itemList);
		} else if (itemCount == 1 && accountMode && !editable) {
			// Sent with itemList as the screen, so it goes through the selection handling, and
			// with parentScreen null it continues the Receive or Send flow using index 0.
			commandAction(cmdNext, itemList);
		} else {
			display.setCurrent(itemList);
		}
	}

	// MIDlet methods

	public EV() {
		// restoreIndex -1 means no selection to restore. A missing resource stops the remaining
		// image loads, leaving those icons null and the splash without its picture.
		accounts = new Vector();
		contacts = new Vector();
		restoreIndex = -1;
		splashForm = new Form(null);
		try {
			splashForm.append(Image.createImage("/r.png"));
			markedIcon = Image.createImage("/d.png");
			attachmentIcon = Image.createImage("/n.png");
			folderIcon = Image.createImage("/f.png");
		} catch (IOException ex) {
		}
		splashForm.append("\nEmailViewer 2.0\n" + "by Acme Mobile");
		// OK on the splash leads to the main menu and drops splashForm.
		splashForm.addCommand(cmdOk);
		splashForm.setCommandListener(this);
	}

	/**
	 * Rebuilds the canvas's proxy base URL from the host property or the built-in host, adding
	 * ":8080" only when the port flag is 1. It must run after mailCanvas exists and after any
	 * change to settings[5].
	 */
	private void updateServerUrl() {
		// The proxy's host; the ev.proxy.host system property replaces it.
		String host = System.getProperty("ev.proxy.host");
		mailCanvas.proxyUrl = "http://" + (host == null ? "203.0.113.10" : host) + (settings[5] == 1 ? ":8080" : "") + "/Web/";
	}

	/**
	 * Sets the port flag to 1 when the platform string starts with either listed prefix, otherwise
	 * to 0; it runs only while no port has been stored.
	 */
	private void detectPlatform() {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && (platform.startsWith("Nokia7650") || platform.startsWith("Nokia3650"))) {
			settings[5] = 1;
		} else {
			settings[5] = 0;
		}
	}

	public void startApp() {
		display = Display.getDisplay(this);
		// Setup runs once; later calls after a pause skip it because the canvas already exists.
		if (mailCanvas == null) {
			mailCanvas = new MailCanvas(display);
			mailCanvas.secureProxyUrl = "https://proxy1.acmemobile.example/Web/";
			mailCanvas.setListener(this);
			mailCanvas.setCommandListener(this);
			RecordStore store = null;
			RecordEnumeration members = null;
			try {
				store = RecordStore.openRecordStore("Settings", false);
				members = store.enumerateRecords(null, null, false);
				byte[] thisRecord = store.getRecord(members.nextRecordId());
				// Copies only the stored length, so an older, shorter record keeps defaults for
				// the later indices. A missing or empty store throws a RecordStoreException and
				// leaves all defaults.
				System.arraycopy(thisRecord, 0, settings, 0, thisRecord.length);
			} catch (RecordStoreException rse) {
			} finally {
				if (members != null) {
					members.destroy();
				}
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException rse) {
				}
				// A server port value of 2 means no port has been stored yet
				if (settings[5] == 2) {
					detectPlatform();
				}
				updateServerUrl();
			}
			// Two digits is the most the settings field accepts, and the Next label assumes that
			// width.
			if (settings[1] > 99) {
				settings[1] = 99;
			}
			cmdNext = new Command("Next " + settings[1], Command.SCREEN, 999);
			loadRecords(true, accounts, accountKey);
			loadRecords(false, contacts, contactKey);
		}
		// mainMenu is static, so a resumed instance reuses it.
		if (mainMenu == null) {
			mainMenu = new List("EmailViewer", List.IMPLICIT);
			mainMenu.setCommandListener(this);
			mainMenu.append("Receive", null);
			mainMenu.append("Compose", null);
			mainMenu.append("Accounts", null);
			mainMenu.append("Contacts", null);
			mainMenu.append("Settings", null);
			// "Register" appears only while unregistered, which shifts the later entries;
			// commandAction corrects the index for that.
			if (!BrowserCanvas.registered) {
				mainMenu.append("Register", null);
			}
			mainMenu.append("User's Guide", null);
			mainMenu.append("About", null);
			mainMenu.addCommand(cmdSelect);
			mainMenu.addCommand(cmdExit);
		}
		// Only a first start shows the splash; a resume keeps whatever screen was current.
		if (display.getCurrent() == null) {
			if (splashForm != null) {
				display.setCurrent(splashForm);
			} else {
				display.setCurrent(mainMenu);
			}
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean conditional) {
	}

	// Returns true if the field is empty or, when ch is not 0, if it doesn't contain ch.
	private boolean isFieldInvalid(TextField t, int ch) {
		String text = t.getString();
		if ((text == null) || (text.length() == 0)) {
			return true;
		}
		if (ch == 0) {
			return false;
		}
		return (text.indexOf(ch) == -1);
	}

	private void startFetch(String folder) {
		StringBuffer strbuf;
		// serverType 0 always fetches INBOX whatever folder is asked for; type 1 and any other
		// value use their own schemes.
		if (currentAccount.serverType == 0) {
			serverUrl = "pop://";
			folder = "INBOX";
		} else if (currentAccount.serverType == 1) {
			serverUrl = "imap://";
		} else {
			serverUrl = "hotmail://";
		}
		// Gives scheme, encoded user name, '@', then server name.
		serverUrl += MailCanvas.encode(currentAccount.userName) + '@' + currentAccount.serverName;
		display.setCurrent(openMailDisplay(mainMenu, true));
		// Set before the request so the completion callback is handled as a fetch.
		pendingAction = 1;
		// Header names are joined with colons; the spam filter setting adds one more name.
		strbuf = new StringBuffer("To:Subject:From:Cc:Date:");
		if (settings[4] == 1) {
			strbuf.append("NoSpam:");
		}
		mailCanvas.connectAndFetchMessages(serverUrl, fromIndex, toIndex, currentAccount.password, folder, strbuf.toString());
	}

	/**
	 * Matches by id and folder rather than by object, so a message from a page fetched again still
	 * counts as marked.
	 */
	private boolean isMarked(Message msg) {
		int count = markedMsgs.size();
		int msgId = msg.getId();
		String fold = msg.getFolder();
		for (int i = 0; i < count; i++) {
			Message tmp = (Message) markedMsgs.elementAt(i);
			if (tmp.getId() == msgId) {
				if (fold.equals(tmp.getFolder())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reached when Back pops the last page. If marks remain it offers to purge the folder of the
	 * first marked message, which is the folder purgeMarked will handle; otherwise it returns to
	 * the main menu.
	 */
	private void showPurgeConfirm() {
		if (markedMsgs.size() > 0) {
			purgeForm = new Form("Purge Confirmation");
			StringBuffer sb = new StringBuffer();
			sb.append("You have messages marked for deletion in the ");
			sb.append(((Message) markedMsgs.elementAt(0)).getFolder());
			sb.append(" folder. Select Purge to delete now or Back to abort deletion.");
			purgeForm.append(sb.toString());
			purgeForm.setCommandListener(this);
			purgeForm.addCommand(purgeCmd);
			purgeForm.addCommand(cmdBack);
			display.setCurrent(purgeForm);
		} else {
			display.setCurrent(mainMenu);
		}
	}

	/**
	 * Rebuilds a fresh list from the top page each time, so icons, title and commands reflect
	 * current marks; an empty or null stack means the user backed out past the first page.
	 */
	private void showMessageList() {
		if ((pageStack == null) || (pageStack.size() == 0)) {
			showPurgeConfirm();
			return;
		}
		Message[] msg = (Message[]) pageStack.lastElement();
		Image icon = null;
		int i, msgCount = msg.length;
		byte headerFlag = settings[2];
		messageList = new List(currentAccount.displayName, List.IMPLICIT);
		for (i = 0; i < msgCount; i++) {
			// Null entries are skipped and add no row.
			if (msg[i] != null) {
				icon = null;
				StringBuffer str = new StringBuffer();
				// Type 2 is a message; any other entry is shown as a folder.
				if (msg[i].getType() != 2) {
					icon = folderIcon;
					str.append(msg[i].getFolder());
				} else {
					// The title becomes the folder of message entries, so a page of messages is
					// labelled by its folder.
					messageList.setTitle(msg[i].getFolder());
					if (isMarked(msg[i])) {
						icon = markedIcon;
					} else if (msg[i].isAttached()) {
						icon = attachmentIcon;
					}
					// Header style 2 puts From and Subject on two lines of the same entry.
					if (headerFlag == 0 || headerFlag == 2) {
						Addr fromAddr = msg[i].getFrom();
						if (fromAddr == null) {
							str.append("(No From)");
						} else if (fromAddr.getDisplayName() != null) {
							str.append(fromAddr.getDisplayName());
						} else {
							str.append(fromAddr.getEmail());
						}
						if (headerFlag == 2) {
							str.append(" \n");
						}
					}
					if (headerFlag == 1 || headerFlag == 2) {
						String subj = msg[i].getSubject();
						if (subj == null || subj.trim().length() == 0) {
							str.append("(No Subject)");
						} else {
							str.append(subj);
						}
					}
				}
				messageList.append(str.toString(), icon);
			}
		}

		// The index is checked against the new size because the page may be shorter now.
		if (restoreIndex != -1 && restoreIndex < messageList.size()) {
			messageList.setSelectedIndex(restoreIndex, true);
			restoreIndex = -1;
		}
		messageList.setCommandListener(this);
		messageList.addCommand(cmdBack);
		messageList.addCommand(cmdOpen);
		messageList.addCommand(cmdDetails);
		messageList.addCommand(cmdDelete);
		messageList.addCommand(cmdUndelete);
		messageList.addCommand(purgeCmd);
		messageList.addCommand(cmdNext);
		display.setCurrent(messageList);
	}

	/**
	 * Returns an empty buffer for null. Otherwise each address gets a trailing comma and the last
	 * comma becomes a newline, so addresses a and b give "To: a,b\n".
	 */
	private StringBuffer formatAddrs(String str, Addr[] emails) {
		StringBuffer buf = new StringBuffer();
		if (emails != null) {
			buf.append(str).append(": ");
			for (int i = 0; i < emails.length; i++) {
				buf.append(emails[i].toString()).append(',');
			}
			buf.setCharAt(buf.length() - 1, '\n');
		}
		return buf;
	}

	/**
	 * Uses a Form so OK and Cancel come back through commandAction. With backTo set it becomes a
	 * confirmation: Cancel shows backTo, and OK re-dispatches a null command to backTo. With only
	 * returnTo set, OK shows returnTo; with neither, OK shows the message list.
	 */
	private void showAlert(String titleStr, String bodyStr, Displayable returnTo, Displayable backTo) {
		alertReturn = returnTo;
		alertBack = backTo;
		alertForm = new Form(titleStr);
		alertForm.append(bodyStr);
		alertForm.setCommandListener(this);
		alertForm.addCommand(cmdOk);
		if (alertBack != null) {
			alertForm.addCommand(cmdCancel);
		}
		display.setCurrent(alertForm);
	}

	/**
	 * Starting values for a first page: from -1 and to minus the page size, for example -10 with
	 * ten per page; Next replaces them with ids taken from the page.
	 */
	private void resetPaging() {
		fromIndex = -1;
		toIndex = -settings[1];
		pageStack = new Vector();
	}

	/**
	 * The same label is used for list text and for sort order, so positions in lists and vectors
	 * agree.
	 */
	private String contactLabel(Contact c) {
		String str = c.displayName;
		if (str == null || str.trim().length() == 0) {
			str = c.email;
		}
		return str;
	}

	private void showDetails(Displayable backFrom) {
		StringBuffer sb = new StringBuffer();
		// Relies on messageList rows lining up with the top page array, so the selected index
		// picks the same message.
		Message msg = ((Message[]) pageStack.lastElement())[messageList.getSelectedIndex()];
		if (msg.getFrom() != null) {
			sb.append("From: ").append(msg.getFrom()).append('\n');
		}
		sb.append(formatAddrs("To", msg.getTo()));
		sb.append(formatAddrs("Cc", msg.getCcAddrs()));
		if (msg.getSubject() != null) {
			sb.append("Subject: ").append(msg.getSubject()).append('\n');
		}
		if (msg.getHeaderField("Date") != null) {
			sb.append("Date: ").append(msg.getHeaderField("Date")).append('\n');
		}
		showAlert("Details", sb.toString(), backFrom, null);
	}

	// Delete all marked messages, but restrict deletion to messages in the same folder.
	private void purgeMarked() {
		// Purges only the first marked message's folder: ids [A in INBOX, B in Sent, C in INBOX]
		// send A and C, leaving B marked for a later purge.
		int mcount = markedMsgs.size();
		if (mcount > 0) {
			String purgeFolder = ((Message) markedMsgs.elementAt(0)).getFolder();
			int ids[], totalCount = 1;
			// Scan and count all marked messages in current folder.
			for (int i = 1; i < mcount; i++) {
				if (purgeFolder.equals(((Message) markedMsgs.elementAt(i)).getFolder())) {
					totalCount++;
				}
			}
			ids = new int[totalCount];
			int idIndex = 0;
			// The index advances only on a skip, because removeElementAt shifts the next element
			// into position i.
			for (int i = 0; i < mcount; ) {
				Message tmp = (Message) markedMsgs.elementAt(i);
				if (!purgeFolder.equals(tmp.getFolder())) {
					i++;
				} else {
					ids[idIndex++] = tmp.getId();
					markedMsgs.removeElementAt(i);
					mcount--;
				}
			}
			display.setCurrent(openMailDisplay(mainMenu, true));
			pendingAction = 2;
			// Kept so the purge result message can name the folder.
			this.purgeFolder = purgeFolder;
			// Perform message purging.
			mailCanvas.purgeMessages(ids, serverUrl, currentAccount.password, purgeFolder);
		} else {
			display.setCurrent(new Alert("Purge", "No messages were marked for deletion", null, AlertType.INFO));
		}
	}

	// Mark or unmark a message for deletion.
	private void toggleMark(Displayable backScreen, boolean unmarkFlag) {
		// Type 1 entries are refused as subfolders. Marking proceeds only when the current state
		// differs: marking an unmarked message or unmarking a marked one; any other request does
		// nothing.
		int selIndex = messageList.getSelectedIndex();
		Message msg = ((Message[]) pageStack.lastElement())[selIndex];
		Image markIcon = null;
		if (msg.getType() == 1) {
			display.setCurrent(new Alert("Delete", "Cannot " + (unmarkFlag ? "un" : "") + "delete a subfolder", null, AlertType.ERROR));
		} else if (isMarked(msg) == unmarkFlag) {  // if unmarking and msg marked, or marking and msg unmarked
			if (unmarkFlag) {
				markedMsgs.removeElement(msg);
				if (msg.isAttached()) {
					markIcon = attachmentIcon;
				}
			} else {
				markedMsgs.addElement(msg);
				markIcon = markedIcon;
			}
			// Only the icon changes: the attachment icon, or none, after unmarking, and the marked
			// icon after marking.
			messageList.set(selIndex, messageList.getString(selIndex), markIcon);
		}
	}

	/**
	 * Turns checked rows into Addr objects using the row index into currentItems, so the list must
	 * have been built from that vector. Flags [false, true, true] give two addresses; null, empty
	 * or nothing checked gives null.
	 */
	private Addr[] extractAddrs(List list) {
		if (list != null) {
			int count = list.size();
			if (count != 0) {
				boolean[] flags = new boolean[count];
				int selSize;
				if ((selSize = list.getSelectedFlags(flags)) == 0) {
					return null;
				}
				Addr addrs[] = new Addr[selSize];
				int index = 0;
				for (int i = 0; i < count; i++) {
					if (flags[i]) {
						Contact tmp = (Contact) currentItems.elementAt(i);
						addrs[index++] = new Addr(tmp.email, tmp.displayName);
					}
				}
				return addrs;
			}
		}
		return null;
	}

	/**
	 * Saves reply addresses not yet in contacts, matching email without case, so the recipient
	 * lists built from contacts can show and preselect them.
	 */
	private void addNewContacts(Addr[] addrs) {
		if (addrs != null) {
			int j, size, addrCount = addrs.length;
			for (int i = 0; i < addrCount; i++) {
				String lowerEmail = addrs[i].getEmail().toLowerCase();
				j = 0;
				size = contacts.size();
				while (j < size && !((Contact) contacts.elementAt(j)).email.toLowerCase().equals(lowerEmail)) {
					j++;
				}
				if (j == size) {
					// saveRecord reads storeName and currentItems, so both are pointed at contacts
					// first.
					storeName = contactKey;
					currentItems = contacts;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					Addr addr = addrs[i];
					String name = addr.getDisplayName();
					if (name == null) {
						// The stored record gets an empty name when none exists, while the
						// in-memory contact keeps null.
						name = "";
					}
					try {
						dos.writeUTF(name);
						dos.writeUTF(addr.getEmail());
						dos.flush();
						saveRecord(baos, new Contact(-1, addr.getDisplayName(), addr.getEmail()), null);
					} catch (IOException ioex) {
					}
				}
			}
		}
	}

	/**
	 * Binary search over labels that treats 1 as "sorts after the probe" and -1 as "before".
	 * Labels [Ann, Cal] plus Bob: probe Ann gives 1 so l becomes 1, probe Cal gives -1 so u
	 * becomes 0, the loop ends, and Bob goes in at 1. An equal label stops the search and inserts
	 * before the match; an empty vector inserts at 0.
	 */
	private void insertSorted(Contact contact, Vector records, List list) {
		int m = 0;
		int l = 0;
		int u = records.size() - 1;
		int d = 0;
		String label = contactLabel(contact);
		while (l <= u) {
			m = (u + l) / 2;
			d = Contact.compareTo(label, contactLabel((Contact) records.elementAt(m)));
			if (d == 1) {
				l = m + 1;
			} else if (d == -1) {
				u = m - 1;
			} else {
				break;
			}
		}
		if (d == 1) {
			m++;
		}
		records.insertElementAt(contact, m);
		if (list != null) {
			// Inserting at the same index keeps the on-screen list aligned with the vector.
			list.insert(m, contactLabel(contact), null);
		}
	}

	// Save new account or contact to persistent state (RecordStore) and insert in sorted order into corresponding container (with optional listDisplay also).
	private void saveRecord(ByteArrayOutputStream baos, Contact newContact, List listDisplay) throws IOException {
		// Callers must set storeName and currentItems first. The new record id is stored in the
		// contact for later deletes, and store errors come out as IOException so callers handle
		// one exception type.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] record = baos.toByteArray();
			newContact.id = store.addRecord(record, 0, record.length);
			insertSorted(newContact, currentItems, listDisplay);
		} catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}
		}
	}

	// If the last entry is null, drops everything from the first null entry on;
	// returns null when the first entry is already null.
	private Message[] trimMessages(Message[] msgArray) {
		// Four slots [m1, m2, null, null] become [m1, m2]; an array that starts with null gives
		// null, which the fetch handler reports as no more messages. An array whose last slot is
		// filled comes back unchanged.
		if (msgArray != null && msgArray[msgArray.length - 1] == null) {
			int i = 0, len = msgArray.length;
			while (i < len && msgArray[i] != null) {
				i++;
			}
			if (i == 0) {
				return null;
			}
			Message[] newArray = new Message[i];
			i--;
			while (i >= 0) {
				newArray[i] = msgArray[i];
				i--;
			}
			return newArray;
		} else {
			return msgArray;
		}
	}

	private static Image markedIcon;

	private Form purgeForm;

	private String purgeFolder;

	/**
	 * Static and rebuilt when the page size changes; besides the Next button it serves as the
	 * internal "proceed" signal after a list selection.
	 */
	static Command cmdNext;

	private static Image attachmentIcon, folderIcon;

	/**
	 * Kept so the send result can quote its subject and sender.
	 */
	private Message outgoingMessage;

	/**
	 * Central dispatcher that compares screen identities in turn; order matters only in that a
	 * null screen is tested first. Handlers often call back into it with a made-up command or a
	 * null screen to reuse a path, such as continuing after an account pick.
	 */
	public void commandAction(Command command, Displayable screen) {
		if (screen == null) {
			if (command == cmdNext) {
				int accountIndex = 0;
				// A lone account may have skipped the list entirely, so its selection is not read.
				if (currentItems.size() == 1) {
					accountIndex = 0;
				} else {
					accountIndex = itemList.getSelectedIndex();
				}
				if (accountIndex > -1) {
					Object o = currentItems.elementAt(accountIndex);
					if (o instanceof Account) {
						currentAccount = (Account) o;
					}
				}
				int sel;
				// Reply and forward reuse case 2; otherwise the main menu selection picks case 0
				// (Receive) or 1 (Compose), and other entries do nothing here.
				if (action != null) {
					sel = 2;
				} else {
					sel = mainMenu.getSelectedIndex();
				}
				switch (sel) {
					case 0: // Receive
						resetPaging();
						startFetch(null);
						break;

					case 1: // Compose
						// Case 1 has no break: after clearing prefilled values it shares case 2's
						// form building.
						subject = null;
						ccAddr = null;
						toAddr = null;
					case 2: // Reply or forward
						toList = null;
						ccList = null;
						bccList = null;
						String formTitle;
						if (action == null) {
							formTitle = "Compose";
							composeBack = mainMenu;
						} else {
							formTitle = action.getLabel();
						}
						// Item positions matter: subject at 0, the optional append choice at 1,
						// body last; send reads the body with size - 1.
						composeForm = new Form(formTitle);
						composeForm.append(new TextField("Subject:", subject, 1024, 0));
						if (action != null && action != forwardCmd) {
							ChoiceGroup cg = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
							cg.append("Append original message", null);
							cg.setSelectedIndex(0, true);
							composeForm.append(cg);
						}
						composeForm.append(new TextField("Body:", null, 1024, 0));
						composeForm.addCommand(cmdBack);
						composeForm.addCommand(addAddrCmd);
						composeForm.addCommand(ccCmd);
						composeForm.addCommand(bccCmd);
						composeForm.addCommand(cmdSend);
						composeForm.setCommandListener(this);
						display.setCurrent(composeForm);
						break;

					default:
						break;
				}
			} else if (pendingAction == 1) {
				Message[] msgArray;
				// A page is pushed only when it holds at least one message; otherwise the alert's
				// OK returns to the current list.
				if ((msgArray = trimMessages(mailCanvas.getMessages())) != null) {
					pageStack.addElement(msgArray);
					showMessageList();
				} else {
					String errMsg = mailCanvas.getErrorMessage();
					showAlert("Messages", errMsg == null ? "No more messages were found" : errMsg, null, null);
				}
			} else if (pendingAction == 2) {
				String result = mailCanvas.getPurgeResult();
				// A non-null purge result counts as full success.
				if (result != null) {
					result = "All marked messages were successfully purged";
				} else {
					result = "There was a problem purging some of the marked messages";
				}
				result += " from the " + purgeFolder + " folder.";
				// With the stack null, OK on the result alert shows the purge confirmation again
				// for any marks left in other folders, or else the main menu.
				pageStack = null;
				showAlert("Purge Results", result, null, null);
			} else if (pendingAction == 4) {
				String statusCode = mailCanvas.getSendStatus();
				String text;
				// Status "confirmed" and "sent" are recognised; null means no status came back.
				if (statusCode == null) {
					text = "This email message may not have been delivered due to an unexpected error.";
				} else if (statusCode.equals("confirmed")) {
					text = "Verification of your email address is a prerequisite" + " to sending email with EmailViewer.  Please see the confirmation message sent to " + outgoingMessage.getFrom().getEmail() + " for details.  This can be done from your device if you like; select Receive from EmailViewer's main menu.";
				} else if (statusCode.equals("sent")) {
					String subj = outgoingMessage.getSubject();
					if (subj == null) {
						subj = "";
					}
					text = "The message " + '\"' + subj + "\" was sent successfully.";
				} else {
					text = "Unknown status of sent message.";
				}
				// After a plain compose OK goes to the main menu; after a reply it goes to the
				// message list.
				showAlert("Send", text, action != null ? null : mainMenu, null);
			} else if (pendingAction == 3) {
				// A message finished loading, so message actions go onto the canvas;
				// openMailDisplay removes them again next time.
				mailCanvas.addCommand(replyCmd);
				mailCanvas.addCommand(replyAllCmd);
				mailCanvas.addCommand(forwardCmd);
				mailCanvas.addCommand(cmdDetails);
				mailCanvas.addCommand(messagesCmd);
			}

		} else if (screen == alertForm) {
			if (command == cmdCancel) {
				display.setCurrent(alertBack);
			} else if (alertBack != null) {
				commandAction(null, alertBack);
			} else if (alertReturn != null) {
				display.setCurrent(alertReturn);
			} else {
				showMessageList();
			}
		} else if (screen == messageList) {
			if (command == cmdBack) {
				// Leaving the first page empties the stack, and showMessageList then moves on to
				// purge confirmation.
				pageStack.removeElement(pageStack.lastElement());
				showMessageList();
			} else if (command == cmdOpen || command == List.SELECT_COMMAND) {
				int selIndex = messageList.getSelectedIndex();
				Message message = ((Message[]) pageStack.lastElement())[selIndex];
				// Entries other than type 2 are folders: their first page is fetched and pushed on
				// the same stack, so Back returns to the parent listing.
				if (message.getType() != 2) {
					fromIndex = -1;
					toIndex = -settings[1];
					startFetch(message.getFolder());
				} else {
					restoreIndex = selIndex;
					message.unread = false;
					// A null return screen makes Back go to the message list once page history is
					// used up.
					display.setCurrent(openMailDisplay(null, true));
					pendingAction = 3;
					mailCanvas.setOptionCommand(fullImageCmd);
					// Connect to server and display message content.
					mailCanvas.displayMessage(message.getId(), message.getFolder(), serverUrl, currentAccount.password);
				}
			} else if (command == cmdDetails) {
				showDetails(messageList);
			} else if (command == cmdDelete) {
				toggleMark(null, false);
			} else if (command == cmdUndelete) {
				toggleMark(null, true);
			} else if (command == purgeCmd) {
				purgeMarked();
			} else if (command == cmdNext) {
				// With 10 per page and last id 57, the next range is from 56 to 47; both ends stop
				// at 0. The folder is taken from the first message entry, or the first entry when
				// none is a message.
				int newFromIndex, newToIndex;
				String currentFolder;
				if (pageStack.size() == 0) {
					resetPaging();
					currentFolder = null;
				} else {
					Message[] msgs = (Message[]) pageStack.lastElement();
					if (msgs.length != 0) {
						// Continue right after the last message ID of the current page
						int lastId = msgs[msgs.length - 1].getId();
						newFromIndex = lastId - 1;
						newToIndex = lastId - settings[1];
						if (newFromIndex < 0) {
							newFromIndex = 0;
						}
						if (newToIndex < 0) {
							newToIndex = 0;
						}
						currentFolder = msgs[0].getFolder();
						for (int i = 0; i < msgs.length; i++) {
							if (msgs[i].getType() == 2) {
								currentFolder = msgs[i].getFolder();
								break;
							}
						}
						fromIndex = newFromIndex;
						toIndex = newToIndex;
					} else {
						resetPaging();
						currentFolder = null;
					}
				}
				startFetch(currentFolder);
			}
		} else if (screen == splashForm) {
			// Clearing it makes later resumes show the main menu instead of the splash.
			splashForm = null;
			display.setCurrent(mainMenu);
		} else if (screen == mainMenu) {
			if (command == cmdExit) {
				destroyApp(false);
				notifyDestroyed();
			} else {
				int selIndex = mainMenu.getSelectedIndex();
				// When registered, "Register" is absent, so an index of 5 or more is shifted up
				// one to keep the case numbers fixed; "User's Guide" at 5 becomes case 6.
				if (selIndex >= 5 && BrowserCanvas.registered) {
					selIndex++;
				}
				switch (selIndex) {
					case 0:
						action = null;
						markedMsgs = new Vector();
						// A null parent makes a picked account continue through cmdNext with main
						// menu index 0.
						showList(true, null, false, cmdSelect, null, "Receive From", mainMenu, true);
						break;

					case 1:
						action = null;
						showList(true, null, false, cmdSelect, null, "Send From", mainMenu, true);
						break;

					case 2:
						showList(true, null, true, cmdSelect, mainMenu, "Accounts", mainMenu, true);
						break;

					case 3:
						showList(false, null, true, cmdSelect, mainMenu, "Contacts", mainMenu, true);
						break;

					case 4:
						// Item positions matter: 0 is the option checkboxes, 1 the header group, 2
						// the page size field; the save code reads them by those indices.
						settingsForm = new Form("Settings");
						settingsForm.addCommand(cmdCancel);
						settingsForm.addCommand(cmdOk);
						settingsForm.addCommand(advancedCmd);
						ChoiceGroup cg = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
						cg.append("Enable images", null);
						cg.setSelectedIndex(0, settings[0] == 1);
						cg.append("Use small fonts", null);
						cg.setSelectedIndex(1, settings[3] == 1);
						cg.append("Use spam filter", null);
						cg.setSelectedIndex(2, settings[4] == 1);
						settingsForm.append(cg);
						cg = new ChoiceGroup("Header display:", ChoiceGroup.MULTIPLE);
						cg.append("From", null);
						cg.append("Subject", null);
						byte headerFlag = settings[2];
						if (headerFlag == 0 || headerFlag == 2) {
							cg.setSelectedIndex(0, true);
						}
						if (headerFlag == 1 || headerFlag == 2) {
							cg.setSelectedIndex(1, true);
						}
						settingsForm.append(cg);
						settingsForm.append(new TextField("Messages per display: ", "" + settings[1], 2, TextField.NUMERIC));
						settingsForm.setCommandListener(this);
						display.setCurrent(settingsForm);
						break;

					case 5:
						display.setCurrent(openMailDisplay(mainMenu, false));
						mailCanvas.connectAndDisplayUrl("acmemobile.example/reg.html", false);
						break;

					case 6:
						display.setCurrent(openMailDisplay(mainMenu, false));
						// Sends the device's key names for game keys A to D as request parameters.
						mailCanvas.requestUrl("acmemobile.example/ev-2.0/guide/", null, null, new Parameter[] { new Parameter("A", mailCanvas.getKeyName(mailCanvas.getKeyCode(Canvas.GAME_A))), new Parameter("B", mailCanvas.getKeyName(mailCanvas.getKeyCode(Canvas.GAME_B))), new Parameter("C", mailCanvas.getKeyName(mailCanvas.getKeyCode(Canvas.GAME_C))), new Parameter("D", mailCanvas.getKeyName(mailCanvas.getKeyCode(Canvas.GAME_D))) }, "UTF-8", false);
						break;

					case 7:
						display.setCurrent(openMailDisplay(mainMenu, false));
						mailCanvas.connectAndDisplayUrl("acmemobile.example/ev-2.0/", false);
						break;

					default:
						break;
				}
			}
		} else if (screen == settingsForm) {
			if (command == cmdCancel) {
				display.setCurrent(mainMenu);
			} else if (command == advancedCmd) {
				advancedForm = new Form("Advanced");
				advancedForm.addCommand(cmdOk);
				advancedForm.addCommand(cmdCancel);
				ChoiceGroup cg = new ChoiceGroup("Connection port: ", ChoiceGroup.EXCLUSIVE, new String[] { "80", "8080" }, null);
				cg.setSelectedIndex(settings[5], true);
				advancedForm.append(cg);
				advancedForm.setCommandListener(this);
				display.setCurrent(advancedForm);
			} else {
				ChoiceGroup cg = (ChoiceGroup) settingsForm.get(0);
				settings[0] = cg.isSelected(0) ? (byte) 1 : (byte) 0;
				settings[3] = cg.isSelected(1) ? (byte) 1 : (byte) 0;
				settings[4] = cg.isSelected(2) ? (byte) 1 : (byte) 0;
				cg = (ChoiceGroup) settingsForm.get(1);
				boolean fromSelected = cg.isSelected(0);
				byte flag;
				// Both boxes give 2, From alone 0, and anything else, including neither, 1.
				if (fromSelected && cg.isSelected(1)) {
					flag = 2;
				} else if (fromSelected) {
					flag = 0;
				} else {
					flag = 1;
				}
				settings[2] = flag;
				try {
					// A non-positive or unreadable entry falls back to 10.
					int num = Integer.parseInt(((TextField) settingsForm.get(2)).getString());
					if (num > 0) {
						settings[1] = (byte) num;
					} else {
						settings[1] = 10;
					}
				} catch (Exception ex) {
					settings[1] = 10;
				}
				saveSettings();
				display.setCurrent(mainMenu);
			}
		} else if (screen == advancedForm) {
			if (command != cmdCancel) {
				ChoiceGroup cg = (ChoiceGroup) advancedForm.get(0);
				// Choice 0 stores port flag 0 and choice 1 stores 1; the proxy URL is rebuilt at
				// once.
				settings[5] = cg.isSelected(0) ? (byte) 0 : (byte) 1;
				saveSettings();
				updateServerUrl();
			}
			display.setCurrent(settingsForm);
		} else if (screen == itemList) {
			if (command == cmdBack) {
				display.setCurrent(backScreen);
			} else {
				// A press on an entry means Edit in management lists and proceed elsewhere.
				if (command == List.SELECT_COMMAND) {
					if (editable) {
						command = cmdEdit;
					} else {
						command = cmdNext;
					}
				}
				if (command == cmdNext || command == cmdOk || command == cmdSelect) {
					// Recipient and management lists have a parent to return to; account pickers
					// for Receive and Send do not.
					if (parentScreen != null) {
						display.setCurrent(parentScreen);
					} else {
						commandAction(cmdNext, null);
					}
				} else {
					Contact contact;
					if (command == cmdNew) {
						// A blank Account serves as the form template for both modes; its account
						// fields are read only in account mode.
						contact = new Account(0, null, null, null, null, null, (byte) 0, null, (byte) 0);
					} else {
						contact = (Contact) currentItems.elementAt(itemList.getSelectedIndex());
					}
					if (command == cmdDelete) {
						// Deletion asks first; OK re-enters this branch with a null command, which
						// builds a form titled "Delete" and hands it straight to the edit form
						// branch.
						showAlert("Delete", "Delete " + (accountMode ? "account" : "contact") + " \"" + contactLabel(contact) + "\"?", null, itemList);
					} else {
						String formTitle;
						if (command == null) {
							formTitle = "Delete";
						} else {
							formTitle = command.getLabel();
						}
						// Item positions matter: 0 name, 1 email, and for accounts 2 protocol, 3
						// server, 4 user, 5 password, 6 signature, 7 format; validation and saving
						// read these indices.
						editForm = new Form(formTitle);
						editForm.append(new TextField("Display name: ", contact.displayName, 128, 0));
						editForm.append(new TextField("Email address: ", contact.email, 128, TextField.EMAILADDR));
						if (accountMode) {
							Account account = (Account) contact;
							ChoiceGroup cg = new ChoiceGroup("Protocol: ", ChoiceGroup.EXCLUSIVE, new String[] { "POP3", "IMAP", "Hotmail" }, null);
							cg.setSelectedIndex(account.serverType, true);
							editForm.append(cg);
							editForm.append(new TextField("POP/IMAP server: ", account.serverName, 128, 0));
							editForm.append(new TextField("User name: ", account.userName, 128, 0));
							editForm.append(new TextField("Password: ", account.password, 128, TextField.PASSWORD));
							editForm.append(new TextField("Signature: ", account.signature, 512, 0));
							cg = new ChoiceGroup("Send email as: ", ChoiceGroup.EXCLUSIVE, new String[] { "HTML", "Plain text" }, null);
							cg.setSelectedIndex(account.html, true);
							editForm.append(cg);
						}
						if (command == null) {
							commandAction(cmdDelete, editForm);
						} else {
							editForm.addCommand(cmdOk);
							editForm.addCommand(cmdCancel);
							editForm.setCommandListener(this);
							display.setCurrent(editForm);
						}
					}
				}
			}
		} else if (screen == editForm) {
			if (command == cmdCancel) {
				if (currentItems.size() == 0) {
					display.setCurrent(backScreen);
				} else {
					display.setCurrent(itemList);
				}
			} else {
				String message = null;
				String formTitle = screen.getTitle();
				// Only New and Edit are validated. The email must contain '@'. A server without
				// '.' is rejected only for the first two protocols, and the user name is checked
				// only when the server field passes.
				if (formTitle == "New" || formTitle == "Edit") {
					if (isFieldInvalid((TextField) editForm.get(1), '@')) {
						message = "email address";
					}
					if (message == null && accountMode) {
						if (isFieldInvalid((TextField) editForm.get(3), '.')) {
							ChoiceGroup cg = (ChoiceGroup) editForm.get(2);
							if (cg.getSelectedIndex() < 2) {
								message = "POP/IMAP server";
							}
						} else if (isFieldInvalid((TextField) editForm.get(4), 0)) {
							message = "user name";
						}
					}
					if (message != null) {
						message = "A valid " + message + " must be entered";
						display.setCurrent(new Alert("Error", message, null, AlertType.ERROR));
					}
				}
				if (message == null) {
					// Edit is delete followed by add: the old record goes and the new one is
					// inserted in sorted order, possibly at another row. The in-memory removal is
					// in finally, so it happens even if the store delete fails.
					if (formTitle == "Delete" || formTitle == "Edit") {
						RecordStore store = null;
						try {
							store = RecordStore.openRecordStore(storeName, false);
							store.deleteRecord(((Contact) currentItems.elementAt(itemList.getSelectedIndex())).id);
						} catch (RecordStoreException rse) {
						} finally {
							try {
								if (store != null) {
									store.closeRecordStore();
								}
							} catch (RecordStoreException rse) {
							}
							currentItems.removeElementAt(itemList.getSelectedIndex());
							itemList.delete(itemList.getSelectedIndex());
						}
					}
					if (formTitle == "Edit" || formTitle == "New") {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						Contact contact;
						if (accountMode) {
							contact = new Account(0, null, null, null, null, null, (byte) 0, null, (byte) 0);
						} else {
							contact = new Contact(0, null, null);
						}
						try {
							// Write order must match the read order in loadRecords.
							dos.writeUTF(contact.displayName = ((TextField) editForm.get(0)).getString());
							dos.writeUTF(contact.email = ((TextField) editForm.get(1)).getString());
							if (accountMode) {
								Account account = (Account) contact;
								dos.writeUTF(account.serverName = ((TextField) editForm.get(3)).getString());
								dos.writeUTF(account.userName = ((TextField) editForm.get(4)).getString());
								dos.writeUTF(account.password = ((TextField) editForm.get(5)).getString());
								dos.writeByte(account.serverType = (byte) ((ChoiceGroup) editForm.get(2)).getSelectedIndex());
								dos.writeUTF(account.signature = ((TextField) editForm.get(6)).getString());
								dos.writeByte(account.html = (byte) ((ChoiceGroup) editForm.get(7)).getSelectedIndex());
							}
							dos.flush();
							saveRecord(baos, contact, itemList);
						} catch (IOException ioex) {
							message = "The " + storeName + " could not be saved";
						}
					}
					// If the list is now empty, the app falls back to the main menu.
					Displayable next = itemList.size() == 0 ? mainMenu : listScreen;
					if (message != null) {
						display.setCurrent(new Alert("Error", message, null, AlertType.ERROR), next);
					} else {
						display.setCurrent(next);
					}
				}
			}
		} else if (screen == mailCanvas) {
			if (command == cmdBack) {
				// The current transfer stops before going back. The newest history entry is popped
				// and requested again, by POST with its stored parameters when its letter is 'P'
				// or 'p', and otherwise by URL.
				mailCanvas.stop();
				if (history != null && !history.isEmpty()) {
					Parameter[] params = (Parameter[]) historyParams.lastElement();
					String urlStr = (String) history.lastElement();
					String url = urlStr.substring(1);
					int histSize = historyParams.size() - 1;
					historyParams.removeElementAt(histSize);
					history.removeElementAt(histSize);
					// Stops the reload from being recorded as a new history entry.
					ignoreHistory = true;
					if (urlStr.charAt(0) == 'P' || urlStr.charAt(0) == 'p') {
						mailCanvas.requestUrl(url, "POST", null, params, null, false);
					} else {
						mailCanvas.connectAndDisplayUrl(url, false);
					}
				} else if (mailReturn != null) {
					display.setCurrent(mailReturn);
				} else {
					showMessageList();
				}
			} else if (command == cmdStop) {
				mailCanvas.stop();
				mailCanvas.removeCommand(command);
			} else if (command == messagesCmd) {
				showMessageList();
			} else if (command == cmdDetails) {
				showDetails(mailCanvas);
			} else if (command == replyCmd || command == replyAllCmd || command == forwardCmd) {
				action = command;
				// The original is found through the message list selection on the top page.
				Message msg = ((Message[]) pageStack.lastElement())[messageList.getSelectedIndex()];
				// Add prefix to subject line being replied to or forwarded.
				String subj = msg.getSubject();
				String prefix = action == forwardCmd ? "Fw" : "Re";
				// A prefix is added only when none is there: "hi" becomes "Re: hi", while "re: hi"
				// stays as it is.
				if (subj != null && !subj.trim().toLowerCase().startsWith(prefix.toLowerCase() + ":")) {
					subj = prefix + ": " + subj;
				}
				subject = subj;
				composeBack = display.getCurrent();
				if (action == forwardCmd) {
					ccAddr = null;
					toAddr = null;
				} else {
					Addr fromAddr = msg.getFrom();
					if (fromAddr != null) {
						toAddr = new Addr[1];
						toAddr[0] = fromAddr;
					} else {
						toAddr = null;
					}
					if (command == replyAllCmd) {
						Addr[] to = msg.getTo();
						if (to != null) {
							// Reply All puts the sender first, then the To list: sender F and To
							// [A, B] give [F, A, B]; the Cc list is copied as is.
							int first = fromAddr == null ? 0 : 1;
							toAddr = new Addr[first + to.length];
							if (fromAddr != null) {
								toAddr[0] = fromAddr;
							}
							for (int i = 0; i < to.length; i++) {
								toAddr[i + first] = to[i];
							}
						}
						ccAddr = msg.getCcAddrs();
					} else {
						ccAddr = null;
					}
					addNewContacts(toAddr);
					addNewContacts(ccAddr);
				}
				// With action set, this opens the compose form through case 2 with the prefilled
				// subject.
				commandAction(cmdNext, null);
			} else if (command == fullImageCmd) {
				mailCanvas.showFullImage();
			} else if (browsing) {
				commandAction(command, screen);
			}

		} else if (screen == composeForm) {
			if (command == cmdBack) {
				display.setCurrent(composeBack);
			} else if (command == cmdSend) {
				// The To list counts as empty when it was never opened or nothing is checked. That
				// is an error unless no To list exists and prefilled addresses are present, so
				// prefills are used only while the To list stays unopened.
				boolean invalidTo = toList == null || (toList.size() == 0) || (toList.getSelectedFlags(new boolean[toList.size()]) == 0);
				boolean invalidAddr = (toAddr == null) || (toAddr.length == 0);
				if ((invalidTo && (invalidAddr || ((toList != null) && !invalidAddr)))) {
					display.setCurrent(new Alert("Error", "At least one primary recipient is required", null, AlertType.ERROR));
				} else {
					outgoingMessage = new Message();
					outgoingMessage.setSubject(((TextField) composeForm.get(0)).getString());
					Addr[] ccAddrs = extractAddrs(ccList);
					// Prefilled Cc addresses are used only if the Cc list was never opened.
					Addr[] toAddrs = invalidTo ? toAddr : extractAddrs(toList);
					if (invalidTo) {
						if (ccList == null) {
							ccAddrs = ccAddr;
						}
					}
					outgoingMessage.setTo(toAddrs);
					outgoingMessage.setCc(ccAddrs);
					outgoingMessage.setBcc(extractAddrs(bccList));
					outgoingMessage.setFrom(new Addr(currentAccount.email, currentAccount.displayName));
					int size = composeForm.size();
					String body = ((TextField) composeForm.get(size - 1)).getString();
					if (body == null) {
						body = "";
					}
					if (currentAccount.signature != null && currentAccount.signature.length() > 0) {
						// Format 0 is the HTML choice, so the signature follows "<br/>" and the
						// content type is text/html; otherwise it follows a newline and is
						// text/plain.
						body = currentAccount.html == 0 ? body + "<br/>" : body + '\n';
						body += currentAccount.signature;
					}
					outgoingMessage.setBody(body);
					display.setCurrent(openMailDisplay(composeForm, true));
					String contentType = "text/";
					contentType += currentAccount.html == 0 ? "html" : "plain";
					pendingAction = 4;
					// Any title other than "Compose" means reply or forward. Forwards always
					// include the original; replies do so only when the append box at position 1
					// is checked.
					boolean replyFlag = !composeForm.getTitle().equals("Compose");
					if (replyFlag) {
						replyFlag = action == forwardCmd || ((ChoiceGroup) composeForm.get(1)).isSelected(0);
					}
					if (replyFlag) {
						Message msg = ((Message[]) pageStack.lastElement())[restoreIndex];
						mailCanvas.sendMessage(outgoingMessage, contentType, msg.number, msg.getFolder(), action == forwardCmd, serverUrl, currentAccount.password);
					} else {
						mailCanvas.sendMessage(outgoingMessage, contentType, -1, null, false, null, null);
					}
				}
			} else if (command == addAddrCmd || command == bccCmd || command == ccCmd) {
				// Recipient picking reuses showList on contacts; the command chooses which list,
				// and OK returns to the compose form.
				showList(false, command, false, cmdOk, composeForm, command.getLabel(), composeForm, false);
			}
		} else if (screen == purgeForm) {
			if (command == cmdBack) {
				// Backing out of the purge prompt drops every mark, not just those for that
				// folder.
				markedMsgs.removeAllElements();
				display.setCurrent(mainMenu);
			} else {
				purgeMarked();
			}
		} else {
			display.setCurrent(mainMenu);
		}

	}

	/**
	 * Parallel to historyParams; each entry is a method letter followed by a URL, and
	 * openMailDisplay clears both.
	 */
	private Vector history;

	private Vector historyParams;

}
