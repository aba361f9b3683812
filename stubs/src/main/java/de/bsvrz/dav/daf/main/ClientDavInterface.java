/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main;

import de.bsvrz.dav.daf.main.archive.ArchiveRequestManager;
import de.bsvrz.dav.daf.main.config.AttributeGroup;
import de.bsvrz.dav.daf.main.config.DataModel;
import de.bsvrz.dav.daf.main.config.SystemObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The connection; no server: configuration, archive and other senders come from a text file (format in the README). */
public class ClientDavInterface {
	private final DataModel _konfiguration = new DataModel();
	private final ArchiveRequestManager _archiv = new ArchiveRequestManager();
	/** Sender registrations of this connection, as "pid atg asp". */
	private final Set<String> _anmeldungen = new HashSet<>();
	/** Sender registrations of other applications, from the lines "sender". */
	private final Set<String> _fremdeAnmeldungen = new HashSet<>();

	public ClientDavInterface(Path datei) throws IOException {
		List<String[]> zeilen = new ArrayList<>();
		for (String zeile : Files.readAllLines(datei)) {
			String text = zeile.replaceFirst("#.*", "").trim();
			if (!text.isEmpty()) {
				zeilen.add(text.split("\\s+"));
			}
		}
		// Objects first, so that any line may refer to an object declared further down.
		zeilen.stream().filter(f -> f[0].equals("objekt")).forEach(f -> _konfiguration.neuesObjekt(f[1], f[2]));
		for (String[] f : zeilen) {
			switch (f[0]) {
				case "objekt" -> {
					if (f.length > 3) {
						_konfiguration.neuesObjektImBereich(f[1], f[3]);
					}
				}
				case "menge" -> _konfiguration.neueMenge(f[1], f[2], Arrays.asList(f).subList(3, f.length));
				case "daten" -> _konfiguration.neuerWert(f[1], f[2], f[3], f[4]);
				case "archiv" -> {
					for (int i = 4; i < f.length; i++) {
						_archiv.neuerDatensatz(f[1] + " " + f[2] + " " + f[3], zeitpunkt(f[i]));
					}
				}
				case "archivVerfuegbarAb" -> _archiv.setVerfuegbarAb(zeitpunkt(f[1]));
				case "sender" -> _fremdeAnmeldungen.add(f[1] + " " + f[2] + " " + f[3]);
				default -> throw new IOException(datei + ": unbekannte Zeile: " + String.join(" ", f));
			}
		}
	}

	private static long zeitpunkt(String text) {
		return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public DataModel getDataModel() {
		return _konfiguration;
	}

	public ArchiveRequestManager getArchive() {
		return _archiv;
	}

	public void subscribeSender(ClientSenderInterface sender, SystemObject object, DataDescription dataDescription, SenderRole role)
			throws OneSubscriptionPerSendData {
		String anmeldung = object.getPid() + " " + dataDescription;
		if (_fremdeAnmeldungen.contains(anmeldung) || !_anmeldungen.add(anmeldung)) {
			throw new OneSubscriptionPerSendData("Es gibt schon einen Sender für " + anmeldung);
		}
	}

	/**
	 * The attribute group is ignored here, so the Data starts empty. The real connection lays the
	 * data out after the group.
	 */
	public Data createData(AttributeGroup attributeGroup) {
		return new Data(_konfiguration);
	}

	public void sendData(ResultData result) throws SendSubscriptionNotConfirmed {
		String anmeldung = result.object().getPid() + " " + result.dataDescription();
		if (!_anmeldungen.contains(anmeldung)) {
			throw new SendSubscriptionNotConfirmed("Keine Sendeanmeldung für " + anmeldung);
		}
		// Prints instead of sending to the Datenverteiler. Tests search the output for this line.
		System.out.println("Gesendet an " + anmeldung + ": " + result.data());
	}
}
