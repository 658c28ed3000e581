// Receives the transfer events of a BrowserCanvas: a request started (1, 0), a page arrived (1, 100),
// a mail result is ready (16, 100), the transfer is over (64, 100), or it failed (t is not null).
public interface MailListener {

	void onMailEvent(int type, int status, Throwable t);

}
