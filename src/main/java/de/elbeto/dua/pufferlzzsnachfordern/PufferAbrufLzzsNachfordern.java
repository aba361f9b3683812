/*
 * Resolves long-term counting stations (typ.langZeitZählstelle) from the -listePids parameter,
 * follows each station's lanes to their lane data units (DeLve), and groups those lanes under the
 * channel-255 DeLve of their control module. For each such DeLve255 it builds a VewDeLve255 and
 * stores it in _mapVewDeLve255. It then loops forever, running whatever job the AuftragsListe
 * singleton hands out and, once the program has run for an hour, adding hourly jobs for intervals
 * that have become old enough. The call order matters: initialize must set the data model first,
 * then the PID list is resolved, then the lane maps and the VewDeLve255 objects are built, then
 * the job loop starts.
 */
package de.elbeto.dua.pufferlzzsnachfordern;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.dav.daf.main.Data;
import de.bsvrz.dav.daf.main.config.Aspect;
import de.bsvrz.dav.daf.main.config.AttributeGroup;
import de.bsvrz.dav.daf.main.config.ConfigurationArea;
import de.bsvrz.dav.daf.main.config.ConfigurationObject;
import de.bsvrz.dav.daf.main.config.DataModel;
import de.bsvrz.dav.daf.main.config.NonMutableSet;
import de.bsvrz.dav.daf.main.config.SystemObject;
import de.bsvrz.sys.funclib.application.StandardApplication;
import de.bsvrz.sys.funclib.application.StandardApplicationRunner;
import de.bsvrz.sys.funclib.commandLineArgs.ArgumentList;
import de.bsvrz.sys.funclib.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Implementing StandardApplication lets StandardApplicationRunner pass in the command-line
 * arguments and the data distributor connection.
 */
public class PufferAbrufLzzsNachfordern implements StandardApplication {

	/** Wartezeit in Millisekunden, falls momentan keine Aufträge vorhanden sind
	 * bis zum Start des nächsten Versuches */
	private static final long WARTEZEIT_AUF_NAECHSTEN_AUFTRAG = 60000; //60 Sekunden

	/**
	 * Added to a DeLve255's latest scheduled execution time, so a newly created job is scheduled
	 * one minute after that time.
	 */
	private static final long EINE_MINUTE_IN_MILLISEKUNDEN = 60000;

	/**
	 * Both the length of each requested data interval and the step from one interval begin to the
	 * next; it is also the delay after start before the first gap check.
	 */
	private static final long EINE_STUNDE_IN_MILLISEKUNDEN = 3600000;

	/** DEBUG-output. */
	private static Debug debug;

	/**
	 * Liste, die entweder "alle" oder eine Aufzählung von PIDs für typ.langZeitZählstelle oder
	 * ConfigurationAreas, die typ.langZeitZählstelle beinhalten liefert.
	 */
	private List<String> _listePidsLzzs = new ArrayList<>();

	/** Liste der aus dem Aufrufparameter ermittelten LZZS-Systemobjekte. */
	private final List<SystemObject> _listeLzzsSystemObjekte = new ArrayList<>();

	/**
	 * Parameter PIDs that yielded no used station object; they are only listed in the
	 * configuration summary.
	 */
	private final List<String> _listePidsLzzsNichtVorhanden = new ArrayList<>();

	/**
	 * Filled once in initialisierung, one entry per DeLve255, and walked by
	 * erzeugeAuftraegeFuerNeueDatenLuecken on every gap check.
	 */
	private final Map<String, VewDeLve255> _mapVewDeLve255 = new HashMap<>(); // Key=Pid

	/** Verbindung zum Datenverteiler. */
	private ClientDavInterface _dav;
	/** Zugriff auf die Daten der Konfiguration. */
	private DataModel _konfiguration;

	/** Inhalt des Aufrufparameters -listePids=alle (Default) */
	private String _listePidsLzzsAufrufParameter;

