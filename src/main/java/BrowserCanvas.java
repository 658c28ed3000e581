import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows pages that the proxy fetches for the phone: word-wrapped text, links to follow and images.
// A request is posted to the proxy as its operation, its URL and its parameters; the proxy answers
// with an error text ("" when there is none), then a page: items tagged 'T' (text), 'L' (a link's
// text and URL) and 'I' (image bytes) to the end of the answer.
public class BrowserCanvas extends Canvas {

	// Registration with the maker's service; nothing in the phone sets it.
	static boolean registered;

	String proxyUrl, secureProxyUrl, method;

	Parameter[] postParams;

	// The page shown: text (String), links ({text, url}) and images (Image).
	Vector page = new Vector();

	private Vector links = new Vector();

	private Display display;

	private MailListener listener;

	private Font font = Font.getDefaultFont();

	private boolean inlineImages;

	private Command optionCommand;

	private String url;

	// The page's first image, and the image shown at full size (null while the page is shown).
	private Image image, fullImage;

	private int selected, scroll, height;

	// Counts the transfers begun, so that a stopped or overtaken one is dropped.
	private int transfer;

	private HttpConnection connection;

	public BrowserCanvas(Display display) {
		this.display = display;
	}

	public void setListener(MailListener listener) {
		this.listener = listener;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setInlineImages(boolean inlineImages) {
		this.inlineImages = inlineImages;
	}

	public void setOptionCommand(Command optionCommand) {
		this.optionCommand = optionCommand;
	}

	public String getURL() {
		return url;
	}

	public void stop() {
		transfer++;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ex) {
		}
	}

	public void showFullImage() {
		fullImage = fullImage == null ? image : null;
		scroll = 0;
		repaint();
	}

	// URL-encodes s as UTF-8.
	public static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int c = bytes[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
					sb.append((char) c);
				} else {
					sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (UnsupportedEncodingException ex) {
		}
		return sb.toString();
	}

	public void connectAndDisplayUrl(String url, boolean secure) {
		requestUrl(url, null, null, null, null, secure);
	}

	// op names a mail operation of the proxy (MailCanvas); it is null for a page, which a GET
	// (method null) requests with its parameters in the URL.
	public void requestUrl(String url, String method, String op, Parameter[] params, String encoding, boolean secure) {
		if (op == null) {
			if (url.indexOf("://") < 0) {
				url = "http://" + url;
			}
			if (method == null && params != null) {
				StringBuffer sb = new StringBuffer(url);
				for (int i = 0; i < params.length; i++) {
					sb.append(i == 0 && url.indexOf('?') < 0 ? '?' : '&').append(encode(params[i].name)).append('=').append(encode(params[i].value));
				}
				url = sb.toString();
				params = null;
			}
		}
		stop();
		fire(1, 0, null);
		start(transfer, url, method, op, params, secure ? secureProxyUrl : proxyUrl);
	}

	private void start(final int id, final String url, final String method, final String op, final Parameter[] params, final String proxy) {
		new Thread() {
			public void run() {
				Object result = null;
				String error = null;
				Throwable failure = null;
				HttpConnection c = null;
				try {
					connection = c = (HttpConnection) Connector.open(proxy);
					c.setRequestMethod(HttpConnection.POST);
					DataOutputStream out = c.openDataOutputStream();
					out.writeUTF(op != null ? op : (method != null ? method : HttpConnection.GET));
					out.writeUTF(url);
					int count = params == null ? 0 : params.length;
					out.writeByte(count);
					for (int i = 0; i < count; i++) {
						out.writeUTF(params[i].name);
						out.writeUTF(params[i].value == null ? "" : params[i].value);
					}
					out.close();
					DataInputStream in = c.openDataInputStream();
					error = in.readUTF();
					if (error.length() == 0) {
						error = null;
						result = read(op, in);
					}
				} catch (Throwable t) {
					failure = t;
				} finally {
					try {
						if (c != null) {
							c.close();
						}
					} catch (IOException ex) {
					}
				}
				final Object r = result;
				final String e = error;
				final Throwable f = failure;
				display.callSerially(new Runnable() {
					public void run() {
						if (id == transfer) {
							arrived(url, method, op, params, r, e, f);
						}
					}
				});
			}
		}.start();
	}

