/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

public class SystemObject {
	private final String _pid;
	private final String _typPid;

	public SystemObject(String pid, String typPid) {
		_pid = pid;
		_typPid = typPid;
	}

	public String getPid() {
		return _pid;
	}

	/**
	 * An empty PID gives an empty string here, unlike the kernel software, which falls back to
	 * name or id.
	 */
	public String getPidOrNameOrId() {
		return _pid;
	}

	public boolean isOfType(String typPid) {
		return _typPid.equals(typPid);
	}

	@Override
	public String toString() {
		return _pid;
	}
}
