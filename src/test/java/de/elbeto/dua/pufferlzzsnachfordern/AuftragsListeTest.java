/*
 * Checks the shared order list: a second order for an interval the same DeLve255 handler already
 * has is dropped, while an order of another handler is kept. Each handler's part list is numbered
 * with five digits and the whole list with six digits, and the latest due time is taken per
 * handler.
 */
package de.elbeto.dua.pufferlzzsnachfordern;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static de.elbeto.dua.pufferlzzsnachfordern.Testumgebung.*;
import static org.junit.jupiter.api.Assertions.*;

class AuftragsListeTest {

	@Test
	void gleichesIntervallUndDeNurEinmalUndListenJeDe() throws Exception {
		ClientDavInterface dav = verbindung("l");
		// A one-day span with a 48-hour wait leaves no hour old enough, so the handlers add no
		// orders of their own and each part list holds only the orders added below.
		VewDeLve255 vew1 = new VewDeLve255(dav, dav.getDataModel().getObject("lde.1.255"), Set.of(dav.getDataModel().getObject("lfs.1.in.1")), 1, 48, 10);
		VewDeLve255 vew2 = new VewDeLve255(dav, dav.getDataModel().getObject("lde.2.255"), Set.of(dav.getDataModel().getObject("lfs.2.in.1")), 1, 48, 10);
		AuftragsListe auftragsListe = AuftragsListe.getInstanz();
		long t = System.currentTimeMillis() + STUNDE;
		long beginn = spannenBeginn(1);
		Auftrag a1 = new Auftrag(t, beginn, beginn + STUNDE, 1, vew1);
		Auftrag a2 = new Auftrag(t + 60000, beginn + STUNDE, beginn + 2 * STUNDE, 1, vew1);
		Auftrag b = new Auftrag(t, beginn, beginn + STUNDE, 1, vew2);
		auftragsListe.addAuftrag(a1);
		// Same handler and interval as a1, due later, with attempt count 3: it is expected to be
		// dropped, so the latest due time of vew1 is a2's t + 60000, not t + 120000.
		auftragsListe.addAuftrag(new Auftrag(t + 120000, beginn, beginn + STUNDE, 3, vew1));
		auftragsListe.addAuftrag(a2);
		auftragsListe.addAuftrag(b);

		assertEquals(String.format("00001: %s%n00002: %s%n", a1, a2), auftragsListe.ausgabeTeilListe(vew1));
		assertEquals(String.format("00001: %s%n", b), auftragsListe.ausgabeTeilListe(vew2));
		String gesamtListe = auftragsListe.ausgabeGesamtListe();
		// The whole list is the singleton shared with other tests, so the pattern accepts any
		// numbered lines before and after a2.
		assertTrue(gesamtListe.matches(String.format("(?s)(\\d{6}: .*\n)*\\d{6}: \\Q%s\\E\n(\\d{6}: .*\n)*", a2)), gesamtListe);
		assertEquals(t + 60000, auftragsListe.ermittleSpaetestenAusfuehrungsZeitPunkt(vew1));
	}
}
