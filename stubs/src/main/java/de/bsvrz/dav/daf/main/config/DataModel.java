/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

import de.bsvrz.dav.daf.main.Data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The configuration: objects by PID, the elements of each type and the configuration data by object and attribute group. */
public class DataModel {
	private final Map<String, SystemObject> _objekte = new HashMap<>();
	private final Map<String, SystemObjectType> _typen = new HashMap<>();
	/** Key: "pid atg". */
	private final Map<String, Data> _daten = new HashMap<>();

	public void neuesObjekt(String pid, String typPid) {
		SystemObject objekt = typPid.equals("typ.konfigurationsBereich") ? new ConfigurationArea(pid, typPid) : new ConfigurationObject(pid, typPid);
		_objekte.put(pid, objekt);
		getType(typPid)._elemente.add(objekt);
	}

	public void neuesObjektImBereich(String pid, String bereichPid) {
		((ConfigurationArea) _objekte.get(bereichPid))._aktuelleObjekte.add(_objekte.get(pid));
	}

	public void neueMenge(String pid, String name, List<String> elementPids) {
		((ConfigurationObject) _objekte.get(pid)).neueMenge(name, elementPids.stream().map(_objekte::get).toList());
	}

	public void neuerWert(String pid, String atgPid, String attribut, String wert) {
		_daten.computeIfAbsent(pid + " " + atgPid, k -> new Data(this)).setzeWert(attribut, wert);
	}

	/** @return null for an unknown PID */
	public SystemObject getObject(String pid) {
		return _objekte.get(pid);
	}

	public SystemObjectType getType(String pid) {
		return _typen.computeIfAbsent(pid, p -> new SystemObjectType());
	}

	/**
	 * Unknown PIDs create the group here; the kernel software gives null.
	 */
	public AttributeGroup getAttributeGroup(String pid) {
		return (AttributeGroup) _objekte.computeIfAbsent(pid, AttributeGroup::new);
	}

	public Aspect getAspect(String pid) {
		return (Aspect) _objekte.computeIfAbsent(pid, Aspect::new);
	}

	/** @return one Data per object, null where it has none for that attribute group */
	public Data[] getConfigurationData(SystemObject[] objects, AttributeGroup attributeGroup, Aspect aspect) {
		// The aspect is ignored in this stub.
		return Arrays.stream(objects).map(o -> _daten.get(o.getPid() + " " + attributeGroup.getPid())).toArray(Data[]::new);
	}
}
