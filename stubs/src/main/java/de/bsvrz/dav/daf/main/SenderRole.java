/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main;

public final class SenderRole {
	public static SenderRole sender() {
		return new SenderRole();
	}
}
