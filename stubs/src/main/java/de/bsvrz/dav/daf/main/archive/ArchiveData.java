/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.archive;

import de.bsvrz.dav.daf.main.DataState;
import de.bsvrz.dav.daf.main.Dataset;

/** An archived dataset; the stand-in's archive holds only data times of datasets with data. */
public class ArchiveData implements Dataset {
	private final long _datenZeit;

	public ArchiveData(long datenZeit) {
		_datenZeit = datenZeit;
	}

	@Override
	public long getDataTime() {
		return _datenZeit;
	}

	public DataState getDataType() {
		return DataState.DATA;
	}
}
