/*
 * Stand-in for the maker's HTTP proxy, the only server the phone speaks to; the real one can't be had.
 * It listens on 80 and 8080 (the phone's two ports) at /Web/ and answers in the phone's format (see
 * BrowserCanvas and MailCanvas): pages through jsoup, the maker's own pages from stubs/pages, and the
 * mail work with Jakarta Mail. SMTP goes where mail.smtp.host and mail.smtp.port say; Hotmail's
 * service can't be had either, so hotmail:// goes to IMAP at the host[:port] that hotmail.host names.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.TextNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.URLName;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

public class Proxy implements HttpHandler {

	static final File PAGES = new File("stubs/pages");

	public static void main(String[] args) throws IOException {
		start(80);
		start(8080);
	}

	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/Web/", new Proxy());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		String op = in.readUTF(), url = in.readUTF();
		Map<String, String> p = new HashMap<>();
		for (int n = in.readByte(); n > 0; n--) {
			p.put(in.readUTF(), in.readUTF());
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer), data = new DataOutputStream(body);
		try {
			switch (op) {
				case "LIST" -> list(url, p, data);
				case "SHOW" -> {
					Folder folder = open(url, p, Folder.READ_ONLY);
					try {
						part(folder.getMessage(Integer.parseInt(p.get("id"))), data);
					} finally {
						folder.getStore().close();
					}
				}
				case "PURGE" -> {
					Folder folder = open(url, p, Folder.READ_WRITE);
					try {
						for (String id : p.get("ids").split(",")) {
							folder.getMessage(Integer.parseInt(id)).setFlag(Flags.Flag.DELETED, true);
						}
						folder.close(true);
					} finally {
						folder.getStore().close();
					}
					data.writeUTF("purged");
				}
				case "SEND" -> send(url, p, data);
				default -> html(Jsoup.parse(new String(fetch(url, op, p), UTF_8), url).body(), data);
			}
			out.writeUTF("");
			body.writeTo(out);
		} catch (Exception e) {
			out.writeUTF(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		exchange.sendResponseHeaders(200, answer.size());
		try (OutputStream o = exchange.getResponseBody()) {
			answer.writeTo(o);
		}
	}

	// The maker's pages come from stubs/pages, with the request's parameters filled in for {name}.
	static byte[] fetch(String url, String method, Map<String, String> params) throws IOException {
		URI uri = URI.create(url);
		if (!"acmemobile.example".equals(uri.getHost())) {
			return Jsoup.connect(url).data(params).method(Connection.Method.valueOf(method)).ignoreContentType(true).execute().bodyAsBytes();
		}
		File file = new File(PAGES, uri.getPath());
		byte[] bytes = Files.readAllBytes((file.isDirectory() ? new File(file, "index.html") : file).toPath());
		if (uri.getRawQuery() == null && params.isEmpty()) {
			return bytes;
		}
		Map<String, String> all = new HashMap<>(params);
		for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
			String[] nameValue = (pair + "=").split("=", -1);
			all.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
		}
		String page = new String(bytes, UTF_8);
		for (Map.Entry<String, String> e : all.entrySet()) {
			page = page.replace("{" + e.getKey() + "}", Entities.escape(e.getValue()));
		}
		return page.getBytes(UTF_8);
	}

	// Writes an HTML page as the phone's items: text, links, images, and a line break before each block.
	static void html(Element body, DataOutputStream out) {
		body.traverse((node, depth) -> {
			try {
				if (node instanceof TextNode t && !t.isBlank() && ((Element) node.parent()).closest("a") == null) {
					out.writeByte('T');
					out.writeUTF(t.text());
				} else if (node instanceof Element e) {
					switch (e.normalName()) {
						case "a" -> {
							out.writeByte('L');
							out.writeUTF(e.text());
							out.writeUTF(e.absUrl("href"));
						}
						case "img" -> image(fetch(e.absUrl("src"), "GET", Map.of()), out);
						case "br", "p", "div", "li", "tr", "h1", "h2", "h3" -> {
							out.writeByte('T');
							out.writeUTF("\n");
						}
						default -> {
						}
					}
				}
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		});
	}

	static void image(byte[] bytes, DataOutputStream out) throws IOException {
		out.writeByte('I');
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	static Store store(String url, Map<String, String> p) throws MessagingException {
		URLName name = new URLName(url.replaceFirst("^pop:", "pop3:").replaceFirst("^hotmail://(.*@).*", "imap://$1" + System.getProperty("hotmail.host", "localhost:3143")));
		Store store = Session.getInstance(System.getProperties()).getStore(name.getProtocol());
		store.connect(name.getHost(), name.getPort(), name.getUsername(), p.get("password"));
		return store;
	}

	static Folder open(String url, Map<String, String> p, int mode) throws MessagingException {
		Folder folder = store(url, p).getFolder(p.get("folder"));
		folder.open(mode);
		return folder;
	}

	// Lists a folder's page from "from" down to "to" (-n is the n-th newest), after its subfolders on
	// the first page; the top level ("" folder) lists the folders, then the INBOX page.
	static void list(String url, Map<String, String> p, DataOutputStream out) throws Exception {
		Store store = store(url, p);
		Folder parent = store.getDefaultFolder();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream items = new DataOutputStream(buffer);
		int count = 0;
		try {
			boolean top = p.get("folder").isEmpty();
			Folder folder = store.getFolder(top ? "INBOX" : p.get("folder"));
			if (!top) {
				parent = folder;
			}
			if ((top || p.get("from").equals("-1")) && (parent.getType() & Folder.HOLDS_FOLDERS) != 0) {
				for (Folder sub : parent.list()) {
					if (!sub.getFullName().equalsIgnoreCase("INBOX")) {
						items.writeByte(1);
						items.writeUTF(sub.getFullName());
						items.writeInt(0);
						items.writeBoolean(false);
						items.writeBoolean(false);
						items.writeUTF("");
						count++;
					}
				}
			}
			if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
				folder.open(Folder.READ_ONLY);
				int n = folder.getMessageCount(), from = index(p.get("from"), n), to = Math.max(1, index(p.get("to"), n));
				String headers = p.get("headers");
				for (int i = from; i >= to; i--) {
					MimeMessage m = (MimeMessage) folder.getMessage(i);
					if (headers.contains("NoSpam:") && "YES".equalsIgnoreCase(m.getHeader("X-Spam-Flag", null))) {
						continue;
					}
					items.writeByte(2);
					items.writeUTF(folder.getFullName());
					items.writeInt(i);
					items.writeBoolean(!m.isSet(Flags.Flag.SEEN));
					items.writeBoolean(m.isMimeType("multipart/mixed"));
					for (String h : headers.split(":")) {
						String value = m.getHeader(h, ",");
						if (value != null) {
							items.writeUTF(h);
							if (h.equals("From") || h.equals("To") || h.equals("Cc")) {
								addrs(InternetAddress.parseHeader(value, false), items);
							} else {
								items.writeUTF(MimeUtility.decodeText(value));
							}
						}
					}
					items.writeUTF("");
					count++;
				}
			}
		} finally {
			store.close();
		}
		out.writeShort(count);
		buffer.writeTo(out);
	}

	static int index(String number, int count) {
		int i = Integer.parseInt(number);
		return i < 0 ? count + 1 + i : i;
	}

	static void addrs(Address[] addrs, DataOutputStream out) throws IOException {
		out.writeShort(addrs.length);
		for (Address a : addrs) {
			InternetAddress address = (InternetAddress) a;
			out.writeUTF(address.getAddress());
			out.writeUTF(address.getPersonal() == null ? "" : address.getPersonal());
		}
	}

	// Writes a message part as a page: its text, HTML and images, and the names of other attachments.
	static void part(Part part, DataOutputStream out) throws Exception {
		if (part.isMimeType("image/*")) {
			image(part.getInputStream().readAllBytes(), out);
			return;
		}
		Object content = part.getContent();
		if (part.isMimeType("text/html")) {
			html(Jsoup.parse((String) content).body(), out);
		} else if (content instanceof String s) {
			for (String line : s.split("\r?\n")) {
				out.writeByte('T');
				out.writeUTF(line + "\n");
			}
		} else if (part.isMimeType("multipart/alternative")) {
			Multipart alternatives = (Multipart) content;
			part(alternatives.getBodyPart(alternatives.getCount() - 1), out);
		} else if (content instanceof Multipart parts) {
			for (int i = 0; i < parts.getCount(); i++) {
				part(parts.getBodyPart(i), out);
			}
		} else if (content instanceof Part message) {
			part(message, out);
		} else {
			out.writeByte('T');
			out.writeUTF("[" + part.getFileName() + "]\n");
		}
	}

	// A message's first text, as plain text.
	static String text(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof Multipart parts) {
			return text(parts.getBodyPart(0));
		}
		return !(content instanceof String s) ? "" : part.isMimeType("text/html") ? Jsoup.parse(s).text() : s;
	}

	// Sends the phone's message over SMTP; a reply carries the original's text, a forward the original.
	static void send(String url, Map<String, String> p, DataOutputStream out) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
		msg.setFrom(new InternetAddress(p.get("from")));
		msg.setRecipients(RecipientType.TO, InternetAddress.parse(p.get("to")));
		msg.setRecipients(RecipientType.CC, InternetAddress.parse(p.get("cc")));
		msg.setRecipients(RecipientType.BCC, InternetAddress.parse(p.get("bcc")));
		msg.setSubject(p.get("subject"), "UTF-8");
		String type = p.get("type") + "; charset=UTF-8", body = p.get("body");
		int number = Integer.parseInt(p.get("number"));
		Folder folder = number < 0 ? null : open(url, p, Folder.READ_ONLY);
		try {
			if (folder == null) {
				msg.setContent(body, type);
			} else if (p.get("forward").equals("true")) {
				MimeBodyPart text = new MimeBodyPart(), original = new MimeBodyPart();
				text.setContent(body, type);
				original.setContent(folder.getMessage(number), "message/rfc822");
				msg.setContent(new MimeMultipart(text, original));
			} else {
				String br = type.startsWith("text/html") ? "<br/>" : "\n";
				msg.setContent(body + br + br + "----- Original Message -----" + br + text(folder.getMessage(number)), type);
			}
			Transport.send(msg);
		} finally {
			if (folder != null) {
				folder.getStore().close();
			}
		}
		out.writeUTF("sent");
	}

}