	/**
	 * DeLve255 to the lanes whose data it collects.
	 */
	Map<SystemObject, Set<SystemObject>> _mapDe255ZuFs;
	/**
	 * Maps each DeLve with a channel other than 255 to the channel-255 DeLve found on the same
	 * control module.
	 */
	Map<SystemObject, SystemObject> _mapDeLveZuDe255;
	/**
	 * Maps each FahrStreifenQuelle to its lane; if two lanes name the same source, the lane
	 * processed last replaces the earlier one.
	 */
	Map<SystemObject, SystemObject> _mapDeLveZuFs;


	/** Nachforderungszeitraum. Inhalt des Aufrufparameters -datenNachforderungInTagen=40 (Default) in Tagen */
	private int _datenNachforderungInTagen;
	/**
	 * The raw parameter text is kept so the summary can show it next to the value actually used;
	 * the same holds for the two fields below.
	 */
	private String _datenNachforderungInTagenAufrufParameter;

	/** Minimale Wartezeit zwischen Abrufversuchen für einen Auftrag. Inhalt des Aufrufparameters
	 * -minWarteZeitZwischenAbrufVersuchenInStunden=24 (Default) in Stunden. */
	private int _minWarteZeitZwischenAbrufVersuchenInStunden;
	private String _minWarteZeitZwischenAbrufVersuchenInStundenAufrufParameter;

	/** Maximale Anzahl von Abruf-Versuchen nach denen ein Auftrag aus der Liste entfernt wird. Inhalt
	 * des Aufrufparameters -maxAnzahlAbrufVersuche (10) als int-Wert. */
	private int _maxAnzahlAbrufVersuche;
	private String _maxAnzahlAbrufVersucheAufrufParameter;


	/**
	 * By the time the runner returns, the connection and the data model must be set, because the
	 * PID evaluation reads _konfiguration straight away.
	 */
	public static void main(final String[] args) {

		final PufferAbrufLzzsNachfordern pufferAbrufLzzsNachfordern = new PufferAbrufLzzsNachfordern();
		try {
			StandardApplicationRunner.run(pufferAbrufLzzsNachfordern, args);
			debug = Debug.getLogger();
			//Liste mit PIDs aus dem Aufrufparameter wird ausgewertet und die Liste mit den SystemObjekten
			//gefüllt
			pufferAbrufLzzsNachfordern.auswertungAufrufParameterListePids();
			pufferAbrufLzzsNachfordern.initialisierung();
			// The summary is logged only after initialisierung, because it prints the lane maps,
			// and those are null before then.
			debug.config(pufferAbrufLzzsNachfordern.ausgabeKonfigurationsZusammenfassung());
		} catch (final RuntimeException re) {
			re.printStackTrace();
			debug.error(String.format("%n=================================================================%n"
					+ "Programm 'PufferAbruf Langzeitdaten nachfordern' wegen unerwartetem Fehler beendet...%n"
					+ "=================================================================%n"));
			System.exit(-1);

		}

		// run never returns, so this call keeps the process alive.
		pufferAbrufLzzsNachfordern.run();
	}

