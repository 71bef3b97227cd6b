/*
 * Teaches Gson to read and write java.time values and JDK TimeZone objects by mapping each to a
 * small field-only shape class. The shape is serialized in its place and rebuilt into the real
 * value on read. create() picks the shape for a requested type, and adapt() wraps the shape's
 * adapter with the two conversion functions. Nested fields of handled types inside a shape, such
 * as a LocalDate inside LocalDateTimeShape, come back through this factory again.
 */
package org.zkoss.zkmax.ui;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Lets Gson read and write Java 8+ date/time types and JDK {@link TimeZone}
 * instances by converting them to and from simple field-based shape objects.
 */
public final class JdkTypeAdapterFactory implements TypeAdapterFactory {

	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		final Class<? super T> raw = type.getRawType();
		final TypeAdapter<?> adapter;

		if (raw == LocalDate.class) {
			adapter = adapt(gson, LocalDateShape.class, LocalDateShape::new,
					LocalDateShape::toValue);
		} else if (raw == LocalTime.class) {
			adapter = adapt(gson, LocalTimeShape.class, LocalTimeShape::new,
					LocalTimeShape::toValue);
		} else if (raw == LocalDateTime.class) {
			adapter = adapt(gson, LocalDateTimeShape.class,
					LocalDateTimeShape::new, LocalDateTimeShape::toValue);
		} else if (raw == OffsetTime.class) {
			adapter = adapt(gson, OffsetTimeShape.class, OffsetTimeShape::new,
					OffsetTimeShape::toValue);
		} else if (raw == OffsetDateTime.class) {
			adapter = adapt(gson, OffsetDateTimeShape.class,
					OffsetDateTimeShape::new, OffsetDateTimeShape::toValue);
		} else if (raw == ZonedDateTime.class) {
			adapter = adapt(gson, ZonedDateTimeShape.class,
					ZonedDateTimeShape::new, ZonedDateTimeShape::toValue);
		} else if (raw == Instant.class) {
			adapter = adapt(gson, SecondsShape.class,
					(value) -> new SecondsShape(value.getEpochSecond(), value.getNano()),
					SecondsShape::toInstant);
		} else if (raw == Duration.class) {
			adapter = adapt(gson, SecondsShape.class,
					(value) -> new SecondsShape(value.getSeconds(), value.getNano()),
					SecondsShape::toDuration);
		} else if (raw == Period.class) {
			adapter = adapt(gson, PeriodShape.class, PeriodShape::new,
					PeriodShape::toValue);
		} else if (raw == Year.class) {
			adapter = adapt(gson, YearShape.class, YearShape::new,
					YearShape::toValue);
		} else if (raw == YearMonth.class) {
			adapter = adapt(gson, YearMonthShape.class, YearMonthShape::new,
					YearMonthShape::toValue);
		} else if (raw == MonthDay.class) {
			adapter = adapt(gson, MonthDayShape.class, MonthDayShape::new,
					MonthDayShape::toValue);
		} else if (raw == ZoneOffset.class) {
			adapter = adapt(gson, ZoneOffsetShape.class, ZoneOffsetShape::new,
					ZoneOffsetShape::toValue);
		} else if (ZoneId.class.isAssignableFrom(raw)) {
			adapter = adapt(gson, ZoneIdShape.class, ZoneIdShape::new,
					ZoneIdShape::toValue);
		} else if (TimeZone.class.isAssignableFrom(raw) && raw.getClassLoader() == null) {
			// raw.cast throws ClassCastException when the zone that is built is not of the
			// requested subclass; read() turns that into JsonSyntaxException.
			adapter = JdkTypeAdapterFactory.<TimeZone, TimeZoneShape>adapt(gson, TimeZoneShape.class, TimeZoneShape::new, (shape) -> (TimeZone) raw.cast(shape.toValue()));
		} else {
			// Returning null tells Gson this factory does not handle the type, so it goes on to
			// the next factory.
			return null;
		}
		return (TypeAdapter<T>) adapter;
	}

	private static <V, S> TypeAdapter<V> adapt(Gson gson,
			Class<S> shapeClass, Function<V, S> toShape,
			Function<S, V> toValue) {
		final TypeAdapter<S> shapeAdapter = gson.getAdapter(shapeClass);
		return new TypeAdapter<V>() {
			@Override
			public void write(JsonWriter out, V value) throws IOException {
				// A null value is passed on as a null shape, which the shape adapter writes as
				// JSON null.
				shapeAdapter.write(out, value == null ? null : toShape.apply(value));
			}

			@Override
			public V read(JsonReader in) throws IOException {
				final S shape = shapeAdapter.read(in);
				try {
					// Invalid fields make the java.time factories throw, e.g. month 13 in
					// LocalDate.of, and callers then see a JSON parse error rather than a date
					// error.
					return shape == null ? null : toValue.apply(shape);
				} catch (RuntimeException e) {
					throw new JsonSyntaxException(e);
				}
			}
		};
	}

	/**
	 * Serialized as e.g. {"year":2024,"month":2,"day":29}; validity is checked only when toValue()
	 * builds the date.
	 */
	private static final class LocalDateShape {
		int year;
		// JSON `null` and absent values read to 0, which toValue() will reject.
		short month;
		short day;

		LocalDateShape() {}

		LocalDateShape(LocalDate value) {
			year = value.getYear();
			month = (short) value.getMonthValue();
			day = (short) value.getDayOfMonth();
		}

		LocalDate toValue() {
			return LocalDate.of(year, month, day);
		}
	}

	private static final class LocalTimeShape {
		byte hour;
		byte minute;
		byte second;
		int nano;

		LocalTimeShape() {}

		LocalTimeShape(LocalTime value) {
			hour = (byte) value.getHour();
			minute = (byte) value.getMinute();
			second = (byte) value.getSecond();
			nano = value.getNano();
		}

		LocalTime toValue() {
			return LocalTime.of(hour, minute, second, nano);
		}
	}

	private static final class LocalDateTimeShape {
		/**
		 * Date and time are nested objects, e.g. {"date":{...},"time":{...}}; a missing part stays
		 * null and LocalDateTime.of fails, which read() reports as JsonSyntaxException.
		 */
		LocalDate date;
		LocalTime time;

		LocalDateTimeShape() {}

		LocalDateTimeShape(LocalDateTime value) {
			date = value.toLocalDate();
			time = value.toLocalTime();
		}

		LocalDateTime toValue() {
			return LocalDateTime.of(date, time);
		}
	}

	private static final class OffsetTimeShape {
		LocalTime time;
		ZoneOffset offset;

		OffsetTimeShape() {}

		OffsetTimeShape(OffsetTime value) {
			time = value.toLocalTime();
			offset = value.getOffset();
		}

		OffsetTime toValue() {
			return OffsetTime.of(time, offset);
		}
	}

	private static final class OffsetDateTimeShape {
		LocalDateTime dateTime;
		ZoneOffset offset;

		OffsetDateTimeShape() {}

		OffsetDateTimeShape(OffsetDateTime value) {
			dateTime = value.toLocalDateTime();
			offset = value.getOffset();
		}

		OffsetDateTime toValue() {
			return OffsetDateTime.of(dateTime, offset);
		}
	}

	private static final class ZonedDateTimeShape {
		/**
		 * The offset is kept as well as the zone because ofLocal uses it as the preferred offset,
		 * so a local time in a daylight-saving overlap maps back to the same instant.
		 */
		LocalDateTime dateTime;
		ZoneOffset offset;
		ZoneId zone;

		ZonedDateTimeShape() {}

		ZonedDateTimeShape(ZonedDateTime value) {
			dateTime = value.toLocalDateTime();
			offset = value.getOffset();
			zone = value.getZone();
		}

		ZonedDateTime toValue() {
			return ZonedDateTime.ofLocal(dateTime, zone, offset);
		}
	}

	// Used to serialize Instant and Duration
	private static final class SecondsShape {
		/**
		 * For Instant this is seconds from the epoch, for Duration a signed length;
		 * Duration.ofSeconds adjusts nanos, so -0.5 s is stored as seconds -1, nanos 500000000.
		 */
		long seconds;
		int nanos;

		SecondsShape() {}

		SecondsShape(long seconds, int nanos) {
			this.seconds = seconds;
			this.nanos = nanos;
		}

		Instant toInstant() {
			return Instant.ofEpochSecond(seconds, nanos);
		}

		Duration toDuration() {
			return Duration.ofSeconds(seconds, nanos);
		}
	}

	private static final class PeriodShape {
		/**
		 * Components are kept as given, with no carry between them, so a period of 1 year 14
		 * months comes back with 14 months.
		 */
		int years;
		int months;
		int days;

		PeriodShape() {}

		PeriodShape(Period value) {
			years = value.getYears();
			months = value.getMonths();
			days = value.getDays();
		}

		Period toValue() {
			return Period.of(years, months, days);
		}
	}

	private static final class YearShape {
		int year;

		YearShape() {}

		YearShape(Year value) {
			year = value.getValue();
		}

		Year toValue() {
			return Year.of(year);
		}
	}

	private static final class YearMonthShape {
		int year;
		int month;

		YearMonthShape() {}

		YearMonthShape(YearMonth value) {
			year = value.getYear();
			month = value.getMonthValue();
		}

		YearMonth toValue() {
			return YearMonth.of(year, month);
		}
	}

	private static final class MonthDayShape {
		int month;
		int day;

		MonthDayShape() {}

		MonthDayShape(MonthDay value) {
			month = value.getMonthValue();
			day = value.getDayOfMonth();
		}

		MonthDay toValue() {
			return MonthDay.of(month, day);
		}
	}

	private static final class ZoneOffsetShape {
		/**
		 * An offset of +05:30 is stored as 19800 seconds.
		 */
		int totalSeconds;

		ZoneOffsetShape() {}

		ZoneOffsetShape(ZoneOffset value) {
			totalSeconds = value.getTotalSeconds();
		}

		ZoneOffset toValue() {
			return ZoneOffset.ofTotalSeconds(totalSeconds);
		}
	}

	private static final class ZoneIdShape {
		/**
		 * Only one field is set: totalSeconds for a fixed offset, otherwise id. The boxed Integer
		 * stays null when absent, so toValue() can tell the two cases apart.
		 */
		String id;
		Integer totalSeconds;

		ZoneIdShape() {}

		ZoneIdShape(ZoneId value) {
			if (value instanceof ZoneOffset) {
				totalSeconds = ((ZoneOffset) value).getTotalSeconds();
			} else {
				id = value.getId();
			}
		}

		ZoneId toValue() {
			return totalSeconds != null ? ZoneOffset.ofTotalSeconds(totalSeconds) :
					ZoneId.of(id);
		}
	}

	private static final class TimeZoneShape {
		/**
		 * rawOffset is written, but toValue() uses only ID; a null ID makes getTimeZone throw,
		 * which read() turns into JsonSyntaxException.
		 */
		int rawOffset;
		String ID;

		TimeZoneShape() {}

		TimeZoneShape(TimeZone value) {
			rawOffset = value.getRawOffset();
			ID = value.getID();
		}

		TimeZone toValue() {
			return TimeZone.getTimeZone(ID);
		}
	}
}
