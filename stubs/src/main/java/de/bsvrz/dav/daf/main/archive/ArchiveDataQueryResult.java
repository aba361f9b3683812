/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.archive;

public class ArchiveDataQueryResult {
	private final ArchiveDataStream[] _streams;

	ArchiveDataQueryResult(ArchiveDataStream... streams) {
		_streams = streams;
	}

	public boolean isRequestSuccessful() throws InterruptedException {
		// Always true here, while a real archive query can fail.
		return true;
	}

	public ArchiveDataStream[] getStreams() throws InterruptedException {
		return _streams;
	}
}
