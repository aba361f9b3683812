/*
 * Auftrag holds one fetch job: when it should run, the time interval to fetch, and how many fetch
 * attempts came before, tied to its VewDeLve255. All values are fixed at construction, and running
 * the job is handed back to that VewDeLve255.
 */
package de.elbeto.dua.pufferlzzsnachfordern;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Auftrag {
    private final long _ausfuehrungsZeitPunkt;
    /**
     * Used only by toString to render the three millisecond timestamps in local time.
     */
    SimpleDateFormat _datumsFormatierer = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS");
    private final long _intervallBeginn;
    private final long _intervallEnde;
    /**
     * Shown in toString but ignored when AuftragsListe checks two jobs for duplicates.
     */
    private final int _aktAnzahlAbrufVersuche;
    private final VewDeLve255 _vewDeLve255;

    public Auftrag(long ausfuehrungsZeitpunkt, long intervallBeginn, long intervallEnde, int aktAnzahlAbrufVersuche,
                   VewDeLve255 vewDeLve255) {
        _ausfuehrungsZeitPunkt = ausfuehrungsZeitpunkt;
        _intervallBeginn = intervallBeginn;
        _intervallEnde = intervallEnde;
        _aktAnzahlAbrufVersuche = aktAnzahlAbrufVersuche;
        _vewDeLve255 = vewDeLve255;
    }

    /**
     * The job does no work itself, so its VewDeLve255 decides what a run means.
     */
    public void ausfuehren() {
        // Die Auftragsausführung wird an das Objekt VewDeLve255 in dem der Auftrag enthalten ist weiter gereicht.
        _vewDeLve255.ausfuehren(this);
    }

    public int getAktAnzahlAbrufVersuche() {
        return _aktAnzahlAbrufVersuche;
    }

    public long getAusfuehrungsZeitPunkt() {
        return _ausfuehrungsZeitPunkt;
    }

    public long getIntervallBeginn() {
        return _intervallBeginn;
    }

    public long getIntervallEnde() {
        return _intervallEnde;
    }

    public VewDeLve255 getVewDeLve255() {
        return _vewDeLve255;
    }

    @Override
    public String toString() {
        // The %3d pads the attempt count to three characters, so 2 prints as "  2".
        return String.format("Auftrag (%3d Versuch) Ausführung am/um %s: Intervall %s - %s für %s",
                             _aktAnzahlAbrufVersuche,
                             _datumsFormatierer.format(new Date(_ausfuehrungsZeitPunkt)),
                             _datumsFormatierer.format(new Date(_intervallBeginn)),
                             _datumsFormatierer.format(new Date(_intervallEnde)),
                             _vewDeLve255.getPid());
    }

}
