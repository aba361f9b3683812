package de.elbeto.dua.pufferlzzsnachfordern;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.dav.daf.main.ClientSenderInterface;
import de.bsvrz.dav.daf.main.Data;
import de.bsvrz.dav.daf.main.DataDescription;
import de.bsvrz.dav.daf.main.DataState;
import de.bsvrz.dav.daf.main.Dataset;
import de.bsvrz.dav.daf.main.OneSubscriptionPerSendData;
import de.bsvrz.dav.daf.main.ReceiveOptions;
import de.bsvrz.dav.daf.main.ResultData;
import de.bsvrz.dav.daf.main.SendSubscriptionNotConfirmed;
import de.bsvrz.dav.daf.main.SenderRole;
import de.bsvrz.dav.daf.main.archive.ArchiveData;
import de.bsvrz.dav.daf.main.archive.ArchiveDataKindCombination;
import de.bsvrz.dav.daf.main.archive.ArchiveDataQueryResult;
import de.bsvrz.dav.daf.main.archive.ArchiveDataSpecification;
import de.bsvrz.dav.daf.main.archive.ArchiveOrder;
import de.bsvrz.dav.daf.main.archive.ArchiveQueryPriority;
import de.bsvrz.dav.daf.main.archive.ArchiveRequestManager;
import de.bsvrz.dav.daf.main.archive.ArchiveRequestOption;
import de.bsvrz.dav.daf.main.archive.ArchiveTimeSpecification;
import de.bsvrz.dav.daf.main.archive.DatasetReceiverInterface;
import de.bsvrz.dav.daf.main.archive.HistoryTypeParameter;
import de.bsvrz.dav.daf.main.archive.TimingType;
import de.bsvrz.dav.daf.main.config.Aspect;
import de.bsvrz.dav.daf.main.config.AttributeGroup;
import de.bsvrz.dav.daf.main.config.DataModel;
import de.bsvrz.dav.daf.main.config.SystemObject;
import de.bsvrz.sys.funclib.debug.Debug;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Stream;

public class VewDeLve255 implements ClientSenderInterface, DatasetReceiverInterface
{
	/** DebugLogger */
	private static final Debug debug = Debug.getLogger();

	/** Anzahl Millisekunden in einer Minute */
	private static final long EINE_MINUTE_IN_MILLISEKUNDEN = 60 * 1000l;
	/** Anzahl Millisekunden in einer Stunde */
	private static final long EINE_STUNDE_IN_MILLISEKUNDEN = 60 * EINE_MINUTE_IN_MILLISEKUNDEN;
	/** Anzahl Millisekunden in einem Tag */
	private static final long EIN_TAG_IN_MILLISEKUNDEN = 24 * EINE_STUNDE_IN_MILLISEKUNDEN;
	/** Anzahl Millisekunden in zehn Minuten */
	private static final long ZEHN_MINUTEN_IN_MILLISEKUNDEN = 10 * EINE_MINUTE_IN_MILLISEKUNDEN;

	/** ArchiveRequestManager */
	private static ArchiveRequestManager _archiv;
	/** Aspekt 'externe Erfassung' für die Archivabfrage und die Empfangsanmeldung der Fahrstreifendaten */
	private static Aspect _aspExterneErfassung;
	/** Aspekt zur Sendeamnedlung 'TLS Abruf' */
	private static Aspect _aspTlsAbruf;
	private static AttributeGroup _atgFs;
	/** AttributeGroup zum Senden des TLS Datensatzes, der den Versand von alten Daten aus dem Pufferspeicher verursacht. */
	private static AttributeGroup _atgPufferAbrufLve;
	/** Zugriff auf den Datenverteiler */
	private static ClientDavInterface _dav;

	/** Datenmodell */
	private static DataModel _konfiguration;

