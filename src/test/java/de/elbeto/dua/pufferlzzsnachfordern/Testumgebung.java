package de.elbeto.dua.pufferlzzsnachfordern;

import de.bsvrz.dav.daf.main.ClientDavInterface;
import de.bsvrz.sys.funclib.application.StandardApplicationRunner;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Test files made from the sample stubs/datenverteiler.txt, and the program started as main joins it. */
final class Testumgebung {
	/**
	 * One hour in milliseconds.
	 */
	static final long STUNDE = 3600000;

	private Testumgebung() {
	}

	/**
	 * The sample plus the given lines, every PID prefixed with {@code praefix}: the order list is shared by all tests
	 * and orders with the same due time and lanes count as one.
	 */
	static Path datei(String praefix, String... zeilen) throws Exception {
		String text = Files.readString(Path.of("stubs/datenverteiler.txt")) + String.join("\n", zeilen) + "\n";
		Path datei = Files.createTempFile(praefix, ".txt");
		// Only PIDs of these kinds get the prefix. For example, with prefix "i", "fs.1.in.1"
		// becomes "ifs.1.in.1" and "lzzs.2" becomes "ilzzs.2".
		Files.writeString(datei, text.replaceAll("\\b(kb|lzzs|aq|mq|fs|sm|eak|de)\\.", praefix + "$1."));
		return datei;
	}

	static ClientDavInterface verbindung(String praefix, String... zeilen) throws Exception {
		return new ClientDavInterface(datei(praefix, zeilen));
	}

	/** Local midnight {@code tage} days back: the start of the request span. */
	static long spannenBeginn(int tage) {
		ZoneId zone = ZoneId.systemDefault();
		// Going through the local date gives local midnight, even on a day with a clock change.
		return LocalDateTime.ofInstant(Instant.now(), zone).toLocalDate().minusDays(tage).atStartOfDay(zone).toInstant().toEpochMilli();
	}

	/** A time as written in the file and as printed for {@code Zeitpunkt}. */
	static String zeit(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toString();
	}

	static List<Auftrag> auftraege(VewDeLve255 vewDeLve255) {
		// Orders are matched by identity, on a copy of the shared list.
		return AuftragsListe.getInstanz().holeKopieAuftragsListe().stream().filter(a -> a.getVewDeLve255() == vewDeLve255).toList();
	}

	static String ausgabe(Executable code) throws Throwable {
		PrintStream alt = System.out;
		ByteArrayOutputStream puffer = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed is in the buffer before it is read.
		System.setOut(new PrintStream(puffer, true, UTF_8));
		try {
			code.execute();
		} finally {
			// The output stream is restored even when the code throws.
			System.setOut(alt);
		}
		return puffer.toString(UTF_8);
	}

	/** The start up to the summary, as main does it, in this JVM. */
	static PufferAbrufLzzsNachfordern starte(Path datei, String... argumente) throws Exception {
		PufferAbrufLzzsNachfordern programm = new PufferAbrufLzzsNachfordern();
		List<String> args = new ArrayList<>(List.of("-datenverteiler=" + datei));
		args.addAll(List.of(argumente));
		StandardApplicationRunner.run(programm, args.toArray(new String[0]));
		// The PID list is evaluated before initialisierung, the same order main uses.
		rufe(programm, "auswertungAufrufParameterListePids");
		rufe(programm, "initialisierung");
		return programm;
	}

	static Object rufe(Object objekt, String methode) throws Exception {
		// Only finds methods without parameters that are declared in this exact class.
		Method m = objekt.getClass().getDeclaredMethod(methode);
		m.setAccessible(true);
		return m.invoke(objekt);
	}

	static Field feld(Object objekt, String name) throws Exception {
		Field f = objekt.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** main in a child JVM: its output up to the first line containing {@code bis} (then it is ended) or its end, and its exit status. */
	static String starteProzess(String bis, String... argumente) throws Exception {
		List<String> befehl = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", "target/classes", PufferAbrufLzzsNachfordern.class.getName()));
		befehl.addAll(List.of(argumente));
		Path log = Files.createTempFile("lauf", ".txt");
		Process prozess = new ProcessBuilder(befehl).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Sixty seconds at most, so a missing marker cannot make the test hang.
		long ende = System.currentTimeMillis() + 60000;
		while (prozess.isAlive() && !new String(Files.readAllBytes(log), UTF_8).contains(bis) && System.currentTimeMillis() < ende) {
			Thread.sleep(100);
		}
		// Also ends a child that is still waiting. Its exit status is then whatever destroy leaves
		// it.
		prozess.destroy();
		int status = prozess.waitFor();
		// The status is appended, so a test can check it with endsWith.
		return new String(Files.readAllBytes(log), UTF_8) + "Status " + status;
	}
}