	/**
	 * Builds a multi-line text with one numbered section each for missing PIDs, used stations,
	 * DeLve255-to-lane groups, the three numeric parameters and the initial job list; entries are
	 * numbered as "0001: pid".
	 */
	private String ausgabeKonfigurationsZusammenfassung() {
		StringBuilder sb = new StringBuilder();

		//Liste sortieren für Ausgabe
		_listeLzzsSystemObjekte.sort(Comparator.comparing(SystemObject::getPid));
		_listePidsLzzsNichtVorhanden.sort(String::compareTo);

		sb.append(System.lineSeparator() + "####################################################################################"
				+ System.lineSeparator());
		sb.append("START: Konfigurationszusammenfassung für PufferAbrufLzzsNachfordern" + System.lineSeparator());
		sb.append("####################################################################################"
				+ System.lineSeparator());

		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append("Im Aufrufparameter angegebene PIDs, zu denen keine SystemObjekte existieren"
				+ System.lineSeparator());
		sb.append("===================================================================================="
				+ System.lineSeparator());

		int i = 0;
		for(String pid: _listePidsLzzsNichtVorhanden) {
			sb.append(String.format("%04d: %s%n", ++i, pid));
		}

		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append("Liste der PIDs der verwendeten Systemobjekte"
				+ System.lineSeparator());
		sb.append("===================================================================================="
				+ System.lineSeparator());

		int j = 0;
		for (SystemObject so : _listeLzzsSystemObjekte) {
			sb.append(String.format("%04d: %s%n", ++j, so.getPidOrNameOrId()));
		}

		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append("Liste der DeLve255 zum Pufferabruf und den zugeordneten Fahrstreifenobjekten"
				+ System.lineSeparator());
		sb.append("===================================================================================="
				+ System.lineSeparator());

		int k = 0;
		// This is a HashMap, so the DeLve255 entries appear in no fixed order, unlike the two
		// sorted lists above.
		for(SystemObject soDeLve255:_mapDe255ZuFs.keySet()) {
			sb.append(String.format("%04d: %s%n", ++k, soDeLve255.getPidOrNameOrId()));
			int l =0 ;
			for(SystemObject soFs: _mapDe255ZuFs.get(soDeLve255)) {
				sb.append(String.format("      %04d: %s%n", ++l, soFs.getPidOrNameOrId()));
			}
		}

		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append("Aufrufparameter -datenNachforderungInTagen=..." + System.lineSeparator());
		sb.append("===================================================================================="
				+ System.lineSeparator());

		sb.append(String.format("Parameter beim Aufruf (Vorgabe)       : [%s]%n",
				_datenNachforderungInTagenAufrufParameter));
		sb.append(String.format("Parameter nach Auswertung (Verwendung): [%s]%n",
				_datenNachforderungInTagen));

		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append("Aufrufparameter -minWarteZeitZwischenAbrufVersuchenInStunden=..."
				+ System.lineSeparator());
		sb.append("===================================================================================="
				+ System.lineSeparator());

		sb.append(String.format("Parameter beim Aufruf (Vorgabe)       : [%s]%n",
				_minWarteZeitZwischenAbrufVersuchenInStundenAufrufParameter));
		sb.append(String.format("Parameter nach Auswertung (Verwendung): [%s]%n",
				_minWarteZeitZwischenAbrufVersuchenInStunden));

		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append("Aufrufparameter -maxAnzahlAbrufVersuche=..."
				+ System.lineSeparator());
		sb.append("===================================================================================="
				+ System.lineSeparator());

		sb.append(String.format("Parameter beim Aufruf (Vorgabe)       : [%s]%n",
				_maxAnzahlAbrufVersucheAufrufParameter));
		sb.append(String.format("Parameter nach Auswertung (Verwendung): [%s]%n",
				_maxAnzahlAbrufVersuche));
		sb.append("===================================================================================="
				+ System.lineSeparator());

		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append("Auftragsliste initial..."
				+ System.lineSeparator());
		sb.append("===================================================================================="
				+ System.lineSeparator());
		sb.append(AuftragsListe.getInstanz().ausgabeGesamtListe());
		sb.append(System.lineSeparator());


		sb.append("####################################################################################"
				+ System.lineSeparator());
		sb.append("ENDE: Konfigurationszusammenfassung für PufferAbrufLzzsNachfordern" + System.lineSeparator());
		sb.append("####################################################################################"
				+ System.lineSeparator());

		return sb.toString();
	}

