import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

// Drives EmailViewer in MicroEmulator as a user's keys would, with GreenMail and the proxy stand-in in this JVM.
public abstract class EVTest {

	static GreenMail mail;

	static GreenMailUser alice;

	static EV ev;

	@BeforeClass
	public static void startAll() throws Exception {
		if (mail == null) {
			System.setProperty("ev.proxy.host", "127.0.0.1");
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", "3025");
			System.setProperty("hotmail.host", "127.0.0.1:3143");
			mail = new GreenMail(ServerSetupTest.ALL);
			mail.start();
			Proxy.start(80);
			Proxy.start(8080);
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "EV" });
		}
	}

	// Each test begins with empty record stores and a mail server holding only alice's empty mailbox.
	@Before
	public void startEmpty() {
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		mail.reset();
		alice = mail.setUser("alice@example.com", "alice", "secret");
		restart();
	}

	// Starts the MIDlet again, as the phone starts it anew, on the same record stores.
	static void restart() {
		EV.mainMenu = null;
		EV.settings = new byte[] { 1, 10, 1, 0, 0, 2 };
		((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		ev = (EV) MIDletBridge.getCurrentMIDlet();
		press(await(Form.class, null), "OK");
		await(List.class, "EmailViewer");
	}

	// Runs r in the UI thread, as a key press does.
	static void ui(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		EV.display.callSerially(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await(20, SECONDS);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	// Presses the command with that label once the screen shows it: the screen's listener gets it.
	static void press(Displayable screen, String label) {
		Command[] command = new Command[1];
		until(label, () -> (command[0] = command(screen, label)) != null);
		ui(() -> ((CommandListener) call(screen, "getCommandListener")).commandAction(command[0], screen));
	}

	static Command command(Displayable screen, String label) {
		for (Object c : (Vector<?>) call(screen, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		return null;
	}

	static Object call(Displayable screen, String method) {
		try {
			Method m = Displayable.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(screen);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	static Displayable current() {
		return EV.display.getCurrent();
	}

	static void until(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("waited for " + what + "; the screen shows " + text(current()));
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	// Waits for a screen of that type (and title, unless null) and returns it.
	static <T extends Displayable> T await(Class<T> type, String title) {
		Object[] shown = new Object[1];
		until(type.getSimpleName() + " " + title, () -> type.isInstance(shown[0] = current()) && (title == null || title.equals(((Displayable) shown[0]).getTitle())));
		return type.cast(shown[0]);
	}

	// Waits for a screen that shows the text and returns it.
	static Displayable awaitText(String text) {
		Displayable[] shown = new Displayable[1];
		until(text, () -> text(shown[0] = current()).contains(text));
		return shown[0];
	}

	static String text(Displayable screen) {
		StringBuilder sb = new StringBuilder();
		if (screen instanceof Alert alert) {
			sb.append(alert.getString());
		} else if (screen instanceof List list) {
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.getString(i)).append('\n');
			}
		} else if (screen instanceof Form form) {
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				sb.append(item instanceof StringItem s ? s.getText() : item instanceof TextField t ? t.getString() : "").append('\n');
			}
		} else if (screen instanceof BrowserCanvas canvas) {
			for (Object o : canvas.page) {
				sb.append(o instanceof String[] link ? link[0] : o instanceof Image ? "[image]" : o);
			}
		}
		return sb.toString();
	}

	static void select(List list, String label) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				final int index = i;
				ui(() -> {
					list.setSelectedIndex(index, true);
					ev.commandAction(List.SELECT_COMMAND, list);
				});
				return;
			}
		}
		fail(label + " is not in " + text(list));
	}

	static void menu(String label) {
		select(await(List.class, "EmailViewer"), label);
	}

	// Enters the values in the form's text fields, in order; null leaves a field as it is.
	static void fill(Form form, String... values) {
		ui(() -> {
			for (int i = 0, v = 0; i < form.size() && v < values.length; i++) {
				if (form.get(i) instanceof TextField field) {
					String value = values[v++];
					if (value != null) {
						field.setString(value);
					}
				}
			}
		});
	}

	// Opens the New form from the Accounts or Contacts list; with none yet, EV opens it at once.
	static Form newRecord(String menuLabel) {
		menu(menuLabel);
		until(menuLabel, () -> current() instanceof Form || current() instanceof List l && l.getTitle().equals(menuLabel));
		if (current() instanceof List list) {
			press(list, "New");
		}
		return await(Form.class, "New");
	}

	// Adds an account; protocol 0 POP3, 1 IMAP, 2 Hotmail; html 0 HTML, 1 plain text.
	static void addAccount(String name, int protocol, String password, String signature, int html) {
		Form form = newRecord("Accounts");
		fill(form, name, "alice@example.com", protocol == 0 ? "127.0.0.1:3110" : protocol == 1 ? "127.0.0.1:3143" : "hotmail.example", "alice", password, signature);
		ui(() -> {
			((ChoiceGroup) form.get(2)).setSelectedIndex(protocol, true);
			((ChoiceGroup) form.get(7)).setSelectedIndex(html, true);
		});
		press(form, "OK");
		press(await(List.class, "Accounts"), "Back");
	}

	static void addContact(String name, String email) {
		Form form = newRecord("Contacts");
		fill(form, name, email);
		press(form, "OK");
		press(await(List.class, "Contacts"), "Back");
	}

	// The colour that the canvas paints in its top left corner.
	static int corner(MailCanvas canvas) {
		Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
		int[] pixel = new int[1];
		ui(() -> canvas.paint(shot.getGraphics()));
		shot.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0] & 0xffffff;
	}

	static void assertShows(String text, Displayable screen) {
		assertTrue(text(screen), text(screen).contains(text));
	}

}
