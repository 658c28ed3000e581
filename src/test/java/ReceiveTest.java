/*
 * Tests receiving mail from end to end. Each test fills alice's GreenMail mailbox, adds an account
 * through the forms, and then drives the Receive screens. The assertions check the list text and
 * icons, the canvas's pixels and the messages left on the server. fillMailbox, inbox and subjects
 * build the data and the expected texts that are compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.Flags;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

// Receiving: the message list and its pages, folders, opening a message, marking and purging.
public class ReceiveTest extends EVTest {

	/**
	 * Builds a message from a fixed sender to alice with carol in Cc; with an attachment the text
	 * becomes the first part of a multipart, otherwise it is the whole body.
	 */
	static MimeMessage message(String subject, String text, MimeBodyPart attachment) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom("Sender <sender@example.com>");
		m.setRecipients(RecipientType.TO, "Alice <alice@example.com>");
		m.setRecipients(RecipientType.CC, "carol@example.com");
		m.setSubject(subject);
		m.setSentDate(new Date());
		if (attachment == null) {
			m.setText(text);
		} else {
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text);
			m.setContent(new MimeMultipart(body, attachment));
		}
		return m;
	}

	// Message 1 to 12: 5 has an attachment, 12 an image, 11 is spam; Work holds one more.
	static void fillMailbox() throws Exception {
		for (int i = 1; i <= 12; i++) {
			MimeBodyPart part = null;
			if (i == 5 || i == 12) {
				part = new MimeBodyPart();
				// Message 5 gets an octet-stream part, and message 12 gets the logo as image/png,
				// the image that the canvas later shows.
				part.setContent(i == 5 ? "report" : Files.readAllBytes(Paths.get("stubs/pages/ev-2.0/logo.png")), i == 5 ? "application/octet-stream" : "image/png");
			}
			MimeMessage m = message("Message " + i, "Text of message " + i, part);
			if (i == 11) {
				// Only message 11 carries the spam flag, so it is the one message the spam filter
				// test expects to be dropped.
				m.setHeader("X-Spam-Flag", "YES");
			}
			alice.deliver(m);
		}
		// Work is created straight in the IMAP store, beside the INBOX, so the INBOX keeps its
		// twelve messages.
		mail.getManagers().getImapHostManager().createMailbox(alice, "Work").appendMessage(message("Work item", "Work text", null), new Flags(), new Date());
	}

	// The subjects in alice's INBOX on the server, newest first.
	static String inbox() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (StoredMessage m : mail.getManagers().getImapHostManager().getInbox(alice).getMessages()) {
			// Inserting each subject at the front reverses the stored order, giving newest first,
			// as the list shows them.
			sb.insert(0, m.getMimeMessage().getSubject() + "\n");
		}
		return sb.toString();
	}

	static List receive(String title) {
		menu("Receive");
		return await(List.class, title);
	}

	static String subjects(int from, int to) {
		StringBuilder sb = new StringBuilder();
		// Counts down, so subjects(12, 3) yields Message 12 through Message 3: ten lines, one full
		// page.
		for (int i = from; i >= to; i--) {
			sb.append("Message ").append(i).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void listPagesNewestFirstWithIcons() throws Exception {
		fillMailbox();
		addAccount("Alice", 0, "secret", "", 1);
		List page = receive("INBOX");
		assertEquals(subjects(12, 3), text(page));
		// Index 7 is Message 5, the one with an attachment, so it has an icon; index 6, Message 6,
		// has none.
		assertNotNull(page.getImage(7));
		assertNull(page.getImage(6));
		press(page, "Next 10");
		// The second page holds the two remaining messages, and Back returns to the first page.
		press(awaitText(subjects(2, 1)), "Back");
		awaitText(subjects(12, 3));
	}

	@Test
	public void spamFilterLeavesSpamOut() throws Exception {
		fillMailbox();
		addAccount("Alice", 0, "secret", "", 1);
		menu("Settings");
		Form settings = await(Form.class, "Settings");
		ui(() -> ((ChoiceGroup) settings.get(0)).setSelectedIndex(2, true));
		press(settings, "OK");
		// With the filter on, message 11 is missing, so the page holds ten messages: 12, then 10
		// down to 3.
		assertEquals(subjects(12, 12) + subjects(10, 3), text(receive("INBOX")));
	}

	@Test
	public void imapAndHotmailListFoldersThenInbox() throws Exception {
		fillMailbox();
		addAccount("IMAP", 1, "secret", "", 1);
		addAccount("Hotmail", 2, "secret", "", 1);
		for (String account : new String[] { "IMAP", "Hotmail" }) {
			select(receive("Receive From"), account);
			List top = await(List.class, "INBOX");
			// The Work folder entry precedes the messages, so it heads the list above Message 12.
			assertTrue(text(top), text(top).startsWith("Work\nMessage 12\n"));
			select(top, "Work");
			press(awaitText("Work item"), "Back");
			press(await(List.class, "INBOX"), "Back");
		}
	}

	@Test
	public void openShowsTextImageAndDetails() throws Exception {
		fillMailbox();
		addAccount("Alice", 1, "secret", "", 1);
		select(receive("INBOX"), "Message 12");
		MailCanvas canvas = (MailCanvas) awaitText("Text of message 12");
		// The image is the last page item and may arrive after the text has shown, so the test
		// waits for it.
		until("image", () -> canvas.page.lastElement() instanceof Image);
		// The page's corner stays white, while Full Image draws the logo from the top left; a
		// second press returns to the page, as showFullImage toggles.
		assertEquals(0xffffff, corner(canvas));
		press(canvas, "Full Image");
		assertEquals(0xf0c828, corner(canvas));
		press(canvas, "Full Image");
		assertEquals(0xffffff, corner(canvas));
		press(canvas, "Details");
		Displayable details = await(Form.class, "Details");
		// The Date value varies, so the expected text stops at its label.
		assertShows("From: Sender <sender@example.com>\nTo: Alice <alice@example.com>\nCc: carol@example.com\nSubject: Message 12\nDate: ", details);
		press(details, "OK");
		press(await(MailCanvas.class, null), "Messages");
		await(List.class, "INBOX");
	}

	@Test
	public void markedMessagesArePurgedFromTheServer() throws Exception {
		fillMailbox();
		addAccount("Alice", 0, "secret", "", 1);
		List page = receive("INBOX");
		// Indexes 9 and 8 are Messages 3 and 4; after both are marked, Undelete acts on index 8,
		// still selected, so only Message 3 stays marked.
		for (int index : new int[] { 9, 8 }) {
			ui(() -> page.setSelectedIndex(index, true));
			press(page, "Delete");
		}
		press(page, "Undelete");
		press(page, "Back");
		press(await(Form.class, "Purge Confirmation"), "Purge");
		assertShows("All marked messages were successfully purged from the INBOX folder.", await(Form.class, "Purge Results"));
		// Message 3 is the only message gone from the server, and the rest keep their order.
		assertEquals(subjects(12, 4) + subjects(2, 1), inbox());
	}

	@Test
	public void wrongPasswordShowsTheServersRefusal() {
		addAccount("Alice", 0, "wrong", "", 1);
		menu("Receive");
		// Only part of the word is matched, so the server's refusal passes whichever case its
		// first letter has.
		assertShows("uthentication", await(Form.class, "Messages"));
	}

}