	/**
	 * Liest den Inhalt des Aufrufparameters -listePids= aus, ob "alle" oder eine
	 * Auflistung einzelner Objekte, für die Nachgefordert werden sollen.
	 */
	private void auswertungAufrufParameterListePids() {
		try{
			// Splits on colon, comma or semicolon without trimming, so "a,b;c" gives [a, b, c],
			// while "a, b" gives " b", which matches no PID; the resulting list has a fixed size.
			_listePidsLzzs = Arrays.asList(_listePidsLzzsAufrufParameter.split("(:|,|;)"));

			// A PID that resolves to nothing falls through to Stream.empty(), because instanceof
			// is false for null.
			_listePidsLzzs.stream()
			.map(s -> _konfiguration.getObject(s))
			.distinct()
			.flatMap(o -> {
				if (o instanceof ConfigurationArea) {
					// A configuration area contributes every current object of the station type
					// that it contains, rather than itself.
					return ((ConfigurationArea) o).getCurrentObjects().stream().filter(so -> so.isOfType("typ.langZeitZählstelle"));
				}
				if (o instanceof SystemObject && o.isOfType("typ.langZeitZählstelle")) {
					return Stream.of(o);
				}
				return Stream.empty();
			})
			.distinct().forEach(_listeLzzsSystemObjekte::add);


			// A second pass over all stations of the type catches PIDs that the lookup above
			// missed and handles "alle"; the contains check keeps the list free of duplicates.
			List<SystemObject> listeAlleLzzsSystemObjekte = _konfiguration.getType("typ.langZeitZählstelle").getElements();
			//Wenn EIN Objekt = "alle", dann werden alle LZZS notiert
			boolean isAlle = _listePidsLzzs.size() == 1 && _listePidsLzzs.get(0).equals("alle");
			for(SystemObject so: listeAlleLzzsSystemObjekte){
				//Ein LZZS wird notiert, wenn:
				//1. der Aufrufparameter enthält LEDIGLICH das Wort "alle"
				//2. das LZZS befindet sich in der übergebenen Liste
				if((isAlle || _listePidsLzzs.contains(so.getPid())) && !_listeLzzsSystemObjekte.contains(so)){
					_listeLzzsSystemObjekte.add(so);
				}
			}

			List<String> listePidsVerwendet = new ArrayList<>();
			for(SystemObject so : _listeLzzsSystemObjekte){
				listePidsVerwendet.add(so.getPid());
			}

			// Any given PID not matching a used LZZS PID is reported as missing, except "alle" and
			// the PID of a configuration area whose LZZS were taken.
			for(String pid : _listePidsLzzs){
				SystemObject so = _konfiguration.getObject(pid);
				boolean isBereichMitLzzs = so instanceof ConfigurationArea
						&& ((ConfigurationArea) so).getCurrentObjects().stream().anyMatch(_listeLzzsSystemObjekte::contains);
				if(!listePidsVerwendet.contains(pid) && !isBereichMitLzzs && !isAlle){
					_listePidsLzzsNichtVorhanden.add(pid);
				}
			}
		} catch (Exception e) {
			debug.error("Es konnten keine Objekte vom typ.langZeitZählstelle ermittelt werden!" + " Programm wird beendet.", e);
			throw new RuntimeException();
		}

		// With no usable station there is nothing to request, so setup stops here.
		if (_listeLzzsSystemObjekte.isEmpty()) {
			debug.error("Es konnten keine Objekte vom typ.langZeitZählstelle ermittelt werden!"
					+ " Programm wird beendet.");
			throw new RuntimeException();
		}
	}

	/**
	 * Bestimmt für alle Fahrstreifenobjekte das zugehörige DeLve255. Hiermit sind beliebige Fahrstreifen
	 * für LZZS indirekt der entsprechenden LVE zugeordnet.
	 */
	private Map<SystemObject, Set<SystemObject>> ermittleZuordnungDe255ZuFs(Map<SystemObject, SystemObject> mapDeLveZuDe255,
			Map<SystemObject, SystemObject> mapDeLveZuFs) {
		// Inverts the two maps through their shared DeLve key. Example: A→X and B→X for the
		// DeLve255, plus A→F1 and B→F2 for the lanes, gives X→{F1, F2}.
		Map<SystemObject, Set<SystemObject>> mapDe255ZuFs = new HashMap<>();

		// A DeLve with no DeLve255 entry is left out.
		for(SystemObject soDe: mapDeLveZuFs.keySet()) {
			SystemObject soDeLve255 = mapDeLveZuDe255.get(soDe);
			if(soDeLve255 == null) {
				continue;
			}
			Set<SystemObject> mengeFs = mapDe255ZuFs.get(soDeLve255);

			// A new set is created on the first hit for a DeLve255; putting the same set again on
			// later hits only replaces it with itself.
			if(mengeFs == null) {
				mengeFs = new HashSet<>();
			}
			mengeFs.add(mapDeLveZuFs.get(soDe));
			mapDe255ZuFs.put(soDeLve255, mengeFs);
		}

		return mapDe255ZuFs;
	}

