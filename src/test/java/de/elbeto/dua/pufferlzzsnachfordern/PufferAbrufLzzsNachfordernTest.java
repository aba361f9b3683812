/*
 * Runs the program in two ways. It starts main in a child JVM to check the printed summary,
 * parameter fallbacks, exit status and the wait for the archive. It also starts the program in
 * this JVM up to initialisierung and reads private fields by reflection to check LZZS resolution,
 * the lanes assigned to each DeLve255 and order creation for new gaps.
 */
package de.elbeto.dua.pufferlzzsnachfordern;

import de.bsvrz.dav.daf.main.config.SystemObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static de.elbeto.dua.pufferlzzsnachfordern.Testumgebung.*;
import static org.junit.jupiter.api.Assertions.*;

class PufferAbrufLzzsNachfordernTest {

	@Test
	void startGibtZusammenfassungAusUndFaelltBeiUngueltigenZahlenAufVorgabenZurueck() throws Exception {
		// The output is read until the summary end marker appears, and then the process is ended.
		String ausgabe = starteProzess("ENDE: Konfigurationszusammenfassung", "-datenverteiler=stubs/datenverteiler.txt",
				"-datenNachforderungInTagen=x", "-minWarteZeitZwischenAbrufVersuchenInStunden=0", "-maxAnzahlAbrufVersuche=-1");
		// The invalid values fall back: x falls back to 40, 0 to 24 and -1 to 10.
		assertTrue(ausgabe.contains("WARNING: Aufrufparameter [-minWarteZeitZwischenAbrufVersuchenInStunden=0] ist ungültig."
				+ " Wert wurde für weitere Berechnung auf [-minWarteZeitZwischenAbrufVersuchenInStunden=24] gesetzt."), ausgabe);
		assertTrue(ausgabe.contains("CONFIG: \n####"), ausgabe);
		assertTrue(ausgabe.contains("0001: lzzs.1\n0002: lzzs.2\n"), ausgabe);
		// The sample file is used without prefix; DE 1 lists three lanes, each line indented six
		// spaces, and DE 2 lists two.
		assertTrue(ausgabe.matches("(?s).*\\d{4}: de\\.1\\.255\n(      \\d{4}: fs\\.1\\.[^\n]*\n){3}.*"), ausgabe);
		assertTrue(ausgabe.matches("(?s).*\\d{4}: de\\.2\\.255\n(      \\d{4}: fs\\.2\\.[^\n]*\n){2}.*"), ausgabe);
		for (String vorgabeUndVerwendung : List.of("[x]\nParameter nach Auswertung (Verwendung): [40]",
				"[0]\nParameter nach Auswertung (Verwendung): [24]", "[-1]\nParameter nach Auswertung (Verwendung): [10]")) {
			assertTrue(ausgabe.contains(vorgabeUndVerwendung), vorgabeUndVerwendung);
		}
		assertTrue(ausgabe.matches("(?s).*Auftragsliste initial.*\n000001: Auftrag .*ENDE: Konfigurationszusammenfassung.*"), ausgabe);
	}

	@Test
	void ohneLzzsEndetDasProgrammMitStatus255() throws Exception {
		// The marker "nie" never appears, so the output is read until the process ends or the
		// 60-second limit is reached. Neither PID resolves to an LZZS, so the program must report
		// the error and exit with status 255.
		String ausgabe = starteProzess("nie", "-datenverteiler=stubs/datenverteiler.txt", "-listePids=gibtEsNicht,de.1.255");
		assertTrue(ausgabe.contains("ERROR: Es konnten keine Objekte vom typ.langZeitZählstelle ermittelt werden!"), ausgabe);
		assertTrue(ausgabe.endsWith("Status 255"), ausgabe);
	}

