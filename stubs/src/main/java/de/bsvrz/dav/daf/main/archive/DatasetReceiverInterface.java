/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.archive;

import de.bsvrz.dav.daf.main.Dataset;

public interface DatasetReceiverInterface {
	void update(Dataset[] datasets);
}
