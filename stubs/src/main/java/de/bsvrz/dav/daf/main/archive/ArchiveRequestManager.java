/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main.archive;

import de.bsvrz.dav.daf.main.DataDescription;
import de.bsvrz.dav.daf.main.Dataset;
import de.bsvrz.dav.daf.main.ReceiveOptions;
import de.bsvrz.dav.daf.main.config.SystemObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The archive system: the data times of the archived datasets per object and data description (archive time = data time). */
public class ArchiveRequestManager {
	/** Key: "pid atg asp". */
	private final Map<String, TreeSet<Long>> _datenZeiten = new HashMap<>();
	private long _verfuegbarAb;

	public void neuerDatensatz(String pidAtgAsp, long datenZeit) {
		_datenZeiten.computeIfAbsent(pidAtgAsp, k -> new TreeSet<>()).add(datenZeit);
	}

	public void setVerfuegbarAb(long zeitpunkt) {
		_verfuegbarAb = zeitpunkt;
	}

	public boolean isArchiveAvailable() {
		// Decided by a time from the file here. The real manager asks whether the archive system
		// can be reached.
		return System.currentTimeMillis() >= _verfuegbarAb;
	}

	public ArchiveDataQueryResult request(ArchiveQueryPriority priority, ArchiveDataSpecification spec) {
		return new ArchiveDataQueryResult(new ArchiveDataStream(datensaetze(spec.object(), spec.dataDescription(),
				spec.timeSpec().intervalStart(), spec.timeSpec().intervalEnd())));
	}

	/** Hands the receiver the archived datasets of the last {@code history} milliseconds at once. */
	public void subscribeReceiver(DatasetReceiverInterface receiver, SystemObject object, DataDescription dataDescription,
			ReceiveOptions options, HistoryTypeParameter historyType, long history) {
		long jetzt = System.currentTimeMillis();
		receiver.update(datensaetze(object, dataDescription, jetzt - history, jetzt).toArray(new Dataset[0]));
	}

	private List<ArchiveData> datensaetze(SystemObject object, DataDescription dataDescription, long von, long bis) {
		TreeSet<Long> zeiten = _datenZeiten.getOrDefault(object.getPid() + " " + dataDescription, new TreeSet<>());
		return zeiten.subSet(von, true, bis, true).stream().map(ArchiveData::new).toList();
	}
}