	/** in Tagen: An diesem Wert orientiert sich, wie weit Alt empfangene Daten in der Vergangenheit nachgefordert werden */
	private static int _datenNachforderungInTagen;
	/** in Stunden: Definiert das Intervall (welches als konstant angenommen wird) bis wann LVE Fahrzeugerfassungsdaten für Folgeabrufe ignoriert werden. diese
	 * Annahme wird getroffen, um die Anzahl an Auftrgägne konstant zu halten, da es keine zuverlässige Information über die Erzeugeung des Versuch eines LVE
	 * Folgeabrufes für dieselben Daten gibt. */
	private static int _minWarteZeitZwischenAbrufVersuchenInStunden;
	/** maximale Anzahl an Versuchen, die gestartet werden, um Daten aus dem Pufferspeicher nachzufordern */
	private static int _maxAnzahlAbrufVersuche;

	/** Objekt, an das der Pufferabruf gesendet wird */
	SystemObject _deLve255;

	/** Fahrstreifen, für die dieses Objekt zum Abruf von Pufferdaten zuständig ist */
	Set<SystemObject> _mengeFs;

	/** Menge der Startzeiten derjenigen Datensätze, welche im Archiv für einen {@link Auftrag} vorhanden sind. */
	private final Set<Long> _setVorhandeneDatensaetze = new ConcurrentSkipListSet<>();

	/** Beginn des jüngsten bekannten Intervalls. War beim Start der Anwendung Jetzt - Anzahl Stunden zur Parametrierung (Platzhalter). */
	private long _letzterIntervallBeginn;

