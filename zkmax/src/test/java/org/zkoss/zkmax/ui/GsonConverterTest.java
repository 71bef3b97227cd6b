/*
 * Tests GsonConverter, which turns a pair of a target class and JSON text into an instance of that
 * class. Here the target is Times, whose java.time and TimeZone fields arrive as JSON objects of
 * their component fields. The JSON uses unquoted keys and single-quoted strings.
 */
package org.zkoss.zkmax.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonSyntaxException;

import org.zkoss.util.Pair;

class GsonConverterTest {
	static class Times {
		LocalDate date;
		LocalDateTime dateTime;
		ZonedDateTime zoned;
		Duration duration;
		TimeZone zone;
	}

	private static Object convert(Object json) {
		// A fresh converter is made for each call, so no state is shared between conversions.
		return new GsonConverter().convert(new Pair<Class<?>, Object>(Times.class, json));
	}

	@Test
	void convertsJdkTimeValues() {
		// 2024 is a leap year, so February 29 is a valid date here.
		final Times t = (Times) convert("{date:{year:2024,month:2,day:29},"
			+ "dateTime:{date:{year:2024,month:3,day:1},time:{hour:13,minute:5,second:7,nano:0}},"
			+ "zoned:{dateTime:{date:{year:2024,month:3,day:1},time:{hour:1,minute:0,second:0,nano:0}},"
			+ "offset:{totalSeconds:3600},zone:{id:'Europe/Paris'}},"
			+ "duration:{seconds:-1,nanos:500000000},zone:{rawOffset:0,ID:'Asia/Tokyo'}}");
		assertEquals(LocalDate.of(2024, 2, 29), t.date);
		assertEquals(LocalDateTime.of(2024, 3, 1, 13, 5, 7), t.dateTime);
		// The offset of 3600 seconds is +01:00, which is what Europe/Paris has on that winter
		// date, so the two values are equal.
		assertEquals(ZonedDateTime.of(2024, 3, 1, 1, 0, 0, 0, ZoneId.of("Europe/Paris")), t.zoned);
		// Worked example: -1 s plus 500000000 ns is -0.5 s, which is -500 ms.
		assertEquals(Duration.ofMillis(-500), t.duration);
		assertEquals(TimeZone.getTimeZone("Asia/Tokyo"), t.zone);
	}

	@Test
	void rejectsMalformedValues() {
		// A null JSON value gives null instead of an exception.
		assertNull(convert(null));
		// 2023 is not a leap year, so February 29 fails as a syntax error.
		assertThrows(JsonSyntaxException.class, () -> convert("{date:{year:2023,month:2,day:29}}"));
		// Truncated JSON also surfaces as a JsonSyntaxException.
		assertThrows(JsonSyntaxException.class, () -> convert("{date:[1,2"));
	}
}
