// An email address with its optional display name.
public class Addr {

	private String email, displayName;

	public Addr(String email, String displayName) {
		this.email = email;
		// A blank or all-space display name stays null, so toString then returns the bare email
		// instead of the "name <email>" form.
		if (displayName != null && displayName.trim().length() > 0) {
			this.displayName = displayName;
		}
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String toString() {
		return displayName == null ? email : displayName + " <" + email + '>';
	}

}
