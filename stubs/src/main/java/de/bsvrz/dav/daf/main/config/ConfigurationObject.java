/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationObject extends SystemObject {
	private final Map<String, NonMutableSet> _mengen = new HashMap<>();

	public ConfigurationObject(String pid, String typPid) {
		super(pid, typPid);
	}

	/** @return null where the object has no set of that name */
	public NonMutableSet getNonMutableSet(String name) {
		return _mengen.get(name);
	}

	void neueMenge(String name, List<SystemObject> elemente) {
		_mengen.put(name, new NonMutableSet(elemente));
	}
}
