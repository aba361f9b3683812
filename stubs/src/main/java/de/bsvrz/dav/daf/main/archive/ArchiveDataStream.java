/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.archive;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ArchiveDataStream {
	private final Iterator<ArchiveData> _datensaetze;

	ArchiveDataStream(List<ArchiveData> datensaetze) {
		_datensaetze = datensaetze.iterator();
	}

	/** @return the next dataset in time order, null after the last */
	public ArchiveData take() throws InterruptedException, IOException {
		return _datensaetze.hasNext() ? _datensaetze.next() : null;
	}
}