	/**
	 * Bestimmt an den Steuermodulen die Zuordnung der DeLve255 zu den Fahrtrichtungsbezogenen DeLve.
	 */
	private Map<SystemObject, SystemObject> ermittleZuordnungDeLveZuDe255(){
		// Works per control module: collects every DE reachable through its Eak sets, finds the
		// channel-255 DeLve among them, and points all other DeLve of that module at it.
		Map<SystemObject, SystemObject> mapDeLveZuDe255 = new HashMap<>();

		AttributeGroup atg = _konfiguration.getAttributeGroup("atg.de");

		Aspect asp = _konfiguration.getAspect("asp.eigenschaften");

		List<SystemObject> listeSm = _konfiguration.getType("typ.steuerModul").getElements();
		for(SystemObject soSm: listeSm) {
			List<SystemObject> listeEak = ((ConfigurationObject) soSm).getNonMutableSet("Eak").getElements();
			List<SystemObject> listeAllerDeAmSm = new ArrayList<>();
			for(SystemObject soEak: listeEak) {
				List<SystemObject> listeDe = ((ConfigurationObject) soEak).getNonMutableSet("De").getElements();
				listeAllerDeAmSm.addAll(listeDe);
			}
			_konfiguration.getConfigurationData(listeAllerDeAmSm.toArray(new SystemObject[listeAllerDeAmSm.size()]), atg, asp);
			SystemObject soDeLve255 = null;

			//Bestimme das DeLve255 in das die Daten aller DeLve am SM zusammenlaufen:
			for(SystemObject soDe: listeAllerDeAmSm) {
				Data[] daten = _konfiguration.getConfigurationData(new SystemObject[] {soDe}, atg, asp);
				if(soDe.isOfType("typ.deLve") && daten[0].getUnscaledValue("DEKanal").intValue() == 255) {
					soDeLve255 = soDe;
					break;
				}
			}

			//Erzeuge die Zuordnung an den einzelnen DeLve
			if(soDeLve255 != null) {
				for(SystemObject soDe: listeAllerDeAmSm) {
					Data[] daten = _konfiguration.getConfigurationData(new SystemObject[] {soDe}, atg, asp);
					// The DeLve255 itself is excluded, so it never maps to itself.
					if(soDe.isOfType("typ.deLve") && daten[0].getUnscaledValue("DEKanal").intValue() != 255) {
						mapDeLveZuDe255.put(soDe, soDeLve255);
					}
				}
			}
		}

		return mapDeLveZuDe255;
	}

