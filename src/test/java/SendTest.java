/*
 * Tests sending mail from the phone. Each test adds an account and drives the Compose, Reply All
 * or Forward screens through the inherited helpers (menu, await, fill, press, pick). It then looks
 * up what the shared `mail` server received for each address and checks the body, MIME type and
 * address headers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

// Compose, Reply All and Forward, sent through the proxy's SMTP side.
public class SendTest extends EVTest {

	// What the mail server holds for that address, by subject.
	static MimeMessage received(String email, String subject) {
		// Returns the first message in that user's mailbox whose subject matches. If there is
		// none, it throws an AssertionError naming the address and subject, so the test fails with
		// a readable message instead of a bare NoSuchElementException.
		return mail.findReceivedMessages(u -> u.getEmail().equals(email), m -> {
			try {
				return m.getSubject().equals(subject);
			} catch (Exception ex) {
				// getSubject declares the checked MessagingException, which a Predicate lambda
				// cannot throw, so it is rethrown unchecked.
				throw new RuntimeException(ex);
			}
		}).findFirst().orElseThrow(() -> new AssertionError(email + " holds no " + subject));
	}

	/**
	 * Opens the picker list named by the button, marks each given index inside ui(...), then
	 * confirms with OK. setSelectedIndex(i, true) only adds to whatever the list already has
	 * selected.
	 */
	static void pick(Form compose, String picker, int... indexes) {
		press(compose, picker);
		List list = await(List.class, picker);
		ui(() -> {
			for (int i : indexes) {
				list.setSelectedIndex(i, true);
			}
		});
		press(list, "OK");
	}

	@Test
	public void composeReachesEachRecipientWithTheSignatureAndNoBccHeader() throws Exception {
		addAccount("Alice", 0, "secret", "Alice's phone", 0);
		addContact("Carol", "carol@example.com");
		addContact("Dave", "dave@example.com");
		menu("Compose");
		Form compose = await(Form.class, "Compose");
		fill(compose, "Hello", "Hi all");
		press(compose, "To");
		List to = await(List.class, "To");
		press(to, "New");
		Form contact = await(Form.class, "New");
		fill(contact, "Bob", "bob@example.com");
		press(contact, "OK");
		// The list is expected in alphabetical order, so the new contact Bob lands at index 0,
		// ahead of Carol and Dave.
		until("Bob in the list", () -> text(to).equals("Bob\nCarol\nDave\n"));
		// Selects Carol (index 1) in the still-open list. The later pick(compose, "To", 0) adds
		// Bob, which gives the two names the To header assertion expects.
		ui(() -> to.setSelectedIndex(1, true));
		pick(compose, "To", 0);
		// Index 2 is Dave, who must still receive the message even though no Bcc header may
		// appear.
		pick(compose, "Bcc", 2);
		press(compose, "Send");
		assertShows("The message \"Hello\" was sent successfully.", await(Form.class, "Send"));
		for (String email : new String[] { "bob@example.com", "carol@example.com", "dave@example.com" }) {
			MimeMessage m = received(email, "Hello");
			// The body and the signature given to addAccount are joined by "<br/>", because the
			// message is sent as text/html.
			assertEquals("Hi all<br/>Alice's phone", m.getContent());
			assertTrue(m.isMimeType("text/html"));
			assertEquals("Bob <bob@example.com>, Carol <carol@example.com>", m.getHeader("To", ", "));
			assertNull(m.getHeader("Bcc"));
		}
	}

	@Test
	public void sendWithoutToIsRefused() {
		addAccount("Alice", 0, "secret", "", 1);
		menu("Compose");
		Form compose = await(Form.class, "Compose");
		fill(compose, "Hello", "Hi");
		press(compose, "Send");
		assertEquals("At least one primary recipient is required", text(await(Alert.class, "Error")));
		// Zero received messages shows that the refusal happens before anything reaches SMTP.
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void replyAllCarriesTheOriginalTextAndForwardTheOriginal() throws Exception {
		alice.deliver(ReceiveTest.message("Question", "What time?", null));
		addAccount("Alice", 1, "secret", "", 1);
		select(ReceiveTest.receive("INBOX"), "Question");
		press(awaitText("What time?"), "Reply All");
		Form reply = await(Form.class, "Reply All");
		assertEquals("Re: Question", ((TextField) reply.get(0)).getString());
		fill(reply, null, "At noon");
		press(reply, "Send");
		press(awaitText("sent successfully"), "OK");
		MimeMessage answer = received("sender@example.com", "Re: Question");
		// The server hands back the text with CRLF line ends, so they are normalised before
		// comparing with the "\n"-joined plain-text reply.
		assertEquals("At noon\n\n----- Original Message -----\nWhat time?", ((String) answer.getContent()).replace("\r\n", "\n"));
		assertEquals("Sender <sender@example.com>, Alice <alice@example.com>", answer.getHeader("To", ", "));
		assertEquals("carol@example.com", answer.getHeader("Cc", ", "));

		// After the confirmation's OK the app returns to the INBOX list, where the same message is
		// opened again for Forward.
		select(await(List.class, "INBOX"), "Question");
		press(awaitText("What time?"), "Forward");
		Form forward = await(Form.class, "Forward");
		assertEquals("Fw: Question", ((TextField) forward.get(0)).getString());
		pick(forward, "To", 1);
		press(forward, "Send");
		awaitText("sent successfully");
		// A forward arrives as a multipart message: part 0 holds the typed text, and part 1 holds
		// the original as message/rfc822, whose subject is checked.
		Part original = ((MimeMultipart) received("carol@example.com", "Fw: Question").getContent()).getBodyPart(1);
		assertTrue(original.isMimeType("message/rfc822"));
		assertEquals("Question", ((MimeMessage) original.getContent()).getSubject());
	}

	@Test
	public void replyAllToAMessageWithoutToGoesToTheSenderAndCc() throws Exception {
		MimeMessage m = ReceiveTest.message("Notice", "For all", null);
		m.removeHeader("To");
		alice.deliver(m);
		addAccount("Alice", 1, "secret", "", 1);
		select(ReceiveTest.receive("INBOX"), "Notice");
		press(awaitText("For all"), "Reply All");
		press(await(Form.class, "Reply All"), "Send");
		awaitText("sent successfully");
		MimeMessage answer = received("sender@example.com", "Re: Notice");
		// Without a To header on the original, Reply All addresses only the sender, while Cc still
		// carries carol.
		assertEquals("Sender <sender@example.com>", answer.getHeader("To", ", "));
		assertEquals("carol@example.com", answer.getHeader("Cc", ", "));
	}

}
