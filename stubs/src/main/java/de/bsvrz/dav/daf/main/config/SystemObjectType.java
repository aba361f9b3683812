/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

import java.util.ArrayList;
import java.util.List;

public class SystemObjectType {
	final List<SystemObject> _elemente = new ArrayList<>();

	public List<SystemObject> getElements() {
		return new ArrayList<>(_elemente);
	}
}