	/**
	 * For each station, follows this chain: InRichtung and GegenRichtung evaluation cross-section,
	 * then measuring cross-section, then its FahrStreifen set, then each lane's
	 * FahrStreifenQuelle, and records source to lane.
	 */
	private Map<SystemObject, SystemObject> ermittleZuordnungDeZuFsAusLzzs(List<SystemObject> listeLzzsSystemObjekte) {

		Map<SystemObject, SystemObject> mapDeLveZuFs = new HashMap<>();

		for(SystemObject lzzs: listeLzzsSystemObjekte) {

			//Hole InRichtung und GegenRichtung
			AttributeGroup atg = _konfiguration.getAttributeGroup("atg.langZeitZählstelle");
			Aspect asp = _konfiguration.getAspect("asp.eigenschaften");
			Data[] daten = _konfiguration.getConfigurationData(new SystemObject[] {lzzs}, atg, asp);

			SystemObject soAwqInRichtung = daten[0].getItem("InRichtung").getReferenceValue("Auswertequerschnitt").getSystemObject();
			SystemObject soAwqGegenRichtung = daten[0].getItem("GegenRichtung").getReferenceValue("Auswertequerschnitt").getSystemObject();

			//Aus Auswertequerschnitt suche Messquerschnitt:
			atg = _konfiguration.getAttributeGroup("atg.auswerteQuerschnitt");
			asp = _konfiguration.getAspect("asp.eigenschaften");
			daten = _konfiguration.getConfigurationData(new SystemObject[] {soAwqInRichtung}, atg, asp);
			SystemObject soMqInRichtung = daten[0].getReferenceValue("Messquerschnitt").getSystemObject();

			daten = _konfiguration.getConfigurationData(new SystemObject[] {soAwqGegenRichtung}, atg, asp);
			SystemObject soMqGegenRichtung = daten[0].getReferenceValue("Messquerschnitt").getSystemObject();


			//Aus Messquerschnitt suche FS und DE
			atg = _konfiguration.getAttributeGroup("atg.fahrStreifen");
			asp = _konfiguration.getAspect("asp.eigenschaften");
			List<SystemObject> listeSoFS;
			NonMutableSet nonMutableSetInRichtung = ((ConfigurationObject)soMqInRichtung).getNonMutableSet("FahrStreifen");
			// A measuring cross-section without a FahrStreifen set contributes no lanes for that
			// direction.
			if(nonMutableSetInRichtung != null) {
				listeSoFS = nonMutableSetInRichtung.getElements();
				for(SystemObject soFs: listeSoFS) {
					daten = _konfiguration.getConfigurationData(new SystemObject[] {soFs}, atg, asp);
					SystemObject soDe = daten[0].getReferenceValue("FahrStreifenQuelle").getSystemObject();
					// Lanes without a source are skipped, because a null key could not be matched
					// to a DeLve255.
					if(soDe != null) {
						mapDeLveZuFs.put(soDe, soFs);
					}
				}
			}

			NonMutableSet nonMutableSetGegenRichtung = ((ConfigurationObject)soMqGegenRichtung).getNonMutableSet("FahrStreifen");
			if(nonMutableSetGegenRichtung != null) {
				listeSoFS = nonMutableSetGegenRichtung.getElements();
				for(SystemObject soFs: listeSoFS) {
					daten = _konfiguration.getConfigurationData(new SystemObject[] {soFs}, atg, asp);
					SystemObject soDe = daten[0].getReferenceValue("FahrStreifenQuelle").getSystemObject();
					if(soDe != null) {
						mapDeLveZuFs.put(soDe, soFs);
					}
				}
			}
		}

		return mapDeLveZuFs;
	}


	/**
	 * For each DeLve255, queues one-hour jobs following its last interval begin, but only while
	 * the next interval begins before now minus the minimum wait. Example: with a 24-hour wait,
	 * now at 12:00 on day 2 and the last begin at 10:00 on day 1, the 11:00 interval gives one
	 * job; 12:00 on day 1 is not earlier than the limit, so the loop stops.
	 */
	private void erzeugeAuftraegeFuerNeueDatenLuecken() {
		AuftragsListe auftragsListe = AuftragsListe.getInstanz();
		for(VewDeLve255 vewDeLve255: _mapVewDeLve255.values()) {
			while((vewDeLve255.getLetzterIntervallBeginn() + EINE_STUNDE_IN_MILLISEKUNDEN) < (System.currentTimeMillis() - _minWarteZeitZwischenAbrufVersuchenInStunden * EINE_STUNDE_IN_MILLISEKUNDEN)) {
				// The latest execution time is queried again on each pass, after the previous job
				// was added to the list.
				final long ausfuehrungsZeitPunkt = auftragsListe.ermittleSpaetestenAusfuehrungsZeitPunkt(vewDeLve255) + EINE_MINUTE_IN_MILLISEKUNDEN;
				long intervallBeginn = vewDeLve255.getLetzterIntervallBeginn() + EINE_STUNDE_IN_MILLISEKUNDEN;
				final long intervallEnde = intervallBeginn + EINE_STUNDE_IN_MILLISEKUNDEN;

				final Auftrag auftrag = new Auftrag(ausfuehrungsZeitPunkt, intervallBeginn, intervallEnde, 1, vewDeLve255);
				auftragsListe.addAuftrag(auftrag);
				// Advancing the last interval begin ends the while loop and stops the next call
				// from queuing the same hour again.
				vewDeLve255.setLetzterIntervallBeginn(intervallBeginn);
				debug.info(String.format("Neuer erstmalig eingestellter Auftrag: %s", auftrag));
			}
		}
	}