	/**
	 * Verwaltet die Abrufe zum Nachfordern alter Daten aus dem Pufferspeicher für eine Menge von Fahrstreifen
	 * 
	 * @param dav
	 *            das Verbindungsobjekt zum Datenverteiler
	 * @param deLve255
	 *            das Objekt, an das der Pufferabruf gesendet wird
	 * @param mengeFs
	 *            Fahrstreifen, für deren Daten dieser Sender beauftragt wird.
	 * @param datenNachforderungInTagen
	 *            An diesem Wert orientiert sich, wie weit Alt empfangene Daten in der Vergangenheit nachgefordert werden
	 * @param minWarteZeitZwischenAbrufVersuchenInStunden
	 *            Definiert das Intervall (welches als konstant angenommen wird) bis wann LVE Fahrzeugerfassungsdaten für Folgeabrufe ignoriert werden. diese
	 *            Annahme wird getroffen, um die Anzahl an Auftrgägne konstant zu halten, da es keine zuverlässige Information über die Erzeugeung des Versuch
	 *            eines LVE Folgeabrufes für dieselben Daten gibt.
	 * @param maxAnzahlAbrufVersuche
	 *            maximale Anzahl an Versuchen, die gestartet werden, um Daten aus dem Pufferspeicher nachzufordern
	 */
	public VewDeLve255(final ClientDavInterface dav, final SystemObject deLve255, final Set<SystemObject> mengeFs,
			final int datenNachforderungInTagen, final int minWarteZeitZwischenAbrufVersuchenInStunden, final int maxAnzahlAbrufVersuche)
	{
		_dav = dav;
		_deLve255 = deLve255;
		_mengeFs = mengeFs;
		_datenNachforderungInTagen = datenNachforderungInTagen;
		_minWarteZeitZwischenAbrufVersuchenInStunden = minWarteZeitZwischenAbrufVersuchenInStunden;
		_maxAnzahlAbrufVersuche = maxAnzahlAbrufVersuche;

		_konfiguration = _dav.getDataModel();
		_archiv = _dav.getArchive();

		_atgFs = _konfiguration.getAttributeGroup("atg.verkehrsDatenLangZeitIntervall");
		_aspExterneErfassung = _konfiguration.getAspect("asp.externeErfassung");
		_atgPufferAbrufLve = _konfiguration.getAttributeGroup("atg.tlsLveAbrufPufferInhalt");
		_aspTlsAbruf = _konfiguration.getAspect("asp.tlsAbruf");

		try
		{
			_dav.subscribeSender(this, _deLve255, new DataDescription(_atgPufferAbrufLve, _aspTlsAbruf), SenderRole.sender());
		}
		catch(final OneSubscriptionPerSendData e)
		{
			// After a duplicate registration the constructor carries on with archive queries and
			// job creation.
			debug.warning(String.format("Doppelanmeldung für [%s] (anderer Sender vorhanden?). Pufferabruf wird für Objekt nicht weiter berücksichtigt.",
					_deLve255.getPid()), e);
		}

		/* Beginn der Suche im Archiv = Now - Angabe in Tagen in Millisekunden. Einschränken auf eine Attributgruppe, so dass nicht alle Daten abgefragt
		 * werden müssen. */
		final DataDescription ddFS = new DataDescription(_atgFs, _aspExterneErfassung);
		final long aktuelleZeit = System.currentTimeMillis();
		/* auf Intervallgrenze anpassen, damit dann immer die passenden 24 Stunden nachgefordert werden können (alte Daten bleiben dadurch noch in der Liste) */
		final long vonZeitDatenNachforderung = ermittleIntervallBeginnAmTag(aktuelleZeit - (_datenNachforderungInTagen * EIN_TAG_IN_MILLISEKUNDEN));

		/* Abfrage für jeden Fahrstreifen, für den der Pufferabruf zuständig ist */
		for(final SystemObject soFs: mengeFs)
		{
			final ArchiveTimeSpecification timeSpec = new ArchiveTimeSpecification(
					TimingType.ARCHIVE_TIME,
					false,
					vonZeitDatenNachforderung,
					aktuelleZeit);
			final ArchiveDataSpecification arsSpec = new ArchiveDataSpecification(timeSpec,
					ArchiveDataKindCombination.all(),
					ArchiveOrder.BY_INDEX,
					ArchiveRequestOption.NORMAL,
					ddFS,
					soFs);
			final ArchiveDataQueryResult queryResult = _archiv.request(ArchiveQueryPriority.MEDIUM, arsSpec);
			try
			{
				// If the request fails, nothing is added to the set. Every interval of that lane
				// then counts as missing and gets a job.
				if(queryResult.isRequestSuccessful())
				{
					Stream.of(queryResult.getStreams()).forEach(s -> {
						try
						{
							// A null from take() marks the end of the stream. Only entries of kind
							// DATA count as present; other states are skipped.
							ArchiveData archiveData = s.take();
							while(archiveData != null)
							{
								if(DataState.DATA.equals(archiveData.getDataType()))
								{
									update(new Dataset[] { archiveData });
								}
								archiveData = s.take();
							}
						}
						catch(IllegalStateException | InterruptedException | IOException e)
						{
							debug.warning("Fehler beim Empfang von Archivdaten", e);
						}
					});
				}
			}
			catch(IllegalStateException | InterruptedException e)
			{
				debug.warning("Fehler beim Empfang von Archivdaten", e);
			}

			// The archive query above fills the set first. This subscription keeps it current
			// afterwards, with history covering the same span as the query.
			_archiv.subscribeReceiver(this,
					soFs,
					ddFS,
					ReceiveOptions.normal(),
					HistoryTypeParameter.TIME,
					(aktuelleZeit - vonZeitDatenNachforderung));
		}
		/* aktuelle Minute */
		long ausfuehrungsZeitPunkt = ermittleZeitpunktMinute(aktuelleZeit) + ZEHN_MINUTEN_IN_MILLISEKUNDEN;
		// Counts only the jobs actually created. Intervals found in the archive are skipped, but
		// the execution time still moves on by one minute for them.
		int anzahlInitialerAuftraege = 0;
		_letzterIntervallBeginn = vonZeitDatenNachforderung - EINE_STUNDE_IN_MILLISEKUNDEN;
		// Only intervals older than the wait time get jobs. With 2 days, 3 hours wait and now
		// 10:25, starts run from midnight two days back up to today's 07:00: 56 hourly intervals.
		for(long intervallBeginn = vonZeitDatenNachforderung; intervallBeginn < (aktuelleZeit
				- (_minWarteZeitZwischenAbrufVersuchenInStunden * EINE_STUNDE_IN_MILLISEKUNDEN)); intervallBeginn += EINE_STUNDE_IN_MILLISEKUNDEN)
		{
			// An interval counts as present only if a dataset's data time equals its start
			// exactly. Starts are full hours from local midnight, so an hourly dataset stamped at,
			// say, 05:00 covers the interval 05:00–06:00.
			if(!_setVorhandeneDatensaetze.contains(intervallBeginn))
			{
				final Auftrag auftrag = new Auftrag(ausfuehrungsZeitPunkt,
						intervallBeginn,
						intervallBeginn + EINE_STUNDE_IN_MILLISEKUNDEN,
						1,
						this);
				AuftragsListe.getInstanz().addAuftrag(auftrag);
				anzahlInitialerAuftraege++;
			}
			/* Ausführungszeitpunkt für Auftrag um 1 Minute verschieben, um mehr Abstand zwischen Aufträge zu ermöglichen */
			ausfuehrungsZeitPunkt += EINE_MINUTE_IN_MILLISEKUNDEN;

			// This is set on every pass, including intervals already present, so it ends at the
			// last interval start. If the wait time covers the whole span, the loop never runs and
			// the value stays at the hour before the span.
			_letzterIntervallBeginn = intervallBeginn;
		}

		debug.info(String.format("Initial %d Aufträge für [%s] erstellt.", anzahlInitialerAuftraege, _deLve255.getPid()));
	}

