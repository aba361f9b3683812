/* Stand-in for the Datenverteiler kernel software, written from the calls of this project (see README). */
package de.bsvrz.dav.daf.main;

import de.bsvrz.dav.daf.main.config.DataModel;
import de.bsvrz.dav.daf.main.config.SystemObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

/** Attribute values by name: a text from the file, a number, a local date and time, or an item (a nested Data). */
public class Data {
	private final DataModel _konfiguration;
	private final Map<String, Object> _werte = new LinkedHashMap<>();

	public Data(DataModel konfiguration) {
		_konfiguration = konfiguration;
	}

	/** Sets the attribute {@code name} or {@code item.name} to a value as written in the file. */
	public void setzeWert(String attribut, String wert) {
		int punkt = attribut.indexOf('.');
		if (punkt < 0) {
			_werte.put(attribut, wert);
		} else {
			getItem(attribut.substring(0, punkt)).setzeWert(attribut.substring(punkt + 1), wert);
		}
	}

	public Data getItem(String name) {
		return (Data) _werte.computeIfAbsent(name, n -> new Data(_konfiguration));
	}

	/** The value is the PID of the object referred to; null where it is not set. */
	public ReferenceValue getReferenceValue(String name) {
		return () -> _konfiguration.getObject((String) _werte.get(name));
	}

	public NumberValue getUnscaledValue(String name) {
		return new NumberValue(name);
	}

	public TimeValue getTimeValue(String name) {
		return millis -> _werte.put(name, LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
	}

	@Override
	public String toString() {
		return _werte.toString();
	}

	public interface ReferenceValue {
		SystemObject getSystemObject();
	}

	public interface TimeValue {
		void setMillis(long millis);
	}

	public class NumberValue {
		private final String _name;

		private NumberValue(String name) {
			_name = name;
		}

		public int intValue() {
			return Integer.parseInt(String.valueOf(_werte.get(_name)));
		}

		public void set(int wert) {
			_werte.put(_name, wert);
		}
	}
}
