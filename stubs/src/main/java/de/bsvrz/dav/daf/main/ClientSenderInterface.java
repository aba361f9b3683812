/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main;

import de.bsvrz.dav.daf.main.config.SystemObject;

public interface ClientSenderInterface {
	void dataRequest(SystemObject object, DataDescription dataDescription, byte state);

	boolean isRequestSupported(SystemObject object, DataDescription dataDescription);
}
