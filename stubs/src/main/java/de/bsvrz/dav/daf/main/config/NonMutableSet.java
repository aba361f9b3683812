/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

import java.util.List;

public class NonMutableSet {
	private final List<SystemObject> _elemente;

	NonMutableSet(List<SystemObject> elemente) {
		_elemente = elemente;
	}

	public List<SystemObject> getElements() {
		return _elemente;
	}
}