	// In the UI thread: shows what arrived and tells the listener.
	private void arrived(String url, String method, String op, Parameter[] params, Object result, String error, Throwable failure) {
		if (failure != null) {
			show(text("Error: " + failure));
			fire(64, 0, failure);
			return;
		}
		if (op == null) {
			fire(1, 100, null);
		}
		this.url = op == null ? url : null;
		this.method = method;
		this.postParams = params;
		received(op, result, error);
		fire(64, 100, null);
	}

	// Takes the result of a request that went through: a page, or the proxy's error.
	void received(String op, Object result, String error) {
		show(error == null ? (Vector) result : text(error));
	}

	// Reads a page from the proxy's answer.
	Object read(String op, DataInputStream in) throws IOException {
		Vector items = new Vector();
		for (int tag; (tag = in.read()) > 0;) {
			if (tag == 'I') {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				items.addElement(Image.createImage(bytes, 0, bytes.length));
			} else if (tag == 'L') {
				items.addElement(new String[] { in.readUTF(), in.readUTF() });
			} else {
				items.addElement(in.readUTF());
			}
		}
		return items;
	}

	private static Vector text(String s) {
		Vector items = new Vector();
		items.addElement(s);
		return items;
	}

	private void show(Vector items) {
		page = items;
		links.removeAllElements();
		image = fullImage = null;
		for (int i = 0; i < items.size(); i++) {
			Object o = items.elementAt(i);
			if (o instanceof String[]) {
				links.addElement(o);
			} else if (o instanceof Image && image == null) {
				image = (Image) o;
			}
		}
		selected = scroll = 0;
		if (optionCommand != null) {
			if (image != null) {
				addCommand(optionCommand);
			} else {
				removeCommand(optionCommand);
			}
		}
		repaint();
	}

	void fire(int type, int status, Throwable t) {
		if (listener != null) {
			listener.onMailEvent(type, status, t);
		}
	}

	// Up and Down scroll, Left and Right select a link, Fire follows it.
	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP) {
			scroll = Math.max(0, scroll - font.getHeight());
		} else if (action == DOWN) {
			scroll = Math.max(0, Math.min(height - getHeight(), scroll + font.getHeight()));
		} else if (action == LEFT && selected > 0) {
			selected--;
		} else if (action == RIGHT && selected < links.size() - 1) {
			selected++;
		} else if (action == FIRE && selected < links.size() && fullImage == null) {
			connectAndDisplayUrl(((String[]) links.elementAt(selected))[1], false);
		}
		repaint();
	}

	protected void paint(Graphics g) {
		int width = getWidth(), line = font.getHeight(), x = 0, y = -scroll, link = 0;
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, getHeight());
		if (fullImage != null) {
			g.drawImage(fullImage, 0, y, Graphics.TOP | Graphics.LEFT);
			height = fullImage.getHeight();
			return;
		}
		g.setFont(font);
		for (int i = 0; i < page.size(); i++) {
			Object o = page.elementAt(i);
			String s;
			if (o instanceof Image && inlineImages) {
				if (x > 0) {
					x = 0;
					y += line;
				}
				g.drawImage((Image) o, 0, y, Graphics.TOP | Graphics.LEFT);
				y += ((Image) o).getHeight();
				continue;
			} else if (o instanceof String[]) {
				s = ((String[]) o)[0] + ' ';
				g.setColor(link++ == selected ? 0xff0000 : 0x0000ff);
			} else {
				s = o instanceof Image ? "[image] " : (String) o;
				g.setColor(0);
			}
			for (int start = 0, end; start < s.length(); start = end) {
				end = start;
				while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
					end++;
				}
				boolean newLine = end < s.length() && s.charAt(end) == '\n';
				String word = s.substring(start, newLine ? end : Math.min(end + 1, s.length()));
				end++;
				int w = font.stringWidth(word);
				if (x > 0 && x + w > width) {
					x = 0;
					y += line;
				}
				g.drawString(word, x, y, Graphics.TOP | Graphics.LEFT);
				x += w;
				if (newLine) {
					x = 0;
					y += line;
				}
			}
		}
		height = y + scroll + line;
	}

}
