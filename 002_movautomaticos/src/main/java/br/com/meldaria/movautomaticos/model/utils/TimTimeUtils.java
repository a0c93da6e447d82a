package br.com.meldaria.movautomaticos.model.utils;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Wraps one Timestamp and changes it in place through set and add. The static methods leave their
 * argument alone and return a new Timestamp. Every Calendar here comes from
 * Calendar.getInstance(), so field values follow the JVM's default time zone and locale.
 */
public class TimTimeUtils {

	/**
	 * Shared with the caller. Changes made by set and add are visible to whoever else holds this
	 * Timestamp.
	 */
	private Timestamp ts;

	public TimTimeUtils(Timestamp ts) {
		this.ts = ts;
	}

	/**
	 * Return the value of the specified calendar field.
	 */
	public int get(int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts.getTime());

		return c.get(field);
	}

	/**
	 * Return the value of the specified calendar field As a BigDecimal.
	 */
	public BigDecimal getAsBigDecimal(int field) {
		return BigDecimal.valueOf(get(field));
	}

	/**
	 * Set the specified calendar field to the specified value.
	 */
	public TimTimeUtils set(int field, int value) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts.getTime());
		c.set(field, value);

		// setTime takes whole milliseconds, so any sub-millisecond nanos the Timestamp held are
		// lost.
		ts.setTime(c.getTimeInMillis()); // reflete a alteracao no Timestamp original
		return this;
	}

	/**
	 * Adds the specified (signed) amount of time to the given calendar field,
	 * based on the calendar's rules, and reflects the change in the wrapped
	 * Timestamp.
	 * 
	 * @param field the calendar field.
	 * @param value the amount of date or time to be added to the field.
	 * @see Calendar#add(int, int)
	 * @see #set(int,int)
	 */
	public TimTimeUtils add(int field, int value) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts.getTime());
		c.add(field, value);

		ts.setTime(c.getTimeInMillis()); // reflete a alteracao no Timestamp original
		return this;
	}

	public Timestamp getTimestamp() {
		return ts;
	}

	/**
	 * Changes the given Calendar in place and returns the same instance.
	 */
	public static Calendar truncDay(Calendar cal) {
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR, 0);
		// clearing AM_PM before setting HOUR_OF_DAY so the hour really becomes 0
		cal.clear(Calendar.AM_PM);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal;
	}

	/**
	 * Trunca uma data (timestamp) para o dia, convertendo tudo que representa "tempo" em 0.
	 */
	public static Timestamp truncDay(Timestamp ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts.getTime());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR, 0);
		// clearing AM_PM before setting HOUR_OF_DAY so the hour really becomes 0
		cal.clear(Calendar.AM_PM);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Trunca uma data (timestamp) para o inicio do mes, convertendo tudo que representa "tempo" em 0.
	 */
	public static Timestamp truncMonth(Timestamp ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts.getTime());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR, 0);
		cal.clear(Calendar.AM_PM);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Trunca uma data (timestamp) para o inicio do ano, convertendo tudo que representa "tempo" em 0.
	 */
	public static Timestamp truncYear(Timestamp ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts.getTime());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR, 0);
		cal.clear(Calendar.AM_PM);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar months are zero-based, so 0 is January.
		cal.set(Calendar.MONTH, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp addMonths(Timestamp timestamp, int numMonths) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp.getTime());
		// Calendar.add keeps the day inside the target month. For example, Jan 31 plus 1 month
		// gives the last day of February.
		cal.add(Calendar.MONTH, numMonths);
		return new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * Adiciona ou subtrai dias a uma data informada. Para subtrair, deve-se passar
	 * o parametro "numDays" como valor negativo.
	 */
	public static Timestamp addDays(Timestamp timestamp, int numDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp.getTime());
		// Overflow rolls into the next month or year. For example, Jan 31 plus 1 day gives Feb 1.
		cal.add(Calendar.DAY_OF_MONTH, numDays);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Whole calendar months from t2 to t1; the day and time are ignored. The result is positive
	 * when t1 is later. Mar 2024 vs Jan 2024 gives (24288+3) - (24288+1) = 2, while Jan 31 vs Feb
	 * 1 gives -1.
	 */
	public static int getDifferenceInMonths(Timestamp t1, Timestamp t2) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();

		c1.setTimeInMillis(t1.getTime());
		c2.setTimeInMillis(t2.getTime());

		int d1 = c1.get(Calendar.YEAR) * 12;
		d1 += c1.get(Calendar.MONTH) + 1;

		int d2 = c2.get(Calendar.YEAR) * 12;
		d2 += c2.get(Calendar.MONTH) + 1;

		return d1 - d2;
	}

	/**
	 * Calcula a diferença em dias entre duas datas.
	 */
	public static int getDifferenceInDays(Timestamp t1, Timestamp t2) {
		return TimeUtils.getDifference(t1, t2, false);
	}

	public static int getMonthOfYear(Timestamp tempo) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(tempo);
		// MONTH is zero-based; adding 1 gives 1 for January through 12 for December.
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * Set the specified calendar field to the specified value.
	 */
	public static Timestamp set(Timestamp ts, int field, int value) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts.getTime());
		c.set(field, value);

		// Only millisecond precision is carried into the new Timestamp.
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Adiciona o valor especificado em um determinado campo.
	 * 
	 * @see Calendar#add(int, int)
	 */
	public static Timestamp add(Timestamp ts, int field, int value) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts.getTime());
		c.add(field, value);

		return new Timestamp(c.getTimeInMillis());
	}
	
	/**
	 * Return the value of the specified calendar field.
	 */
	public static int get(Timestamp ts, int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ts.getTime());

		return c.get(field);
	}

	/**
	 * Return the value of the specified calendar field As a BigDecimal.
	 */
	public static BigDecimal getAsBigDecimal(Timestamp ts, int field) {
		return BigDecimal.valueOf(get(ts, field));
	}

	public static Timestamp getMonthEnd(Timestamp ts) {
		return new Timestamp(TimeUtils.getMonthEnd(ts.getTime()));
	}

	/**
	 * Retorna o "agora" truncado no dia. Ou seja, data e hora "agora" exceto pelo
	 * periodo (armazena 0 nas horas, minutos, segundos e milisegundos).
	 */
	public static Timestamp getNowDate() {
		return TimeUtils.clearTime(TimeUtils.getNow());
	}

	/**
	 * Get the earliest timestamp
	 * 
	 * @param ts1 : Timestamp in the form of {@link Timestamp}
	 * @param ts2 : Timestamp in the form of {@link Timestamp}
	 */
	public static Timestamp min(Timestamp ts1, Timestamp ts2) {
		// Comparing both
		if (ts1 == null && ts2 == null) {
			// A null argument counts as absent, so null is returned only when both are null.
			return null;
		}

		if (ts1 == null && ts2 != null) {
			return ts2;
		}

		if (ts1 != null && ts2 == null) {
			return ts1;
		}

		// When the two are equal, ts1 is returned.
		return ts1.after(ts2) ? ts2 : ts1;
	}

	/**
	 * Get the latest timestamp
	 * 
	 * @param ts1 : Timestamp in the form of {@link Timestamp}
	 * @param ts2 : Timestamp in the form of {@link Timestamp}
	 */
	public static Timestamp max(Timestamp ts1, Timestamp ts2) {
		// Comparing both
		if (ts1 == null && ts2 == null) {
			return null;
		}

		if (ts1 == null && ts2 != null) {
			return ts2;
		}

		if (ts1 != null && ts2 == null) {
			return ts1;
		}

		// When the two are equal, ts2 is returned.
		return ts1.after(ts2) ? ts1 : ts2;
	}

}