	/**
	 * Alte Einträge in der Liste {@link #_setVorhandeneDatensaetze} löschen
	 */
	private void alteEintraegeLoeschen()
	{
		/*
		 * alles vor dem aktuellen Zeitpunkt - Datenvorhalten in Tagen und dann noch einen Tag drauf fällt immer raus
		 */
		final long aeltesterZeitpunkt = System.currentTimeMillis() - (_datenNachforderungInTagen * EIN_TAG_IN_MILLISEKUNDEN) - EIN_TAG_IN_MILLISEKUNDEN;
		// Entries older than the request span plus one extra day are dropped. With 2 days,
		// anything before now minus 72 hours goes, which keeps the set bounded.
		_setVorhandeneDatensaetze.removeIf(zeitpunkt -> zeitpunkt < aeltesterZeitpunkt);
	}

	/**
	 * Führt einen Auftrag aus. Im Archiv vorhandne Daten aktualisieren. Wenn Daten weiterhin fehlen wird - sofern die Anzahl der Versuche nicht überschritten wurde
	 * - der Pufferabruf gesendet und der Auftrag als Nachfolgeauftrag ins Scheduling eingetragen.
	 * 
	 * @param auftrag
	 *            auftrag
	 */
	public void ausfuehren(final Auftrag auftrag)
	{
		updateVorhandeneDatensaetze(auftrag);

		// Follow-up requests stop once the interval's start time is in the set or the attempt
		// count exceeds the maximum. Counting starts at 1, so a maximum of 3 sends for attempts 1,
		// 2 and 3 and stops at 4: maximum buffer requests in total.
		if(!_setVorhandeneDatensaetze.contains(auftrag.getIntervallBeginn())
				&& (auftrag.getAktAnzahlAbrufVersuche() <= _maxAnzahlAbrufVersuche))
		{
			final DataDescription datenBeschreibung = new DataDescription(_atgPufferAbrufLve, _aspTlsAbruf);

			/* Signal an LVE senden */
			final Data datenPufferAbruf = _dav.createData(_atgPufferAbrufLve);
			datenPufferAbruf.getTimeValue("Zeitpunkt").setMillis(auftrag.getIntervallBeginn());
			// Exactly one hourly interval is requested per send, matching the one-hour span of
			// each job.
			datenPufferAbruf.getUnscaledValue("Anzahl").set(1); /* immer nur ein Intervall abrufen */

			try
			{
				// If sending fails, only a warning is logged. The follow-up job is still
				// scheduled, so a later attempt can retry.
				_dav.sendData(new ResultData(_deLve255, datenBeschreibung, System.currentTimeMillis(), datenPufferAbruf, false));
			}
			catch(final SendSubscriptionNotConfirmed e)
			{
				debug.warning(String.format("Sendeversuch für Pufferabfrage wegen fehlender Sendeanmeldung fehlgeschlagen: [%s]", datenBeschreibung), e);
			}

			/* Nachfolgeauftrag eintragen */
			final long ausfuehrungsZeitPunkt = auftrag.getAusfuehrungsZeitPunkt()
					+ (_minWarteZeitZwischenAbrufVersuchenInStunden * EINE_STUNDE_IN_MILLISEKUNDEN);
			// The next try is based on the planned execution time of this job, not the moment it
			// actually ran. Interval and job owner carry over unchanged; only the attempt count
			// goes up.
			final Auftrag folgeAuftrag = new Auftrag(ausfuehrungsZeitPunkt,
					auftrag.getIntervallBeginn(),
					auftrag.getIntervallEnde(),
					auftrag.getAktAnzahlAbrufVersuche() + 1,
					auftrag.getVewDeLve255());

			AuftragsListe.getInstanz().addAuftrag(folgeAuftrag);
			debug.info(String.format("Ausgeführter Auftrag: %s%nNachfolge Auftrag   : %s", auftrag, folgeAuftrag));
		}
	}