	/**
	 * Einmalige initialisierung der Datenstrukturen
	 */
	private void initialisierung() {

		// The first two maps must exist before the third, which is built from both of them.
		_mapDeLveZuDe255 = ermittleZuordnungDeLveZuDe255();
		_mapDeLveZuFs = ermittleZuordnungDeZuFsAusLzzs(_listeLzzsSystemObjekte);
		_mapDe255ZuFs = ermittleZuordnungDe255ZuFs(_mapDeLveZuDe255, _mapDeLveZuFs);

		//Warte solange bis Das Archiv verfügbar ist
		while(!_dav.getArchive().isArchiveAvailable()) {
			// Polls once a minute until the archive reports that it is available, because the
			// VewDeLve255 objects below are created only afterwards.
			try {
				debug.warning("Archiv ist nicht verfügbar. Warte 1 Minute auf Verfügbarkeit...");
				Thread.sleep(TimeUnit.MINUTES.toMillis(1));
			} catch (InterruptedException e) {
				debug.error("Wartezeit auf Archivverfügbarkeit unterbrochen", e);
				Thread.currentThread().interrupt();
			}
		}

		// Only DeLve255 objects reached through a lane of a used station get a VewDeLve255; each
		// one receives its lane set and the three parsed parameters.
		for(SystemObject deLve255: _mapDe255ZuFs.keySet()) {
			VewDeLve255 vewDeLve255 = new VewDeLve255(_dav, deLve255, _mapDe255ZuFs.get(deLve255), _datenNachforderungInTagen, _minWarteZeitZwischenAbrufVersuchenInStunden,
					_maxAnzahlAbrufVersuche);
			_mapVewDeLve255.put(deLve255.getPid(), vewDeLve255);
		}
	}

	/**
	 * Stores the connection and its data model; every configuration lookup in this class goes
	 * through _konfiguration.
	 */
	public void initialize(final ClientDavInterface dav) {
		_dav = dav;
		_konfiguration = _dav.getDataModel();
	}


