/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.config;

public class Aspect extends SystemObject {
	public Aspect(String pid) {
		super(pid, "typ.aspekt");
	}
}