	/**
	 * Im Archiv vorhandne Daten aktualisieren
	 * 
	 * @param auftrag
	 *            der Auftrag, dessen Intervall im Archiv abgefragt wird
	 */
	private void updateVorhandeneDatensaetze(final Auftrag auftrag)
	{
		/* Die Frage, ob und welche Daten noch fehlen, entscheidet sich anhand der im Archiv vorhandenen Daten */
		final DataDescription ddFS = new DataDescription(_atgFs, _aspExterneErfassung);
		// Every lane is queried for the job's interval. Data from any one lane puts the start time
		// into the shared set.
		for(final SystemObject soFs: _mengeFs)
		{
			final ArchiveTimeSpecification timeSpec = new ArchiveTimeSpecification(
					TimingType.ARCHIVE_TIME,
					false,
					auftrag.getIntervallBeginn(),
					auftrag.getIntervallEnde());
			final ArchiveDataSpecification arsSpec = new ArchiveDataSpecification(timeSpec,
					ArchiveDataKindCombination.all(),
					ArchiveOrder.BY_INDEX,
					ArchiveRequestOption.NORMAL,
					ddFS,
					soFs);
			final ArchiveDataQueryResult queryResult = _archiv.request(ArchiveQueryPriority.MEDIUM, arsSpec);
			try
			{
				if(queryResult.isRequestSuccessful())
				{
					Stream.of(queryResult.getStreams()).forEach(s -> {
						try
						{
							ArchiveData archiveData = s.take();
							while(archiveData != null)
							{
								if(DataState.DATA.equals(archiveData.getDataType()))
								{
									update(new Dataset[] { archiveData });
								}
								archiveData = s.take();
							}
						}
						catch(IllegalStateException | InterruptedException | IOException e)
						{
							debug.warning("Fehler beim Empfang von Archivdaten", e);
						}
					});
				}
			}
			catch(IllegalStateException | InterruptedException e)
			{
				debug.warning("Fehler beim Empfang von Archivdaten", e);
			}
		}
	}

	/**
	 * Vorhandene Datensätze ausgeben
	 * 
	 * @return die Zeitpunkte der vorhandenen Datensätze als Text
	 */
	@Deprecated(forRemoval = true)
	@SuppressWarnings("unused")
	private String ausgabeVorhandeneDatenZeitPunkte()
	{
		SimpleDateFormat datumsFormatierer = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS");
		StringBuilder sb = new StringBuilder();
		sb.append(this).append(String.format(":%n"));
		for(final long zeitpunkt: _setVorhandeneDatensaetze)
		{
			sb.append(datumsFormatierer.format(new Date(zeitpunkt))).append(String.format("%n"));
		}
		return sb.toString();
	}