	/**
	 * Each numeric parameter is trimmed and parsed; text that is not a number, or a value below 1,
	 * falls back to the default with a warning, so "-maxAnzahlAbrufVersuche=0" becomes 10.
	 */
	public void parseArguments(final ArgumentList argumentList) throws Exception {
		debug = Debug.getLogger();

		_listePidsLzzsAufrufParameter = argumentList.fetchArgument("-listePids=alle").asNonEmptyString();

		try {
			_datenNachforderungInTagenAufrufParameter = argumentList.fetchArgument("-datenNachforderungInTagen=40").asNonEmptyString().trim();
			_datenNachforderungInTagen = Integer.parseInt(_datenNachforderungInTagenAufrufParameter);
			// Throwing NumberFormatException sends zero and negative values down the same fallback
			// path as text that is not a number.
			if(_datenNachforderungInTagen < 1) { // Auf negative oder 0 Wert reagieren!
				throw new NumberFormatException();
			}
		} catch (NumberFormatException fe) {
			_datenNachforderungInTagen = 40;
			debug.warning(String.format("Aufrufparameter [-datenNachforderungInTagen=%s] ist ungültig."
					+ " Wert wurde für weitere Berechnung auf [-datenNachforderungInTagen=%d] gesetzt.",
					_datenNachforderungInTagenAufrufParameter, _datenNachforderungInTagen));
		}

		try {
			_minWarteZeitZwischenAbrufVersuchenInStundenAufrufParameter = argumentList.fetchArgument("-minWarteZeitZwischenAbrufVersuchenInStunden=24").asNonEmptyString().trim();
			_minWarteZeitZwischenAbrufVersuchenInStunden = Integer.parseInt(_minWarteZeitZwischenAbrufVersuchenInStundenAufrufParameter);
			if(_minWarteZeitZwischenAbrufVersuchenInStunden < 1) { // Auf negative oder 0 Wert reagieren!
				throw new NumberFormatException();
			}
		} catch (NumberFormatException fe) {
			_minWarteZeitZwischenAbrufVersuchenInStunden = 24;
			debug.warning(String.format("Aufrufparameter [-minWarteZeitZwischenAbrufVersuchenInStunden=%s] ist ungültig."
					+ " Wert wurde für weitere Berechnung auf [-minWarteZeitZwischenAbrufVersuchenInStunden=%d] gesetzt.",
					_minWarteZeitZwischenAbrufVersuchenInStundenAufrufParameter, _minWarteZeitZwischenAbrufVersuchenInStunden));
		}

		try {
			_maxAnzahlAbrufVersucheAufrufParameter = argumentList.fetchArgument("-maxAnzahlAbrufVersuche=10").asNonEmptyString().trim();
			_maxAnzahlAbrufVersuche = Integer.parseInt(_maxAnzahlAbrufVersucheAufrufParameter);
			if(_maxAnzahlAbrufVersuche < 1) { // Auf negative oder 0 Wert reagieren!
				throw new NumberFormatException();
			}
		} catch (NumberFormatException fe) {
			_maxAnzahlAbrufVersuche = 10;
			debug.warning(String.format("Aufrufparameter [-maxAnzahlAbrufVersuche=%s] ist ungültig."
					+ " Wert wurde für weitere Berechnung auf [-maxAnzahlAbrufVersuche=%d] gesetzt.",
					_maxAnzahlAbrufVersucheAufrufParameter, _maxAnzahlAbrufVersuche));
		}
	}


	/**
	 * Beinhaltet den Ablauf des Abrufprogramms.
	 * Prüfe ob ein Auftrag zum betrachteten Zeitpunkt ausgeführt werden soll. Ist dieses nicht der Fall
	 * wird gewartet
	 */
	private void run() {
		debug.info(String.format("%n=================================================================%n"
				+ "Programm 'PufferAbruf Langzeitdaten nachfordern' gestartet...%n"
				+ "=================================================================%n"));

		final AuftragsListe auftragsListe = AuftragsListe.getInstanz();
		// The first gap check happens no earlier than one hour after the loop starts.
		long zeitPunktNeueDatenLueckenFuellen =  System.currentTimeMillis() + EINE_STUNDE_IN_MILLISEKUNDEN;

		while(true) {
			Auftrag auftrag = null;
			// Jobs run back to back without pausing; the gap check below runs only after an idle
			// sleep, so no new gap jobs are created while jobs keep coming.
			if((auftrag = auftragsListe.holeNaechstenAuftrag()) != null) {
				auftrag.ausfuehren();
			} else {
				debug.info(String.format("Zur Zeit keine sofort auszuführenden Aufträge in der Auftragsliste. Warte %d Sekunden.", WARTEZEIT_AUF_NAECHSTEN_AUFTRAG/1000));
				try {
					Thread.sleep(WARTEZEIT_AUF_NAECHSTEN_AUFTRAG);

					//Nach Ablauf der ersten Stunde seit Programmstart werden
					//neue Daten auf Lücken überprüft.
					if(System.currentTimeMillis() > zeitPunktNeueDatenLueckenFuellen) {
						erzeugeAuftraegeFuerNeueDatenLuecken();
					}

				} catch (final InterruptedException e) {
					// An interrupted sleep is only logged; the loop goes on with the next job
					// request.
					debug.info("Sleep der Auftragsbearbeitung wurde vorzeitig unterbrochen: ", e);
				}
			}
		}
	}
}
