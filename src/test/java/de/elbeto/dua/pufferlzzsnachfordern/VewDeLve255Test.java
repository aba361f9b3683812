/*
 * Tests the DeLve255 handler against archive data written into the connection file or added later.
 * The constructor queues one order per missing hour, spaced a minute apart. Executing an order
 * sends a buffer request only for an hour that still has no data, and requeues the order until the
 * attempt limit is reached. Duplicate and missing sender registrations produce warnings.
 */
package de.elbeto.dua.pufferlzzsnachfordern;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.dav.daf.main.Dataset;
import de.bsvrz.dav.daf.main.archive.ArchiveData;
import de.bsvrz.dav.daf.main.config.DataModel;
import de.bsvrz.dav.daf.main.config.SystemObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static de.elbeto.dua.pufferlzzsnachfordern.Testumgebung.*;
import static org.junit.jupiter.api.Assertions.*;

class VewDeLve255Test {
	/**
	 * The data description of the lane archive. It is padded with spaces so it fits between a PID
	 * and the times of an "archiv" line; it is stripped to form the key for neuerDatensatz.
	 */
	private static final String ARCHIV = " atg.verkehrsDatenLangZeitIntervall asp.externeErfassung ";

	/** For the DeLve255 of control module 1 and its three lanes, as initialisierung builds it. */
	private static VewDeLve255 vewDeLve255(ClientDavInterface dav, String praefix, int tage, int warteZeit, int maxVersuche) {
		DataModel konfiguration = dav.getDataModel();
		Set<SystemObject> mengeFs = Set.of(konfiguration.getObject(praefix + "fs.1.in.1"), konfiguration.getObject(praefix + "fs.1.in.2"),
				konfiguration.getObject(praefix + "fs.1.gegen.1"));
		return new VewDeLve255(dav, konfiguration.getObject(praefix + "de.1.255"), mengeFs, tage, warteZeit, maxVersuche);
	}

	@Test
	void initialJeFehlendeStundeEinAuftragImMinutenabstand() throws Exception {
		long beginn = spannenBeginn(1);
		// fs.1.in.1 has data at hour 1 of the span and one hour before the span. fs.1.gegen.1 has
		// data at hour 3.
		ClientDavInterface dav = verbindung("i", "archiv fs.1.in.1" + ARCHIV + zeit(beginn + STUNDE) + " " + zeit(beginn - STUNDE),
				"archiv fs.1.gegen.1" + ARCHIV + zeit(beginn + 3 * STUNDE));
		long vorher = System.currentTimeMillis();
		VewDeLve255 vewDeLve255 = vewDeLve255(dav, "i", 1, 3, 10);
		List<Long> erwartet = new ArrayList<>();
		for (long intervallBeginn = beginn; intervallBeginn < vorher - 3 * STUNDE; intervallBeginn += STUNDE) {
			// An hour counts as present when any one lane has data. Hours 1 and 3 get no order,
			// and the record before the span changes nothing.
			if (intervallBeginn != beginn + STUNDE && intervallBeginn != beginn + 3 * STUNDE) {
				erwartet.add(intervallBeginn);
			}
		}
		List<Auftrag> auftraege = auftraege(vewDeLve255);
		assertEquals(erwartet, auftraege.stream().map(Auftrag::getIntervallBeginn).toList());
		long ersterAusfuehrungsZeitPunkt = auftraege.get(0).getAusfuehrungsZeitPunkt();
		assertEquals(0, ersterAusfuehrungsZeitPunkt % 60000);
		// The first order falls on a whole minute, nine to ten minutes after start.
		assertTrue(ersterAusfuehrungsZeitPunkt > vorher + 540000 && ersterAusfuehrungsZeitPunkt <= System.currentTimeMillis() + 600000);
		for (Auftrag auftrag : auftraege) {
			// Each hour after the span start adds one minute, skipped hours included. Example: the
			// hour beginn + 2 h is due 120000 ms after the first order, although hour 1 has no
			// order.
			assertEquals(ersterAusfuehrungsZeitPunkt + (auftrag.getIntervallBeginn() - beginn) / 60, auftrag.getAusfuehrungsZeitPunkt());
			assertEquals(auftrag.getIntervallBeginn() + STUNDE, auftrag.getIntervallEnde());
			assertEquals(1, auftrag.getAktAnzahlAbrufVersuche());
		}
	}

