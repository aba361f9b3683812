/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

import java.util.ArrayList;
import java.util.List;

/** An object of type typ.konfigurationsBereich; its current objects are those declared in it. */
public class ConfigurationArea extends ConfigurationObject {
	final List<SystemObject> _aktuelleObjekte = new ArrayList<>();

	public ConfigurationArea(String pid, String typPid) {
		super(pid, typPid);
	}

	public List<SystemObject> getCurrentObjects() {
		return new ArrayList<>(_aktuelleObjekte);
	}
}
