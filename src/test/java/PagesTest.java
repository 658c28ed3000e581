/*
 * Tests the Register, User's Guide and About pages, which the mail canvas fetches through the
 * proxy. One test opens each page, follows a link, and walks Back through the visited pages to the
 * main menu. The other points the proxy host at an address with nothing listening and expects the
 * error text, then a way home.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

// Register, User's Guide and About, shown in the mail canvas through the proxy.
public class PagesTest extends EVTest {

	@Test
	public void pagesOpenAndBackRetracesLinksToTheMenu() {
		menu("Register");
		press(awaitText("Register EmailViewer"), "Back");
		menu("About");
		MailCanvas canvas = (MailCanvas) awaitText("About EmailViewer 2.0");
		assertEquals(0xf0c828, corner(canvas));
		press(canvas, "Back");
		menu("User's Guide");
		// The guide names the keys of game actions A to D as this device reports them, so the
		// expected text is built from the canvas's own key names.
		String keys = "A is " + canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_A)) + ", B is " + canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_B)) + ", C is " + canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_C)) + ", D is " + canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_D));
		awaitText(keys);
		// FIRE follows the selected link, which is the first one, since show resets the selection
		// to 0.
		ui(() -> canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE)));
		awaitText("Select Receive");
		press(canvas, "Back");
		awaitText(keys);
		press(canvas, "Back");
		await(List.class, "EmailViewer");
	}

	@Test
	public void unreachableProxyShowsTheErrorAndBackLeadsHome() {
		// With nothing listening at this address the connection fails, so arrived shows "Error: "
		// plus the exception; the finally restores the host for later tests.
		System.setProperty("ev.proxy.host", "127.0.0.9");
		try {
			menu("Settings");
			press(await(Form.class, "Settings"), "Advanced");
			press(await(Form.class, "Advanced"), "OK");
			press(await(Form.class, "Settings"), "OK");
			menu("About");
			press(awaitText("Error: java.net.ConnectException"), "Back");
			await(List.class, "EmailViewer");
		} finally {
			System.setProperty("ev.proxy.host", "127.0.0.1");
		}
	}

}
