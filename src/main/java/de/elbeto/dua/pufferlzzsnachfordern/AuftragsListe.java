package de.elbeto.dua.pufferlzzsnachfordern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class AuftragsListe {
    private static final AuftragsListe dieEinzigeInstanz = new AuftragsListe();
    /**
     * Ordered by due time, then by the text of VewDeLve255. Two orders with the same due time and
     * the same text count as equal, so the set keeps only the first one and add ignores the
     * second.
     */
    private static final NavigableSet<Auftrag> _listeAuftraege =
        new ConcurrentSkipListSet<>(Comparator.comparing(Auftrag::getAusfuehrungsZeitPunkt)
            .thenComparing(a -> a.getVewDeLve255().toString()));

    private AuftragsListe() {}

    public static AuftragsListe getInstanz() {
        return dieEinzigeInstanz;
    }

    public void addAuftrag(Auftrag auftrag) {
        // Vor dem Speichern in der globalen Auftragsliste sollte erst sichergestellt werden, dass derselbe Auftrag
        // nicht bereits vorhanden sein könnte. Das ist in einer Parallelen Bearbeitung der Liste der Auftraege
        // ansonsten wohl nicht 100 % sichergestellt und wäre durch synchronized zu erzwingen.
        if (!istAuftragBereitsVorhanden(auftrag)) {
            _listeAuftraege.add(auftrag);
        }
    }

    public String ausgabeGesamtListe() {
        StringBuilder sb = new StringBuilder();
        int m = 0;
        for (Auftrag auftrag : holeKopieAuftragsListe()) {
            sb.append(String.format("%06d: %s%n", ++m, auftrag));
        }
        return sb.toString();
    }

    public String ausgabeTeilListe(VewDeLve255 vewDeLve255) {
        StringBuilder sb = new StringBuilder();
        int m = 0;
        for (Auftrag auftrag : holeKopieAuftragsListe()) {
            // Matches on _deLve255 rather than on the VewDeLve255 object, so orders from other
            // objects for the same DE are listed too.
            if (auftrag.getVewDeLve255()._deLve255.equals(vewDeLve255._deLve255)) {
                sb.append(String.format("%05d: %s%n", ++m, auftrag));
            }
        }
        return sb.toString();
    }

    /**
     * Iteration runs in ascending due order, so the last match is the latest due time for this DE.
     * With no match the current time is returned.
     */
    public long ermittleSpaetestenAusfuehrungsZeitPunkt(VewDeLve255 vewDeLve255) {
        long letzterAusfuehrungsZeitPunkt = System.currentTimeMillis();
        for (Auftrag auftrag : _listeAuftraege) {
            if (auftrag.getVewDeLve255()._deLve255.equals(vewDeLve255._deLve255)) {
                letzterAusfuehrungsZeitPunkt = auftrag.getAusfuehrungsZeitPunkt();
            }
        }
        return letzterAusfuehrungsZeitPunkt;
    }

    public boolean hatNochAuftraege() {
        return !_listeAuftraege.isEmpty();
    }

    /**
     * Snapshot as a new list in due order, so callers can iterate or format it while other threads
     * keep adding and polling.
     */
    public List<Auftrag> holeKopieAuftragsListe() {
        List<Auftrag> listeKopieAuftraege = new ArrayList<>();
        listeKopieAuftraege.addAll(_listeAuftraege);
        return listeKopieAuftraege;
    }

    /**
     * Returns null when the list is empty or the earliest order is not yet due. Only an order
     * strictly before now is removed, and only one per call.
     */
    public Auftrag holeNaechstenAuftrag() {
        Auftrag naechsterAuftrag = null;
        if (!_listeAuftraege.isEmpty()) {
            if (_listeAuftraege.first().getAusfuehrungsZeitPunkt() < System.currentTimeMillis()) {
                // es gibt einen Auftrag der schon hätte ausgeführt werden sollen oder zumindest darf.
                naechsterAuftrag = _listeAuftraege.pollFirst();
            }
        }
        return naechsterAuftrag;
    }

    /**
     * Linear scan that compares only intervals and _deLve255, independent of the ordering used by
     * the set.
     */
    public boolean istAuftragBereitsVorhanden(Auftrag auftrag) {
        for (Auftrag auftragInListe : _listeAuftraege) {
            if (sindAuftraegeIdentisch(auftragInListe, auftrag)) {
                // Es gibt diesen Auftrag bereits
                return true;
            }
        }
        // ein identischer Auftrag wurde noch nicht gefunden.
        return false;
    }

    /**
     * Zwei Aufträge werden als identisch gewertet, wenn deren Abrufintervalle und DE Lve255 identisch sind. Die
     * Anzahl an Abrufversuchen ist dabei irrelevant.
     */
    public boolean sindAuftraegeIdentisch(Auftrag a1, Auftrag a2) {
        if (a1.getIntervallBeginn() == a2.getIntervallBeginn() && a1.getIntervallEnde() == a2.getIntervallEnde()
            && a1.getVewDeLve255()._deLve255.equals(a2.getVewDeLve255()._deLve255)) {
            return true;
        }
        return false;
    }

}