	/**
	 * Returns the named list field as PIDs: system objects become their PID and strings stay as
	 * they are, so both kinds of list compare against plain string lists.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> liste(PufferAbrufLzzsNachfordern programm, String feld) throws Exception {
		rufe(programm, "ausgabeKonfigurationsZusammenfassung");
		return ((List<Object>) feld(programm, feld).get(programm)).stream()
				.map(o -> o instanceof SystemObject so ? so.getPid() : (String) o).toList();
	}

	@Test
	void lzzsAusPidsUndBereichenJeEinmalUndNurPidsOhneLzzsAlsFehlend() throws Exception {
		Path datei = datei("a", "objekt kb.leer typ.konfigurationsBereich");
		// The PIDs are split at both ";" and ","; alzzs.2 and alzzs.1 are expected in PID order,
		// and only the unknown PID counts as missing.
		PufferAbrufLzzsNachfordern programm = starte(datei, "-listePids=alzzs.2;gibtEsNicht,alzzs.1", "-datenNachforderungInTagen=1");
		assertEquals(List.of("alzzs.1", "alzzs.2"), liste(programm, "_listeLzzsSystemObjekte"));
		assertEquals(List.of("gibtEsNicht"), liste(programm, "_listePidsLzzsNichtVorhanden"));

		// A configuration area adds the LZZS it holds. alzzs.1 is named again but still appears
		// once, and the empty area akb.leer yields no LZZS, so it is the only PID counted as
		// missing.
		programm = starte(datei, "-listePids=akb.lzzs:alzzs.1:akb.leer", "-datenNachforderungInTagen=1");
		assertEquals(List.of("alzzs.1", "alzzs.2"), liste(programm, "_listeLzzsSystemObjekte"));
		assertEquals(List.of("akb.leer"), liste(programm, "_listePidsLzzsNichtVorhanden"));
	}

	@Test
	void fahrstreifenJeDeLve255UndFahrstreifenOhneDeLve255BleibenDraussen() throws Exception {
		// Adds lane fs.2.gegen.2, whose source DE de.3.1 has channel 1, not 255. The lane must not
		// appear under fde.2.255, and no key for a channel-1 DE may appear.
		Path datei = datei("f", "menge mq.2.gegen FahrStreifen fs.2.gegen.1 fs.2.gegen.2", "objekt fs.2.gegen.2 typ.fahrStreifen",
				"daten fs.2.gegen.2 atg.fahrStreifen FahrStreifenQuelle de.3.1", "objekt sm.3 typ.steuerModul", "menge sm.3 Eak eak.3",
				"objekt eak.3 typ.eak", "menge eak.3 De de.3.1", "objekt de.3.1 typ.deLve", "daten de.3.1 atg.de DEKanal 1");
		PufferAbrufLzzsNachfordern programm = starte(datei, "-datenNachforderungInTagen=1");
		// Keys and lanes are turned into PIDs so the map can be compared with a literal.
		Map<String, Set<String>> zuordnung = programm._mapDe255ZuFs.entrySet().stream().collect(Collectors.toMap(
				e -> e.getKey().getPid(), e -> e.getValue().stream().map(SystemObject::getPid).collect(Collectors.toSet())));
		assertEquals(Map.of("fde.1.255", Set.of("ffs.1.in.1", "ffs.1.in.2", "ffs.1.gegen.1"),
				"fde.2.255", Set.of("ffs.2.in.1", "ffs.2.gegen.1")), zuordnung);
	}

	@Test
	void startWartetAufDasArchiv() throws Exception {
		// The archive only becomes available in 2999, so the program stays in its one-minute wait
		// loop.
		String ausgabe = starteProzess("Archiv ist nicht verfügbar", "-datenverteiler=" + datei("w", "archivVerfuegbarAb 2999-01-01T00:00"));
		assertTrue(ausgabe.contains("WARNING: Archiv ist nicht verfügbar. Warte 1 Minute auf Verfügbarkeit..."), ausgabe);
		// No initial step may run while the archive is unavailable.
		assertFalse(ausgabe.contains("Initial"), ausgabe);
	}

	@Test
	@SuppressWarnings("unchecked")
	void neueDatenLueckenBeginnenMitDerErstenStundeDerSpanne() throws Exception {
		PufferAbrufLzzsNachfordern programm = starte(datei("n"), "-datenNachforderungInTagen=1", "-minWarteZeitZwischenAbrufVersuchenInStunden=48");
		VewDeLve255 vewDeLve255 = ((Map<String, VewDeLve255>) feld(programm, "_mapVewDeLve255").get(programm)).get("nde.1.255");
		long beginn = spannenBeginn(1);
		// With a 48-hour wait no hour of the span is old enough. The last interval start then
		// rests one hour before the span, and no orders exist yet.
		assertEquals(beginn - STUNDE, vewDeLve255.getLetzterIntervallBeginn());
		assertEquals(List.of(), auftraege(vewDeLve255));

		// An hour later with a wait of one hour: the hours of the span up to now minus one hour are old enough.
		feld(programm, "_minWarteZeitZwischenAbrufVersuchenInStunden").set(programm, 1);
		long vorher = System.currentTimeMillis();
		// Example: at 10:30 the limit is 09:30. Orders then run hourly from yesterday's midnight
		// through the hour 09:00–10:00, 34 in all. The last one begins before the limit and ends
		// after it, and it becomes the new last interval start.
		rufe(programm, "erzeugeAuftraegeFuerNeueDatenLuecken");
		List<Auftrag> auftraege = auftraege(vewDeLve255);
		Auftrag letzter = auftraege.get(auftraege.size() - 1);
		assertEquals(beginn, auftraege.get(0).getIntervallBeginn());
		assertEquals(letzter.getIntervallBeginn(), vewDeLve255.getLetzterIntervallBeginn());
		// The count equals the number of hours from the first to the last start, so no hour is
		// skipped.
		assertEquals((letzter.getIntervallBeginn() - beginn) / STUNDE + 1, auftraege.size());
		assertTrue(letzter.getIntervallEnde() >= vorher - STUNDE && letzter.getIntervallBeginn() < vorher - STUNDE);
		// Orders start at least a minute after the call and follow one minute apart.
		assertTrue(auftraege.get(0).getAusfuehrungsZeitPunkt() >= vorher + 60000);
		assertEquals(auftraege.get(0).getAusfuehrungsZeitPunkt() + 60000, auftraege.get(1).getAusfuehrungsZeitPunkt());
	}
}