	@Test
	void zweiterSenderUndSendenOhneAnmeldungGebenWarnungen() throws Throwable {
		// Another application already sends on this data description. Registration therefore
		// fails, and the handler never gains a registration of its own to send with.
		ClientDavInterface dav = verbindung("s", "sender de.1.255 atg.tlsLveAbrufPufferInhalt asp.tlsAbruf");
		long beginn = spannenBeginn(1);
		// An array holds the handler because the lambda needs an effectively final variable.
		// Creating and executing both run inside the capture, so both warnings are read.
		VewDeLve255[] vewDeLve255 = new VewDeLve255[1];
		String ausgabe = ausgabe(() -> {
			vewDeLve255[0] = vewDeLve255(dav, "s", 1, 48, 10);
			new Auftrag(System.currentTimeMillis(), beginn, beginn + STUNDE, 1, vewDeLve255[0]).ausfuehren();
		});
		assertTrue(ausgabe.contains("WARNING: Doppelanmeldung für [sde.1.255]"), ausgabe);
		assertTrue(ausgabe.contains("WARNING: Sendeversuch für Pufferabfrage wegen fehlender Sendeanmeldung fehlgeschlagen"), ausgabe);
		assertFalse(ausgabe.contains("Gesendet"), ausgabe);
		// The failed send puts the order back with attempt count 2.
		assertEquals(2, auftraege(vewDeLve255[0]).get(0).getAktAnzahlAbrufVersuche());
	}

	@Test
	void faelligeAuftraegeSendenBisZurHoechstzahlDerVersucheUndNurFuerFehlendeStunden() throws Throwable {
		long beginn = spannenBeginn(1);
		ClientDavInterface dav = verbindung("m");
		VewDeLve255 vewDeLve255 = vewDeLve255(dav, "m", 1, 48, 1);
		// Data of the third hour reach the archive after the start.
		dav.getArchive().neuerDatensatz("mfs.1.in.2" + ARCHIV.stripTrailing(), beginn + 2 * STUNDE);
		AuftragsListe auftragsListe = AuftragsListe.getInstanz();
		// Both orders are due one second ago, so the loop takes them and stops once only future
		// orders remain.
		long faellig = System.currentTimeMillis() - 1000;
		auftragsListe.addAuftrag(new Auftrag(faellig, beginn, beginn + STUNDE, 1, vewDeLve255));
		auftragsListe.addAuftrag(new Auftrag(faellig + 1, beginn + 2 * STUNDE, beginn + 3 * STUNDE, 1, vewDeLve255));
		String ausgabe = ausgabe(() -> {
			Auftrag auftrag;
			while ((auftrag = auftragsListe.holeNaechstenAuftrag()) != null) {
				auftrag.ausfuehren();
			}
		});
		String gesendet = "Gesendet an mde.1.255 atg.tlsLveAbrufPufferInhalt asp.tlsAbruf: {Zeitpunkt=" + zeit(beginn) + ", Anzahl=1}\n";
		// The number of split parts minus one counts the sends: exactly one, for the first hour.
		// The third hour's data reached the archive after construction and still prevents the
		// send.
		assertEquals(1, ausgabe.split("Gesendet").length - 1, ausgabe);
		assertTrue(ausgabe.contains(gesendet), ausgabe);

		List<Auftrag> folgeAuftraege = auftraege(vewDeLve255);
		assertEquals(1, folgeAuftraege.size());
		Auftrag folgeAuftrag = folgeAuftraege.get(0);
		// The follow-up is due at the old due time plus the 48-hour wait, not now plus 48 hours.
		assertEquals(List.of(2, beginn, faellig + 48 * STUNDE), List.of(folgeAuftrag.getAktAnzahlAbrufVersuche(),
				folgeAuftrag.getIntervallBeginn(), folgeAuftrag.getAusfuehrungsZeitPunkt()));
		// With a limit of 1, the second attempt sends nothing.
		assertFalse(ausgabe(folgeAuftrag::ausfuehren).contains("Gesendet"));
	}

	@Test
	void archivDatenZeitenWerdenGemerktUndAlteVergessen() throws Exception {
		VewDeLve255 vewDeLve255 = vewDeLve255(verbindung("u"), "u", 1, 48, 10);
		long beginn = spannenBeginn(1);
		long alt = beginn - 3 * 24 * STUNDE;
		// The handler receives data times for the span start and for three days before, which lies
		// outside the one-day span.
		vewDeLve255.update(new Dataset[] { new ArchiveData(beginn), new ArchiveData(alt) });
		new Auftrag(System.currentTimeMillis(), beginn, beginn + STUNDE, 1, vewDeLve255).ausfuehren();
		new Auftrag(System.currentTimeMillis(), alt, alt + STUNDE, 1, vewDeLve255).ausfuehren();
		// Only the order for the old hour gets a follow-up, because the data time before the span
		// does not count as present.
		assertEquals(List.of(alt), auftraege(vewDeLve255).stream().map(Auftrag::getIntervallBeginn).toList());
	}
}
