/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main;

public class OneSubscriptionPerSendData extends Exception {
	public OneSubscriptionPerSendData(String nachricht) {
		super(nachricht);
	}
}
