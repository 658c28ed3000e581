/*
 * Tests that accounts, contacts and settings survive a restart of the MIDlet on the same in-memory
 * record stores. Each test enters data through the forms and lists as a user would, restarts, and
 * then compares the lists' text or the settings' choices with what was entered. The record
 * comparator in Contact decides the order that the list assertions expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// Accounts, Contacts and Settings, kept in RMS.
public class AccountsTest extends EVTest {

	@Test
	public void accountsAndContactsAreEditedAndComeBackSortedAfterRestart() {
		addAccount("Zed", 0, "secret", "", 1);
		addAccount("", 1, "secret", "", 1);
		menu("Accounts");
		List accounts = await(List.class, "Accounts");
		select(accounts, "Zed");
		Form edit = await(Form.class, "Edit");
		fill(edit, "Bob");
		press(edit, "OK");
		until("edited account", () -> text(accounts).equals("alice@example.com\nBob\n"));
		press(accounts, "Back");
		addContact("carol", "carol@example.com");
		addContact("", "Ann@example.com");
		addContact("Dave", "dave@example.com");
		menu("Contacts");
		List contacts = await(List.class, "Contacts");
		select(contacts, "carol");
		press(await(Form.class, "Edit"), "Cancel");
		ui(() -> contacts.setSelectedIndex(2, true));
		press(contacts, "Delete");
		press(awaitText("Delete contact \"Dave\"?"), "OK");
		until("deleted contact", () -> text(contacts).equals("Ann@example.com\ncarol\n"));

		// The record stores are kept across the restart, so both lists must come back with the
		// same entries in the same order.
		restart();
		menu("Accounts");
		assertEquals("alice@example.com\nBob\n", text(await(List.class, "Accounts")));
		press(current(), "Back");
		menu("Contacts");
		assertEquals("Ann@example.com\ncarol\n", text(await(List.class, "Contacts")));
	}

	@Test
	public void accountWithoutAtOrServerWithoutDotIsRefused() {
		Form form = newRecord("Accounts");
		// The email lacks an '@' while the server has dots, so only the email check can fail here.
		fill(form, "Alice", "alice.example.com", "mail.example.com", "alice", "secret");
		press(form, "OK");
		assertEquals("A valid email address must be entered", text(await(Alert.class, "Error")));
		press(current(), "OK");
		// localhost has no dot, so this time the server is refused.
		fill(await(Form.class, "New"), null, "alice@example.com", "localhost");
		press(form, "OK");
		assertEquals("A valid POP/IMAP server must be entered", text(await(Alert.class, "Error")));
		press(current(), "OK");
		// An address with a port passes, so the account is saved and listed under its name.
		fill(await(Form.class, "New"), null, null, "127.0.0.1:3110");
		press(form, "OK");
		assertEquals("Alice\n", text(await(List.class, "Accounts")));
	}

	@Test
	public void settingsAndPortAreKeptAcrossRestart() {
		menu("Settings");
		Form settings = await(Form.class, "Settings");
		ui(() -> {
			ChoiceGroup flags = (ChoiceGroup) settings.get(0);
			flags.setSelectedIndex(0, false);
			flags.setSelectedIndex(1, true);
			flags.setSelectedIndex(2, true);
			((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
			((TextField) settings.get(2)).setString("0");
		});
		press(settings, "Advanced");
		Form advanced = await(Form.class, "Advanced");
		ui(() -> ((ChoiceGroup) advanced.get(0)).setSelectedIndex(1, true));
		press(advanced, "OK");
		press(await(Form.class, "Settings"), "OK");

		restart();
		menu("About");
		// The assertion expects the Advanced choice made above to give port 8080, one of the two
		// ports on which EVTest starts the proxy.
		assertTrue(((BrowserCanvas) await(MailCanvas.class, null)).proxyUrl.endsWith(":8080/Web/"));
		awaitText("About EmailViewer");
		press(current(), "Back");
		menu("Settings");
		Form kept = await(Form.class, "Settings");
		boolean[] flags = new boolean[3], header = new boolean[2];
		((ChoiceGroup) kept.get(0)).getSelectedFlags(flags);
		((ChoiceGroup) kept.get(1)).getSelectedFlags(header);
		// Flag 0 was cleared and flags 1 and 2 set before the restart, so the reloaded form must
		// show exactly that.
		assertFalse(flags[0]);
		assertTrue(flags[1] && flags[2] && header[0] && header[1]);
		assertEquals("10", ((TextField) kept.get(2)).getString());
	}

}
