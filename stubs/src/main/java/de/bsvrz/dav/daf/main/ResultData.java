/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main;

import de.bsvrz.dav.daf.main.config.SystemObject;

public record ResultData(SystemObject object, DataDescription dataDescription, long dataTime, Data data, boolean delayed) {
}