	@Override
	public void dataRequest(final SystemObject object, final DataDescription dataDescription, final byte state)
	{
		/* Keine Aktion erforderlich */
	}

	/**
	 * Ermittelt an einem Tageszeitpunkt den Beginn des Tages.
	 * 
	 * @param zeitPunkt
	 *            ein Tageszeitpunkt (beliebige Uhrzeit)
	 * @return der Beginn des Tages zum Tageszeitpunkt {@code zeitPunkt}
	 */
	private long ermittleIntervallBeginnAmTag(final long zeitPunkt)
	{
		// Uses the default time zone, so the result is local midnight. For example, 14:37:12,345
		// becomes 00:00:00,000 of the same day.
		final Calendar vonZeitPunkt = new GregorianCalendar();
		vonZeitPunkt.setTimeInMillis(zeitPunkt);
		vonZeitPunkt.set(Calendar.MILLISECOND, 0);
		vonZeitPunkt.set(Calendar.SECOND, 0);
		vonZeitPunkt.set(Calendar.MINUTE, 0);
		vonZeitPunkt.set(Calendar.HOUR_OF_DAY, 0);

		return vonZeitPunkt.getTimeInMillis();
	}

	/**
	 * Ermittelt an einem Zeitpunkt der Form hh:mm:00,000 um Sekunden und Millisekunden bereinigt
	 * 
	 * @param zeitPunkt
	 *            ein Zeitpunkt der Form hh:mm:ss,SSSS
	 * @return {@code zeitPunkt} der Form hh:mm:00,000
	 */
	private long ermittleZeitpunktMinute(final long zeitPunkt)
	{
		// For example, 10:25:41,123 becomes 10:25:00,000 in the default time zone.
		final Calendar vonZeitPunkt = new GregorianCalendar();
		vonZeitPunkt.setTimeInMillis(zeitPunkt);
		vonZeitPunkt.set(Calendar.MILLISECOND, 0);
		vonZeitPunkt.set(Calendar.SECOND, 0);

		return vonZeitPunkt.getTimeInMillis();
	}

	/**
	 * Gibt den Beginn des jüngsten bekannten Intervalls zurück. War beim Start der Anwendung Jetzt - Anzahl Stunden zur Parametrierung (Platzhalter).
	 * 
	 * @return der Beginn des jüngsten bekannten Intervalls zurück
	 */
	public long getLetzterIntervallBeginn()
	{
		return _letzterIntervallBeginn;
	}

	/**
	 * Gibt die PID des Objekts zurück, an das der Pufferabruf gesendet wird
	 * 
	 * @return die PID des Objekts, an das der Pufferabruf gesendet wird
	 */
	public String getPid()
	{
		return _deLve255.getPid();
	}

	@Override
	public boolean isRequestSupported(final SystemObject object, final DataDescription dataDescription)
	{
		// Returning false means no send control is requested, so dataRequest needs no handling.
		return false;
	}

	/**
	 * Setzt den Beginn des jüngsten bekannten Intervalls
	 * 
	 * @param letzterIntervallBeginn
	 *            Beginn des jüngsten bekannten Intervalls
	 */
	public void setLetzterIntervallBeginn(final long letzterIntervallBeginn)
	{
		_letzterIntervallBeginn = letzterIntervallBeginn;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		for(final SystemObject so: _mengeFs)
		{
			sb.append(so.getPid()).append("  ");
		}

		return sb.toString();
	}

	/**
	 * Update event für die abonnierten Fahrstreifendaten. {@inheritDoc}
	 */
	@Override
	public void update(final Dataset[] datasetResults)
	{
		for(final Dataset ergebnisDaten: datasetResults)
		{
			// This is reached both from the archive queries and from the receiver subscription.
			// Every call also trims old entries.
			_setVorhandeneDatensaetze.add(ergebnisDaten.getDataTime());
		}
		alteEintraegeLoeschen();
	}
}
