/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main;

import de.bsvrz.dav.daf.main.config.Aspect;
import de.bsvrz.dav.daf.main.config.AttributeGroup;

public record DataDescription(AttributeGroup attributeGroup, Aspect aspect) {
	@Override
	public String toString() {
		return attributeGroup + " " + aspect;
	}
}
