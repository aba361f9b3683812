/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.archive;

public enum ArchiveOrder {
	BY_INDEX
}
