/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

public class AttributeGroup extends SystemObject {
	public AttributeGroup(String pid) {
		super(pid, "typ.attributgruppe");
	}
}
