package com.dorvoto.db.utils;

import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.FieldConverter;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Connection source whose database type replaces the converter for DATE-typed persisters with the
 * string-based CustomDateStringType below.
 */
public class OrmLiteBugFixConnectionSource extends AndroidConnectionSource {

	public OrmLiteBugFixConnectionSource(SQLiteOpenHelper helper) {
		super(helper);
	}

	@Override
	public DatabaseType getDatabaseType() {
		// A new anonymous database type is built on every call. It differs from the stock SQLite
		// Android type only in the DATE converter.
		return new SqliteAndroidDatabaseType() {
			@Override
			public FieldConverter getFieldConverter(DataPersister fieldType) {
				switch (fieldType.getSqlType()) {
				// Only persisters whose SQL type is DATE are redirected. Every other type keeps
				// the default converter.
				case DATE:
					return CustomDateStringType.getSingleton();
				default:
					return super.getFieldConverter(fieldType);
				}
			};
		};
	};

	// Date persister that stores dates as strings and parses them across locales.
	public static class CustomDateStringType extends BaseDataType {

		/**
		 * Column width reported by getDefaultWidth. The default pattern formats to 26 characters,
		 * so it fits within 50.
		 */
		public static int DEFAULT_WIDTH = 50;

		/**
		 * The shared instance of this persister.
		 */
		private final static CustomDateStringType singleTon = new CustomDateStringType();

		// the default date format config
		private static final CustomFormatConfig defaultDateFormatConfig = new CustomFormatConfig(
				"yyyy-MM-dd HH:mm:ss.SSSSSS");

		// This is a private constructor that is not to be used by anyone
		// other than the scope of the class. This guarantees we will all use
		// our singleton instance.
		private CustomDateStringType() {
			// stored as a string column, with no associated classes
			super(SqlType.STRING, new Class[0]);
		}

		/**
		 * Returns the singleton instance.
		 */
		public static CustomDateStringType getSingleton() {
			return singleTon;
		}

		// get our configuration for our date format
		protected static CustomFormatConfig convertDateStringConfig(
				FieldType fieldType, CustomFormatConfig defaultDateFormatConfig) {
			// A null field type and a field without a stored config both fall back to the shared
			// default pattern.
			if (fieldType == null) {
				return defaultDateFormatConfig;
			} else {
				// The config must be a CustomFormatConfig, as built by makeConfigObject. Any other
				// object here throws ClassCastException.
				CustomFormatConfig dateStringFormatConfig = (CustomFormatConfig) fieldType
						.getDataTypeConfigObj();
				if (dateStringFormatConfig == null) {
					return defaultDateFormatConfig;
				} else {
					return dateStringFormatConfig;
				}
			}
		}

		/**
		 * Parses and then re-formats the string. Whichever locale parsed it, the result is
		 * rendered in the current default locale.
		 */
		protected static String normalizeDateString(
				CustomFormatConfig dateStringFormatConfig, String dateString)
				throws ParseException {

			CustomDateFormatter dateFormatter = dateStringFormatConfig
					.getDateFormat();

			Date date = dateFormatter.parse(dateString);
			return dateFormatter.format(date);
		}

		protected static Date parseDateString(
				CustomFormatConfig dateStringFormatConfig, String dateStr)
				throws ParseException {

			CustomDateFormatter dateFormatter = dateStringFormatConfig
					.getDateFormat();
			return dateFormatter.parse(dateStr);
		}

		/**
		 * SimpleDateFormat holds mutable state, and this cache is unsynchronized. Each instance
		 * must stay confined to one thread, which the ThreadLocal in CustomFormatConfig provides.
		 */
		private static class CustomDateFormatter {
			private Map<Locale, SimpleDateFormat> cache = new HashMap<Locale, SimpleDateFormat>();
			private String dateFormatStr;
			private List<Locale> locales;
			private Locale defaultLocal;

			public CustomDateFormatter(String dateFormatStr) {
				this.dateFormatStr = dateFormatStr;
				locales = new ArrayList<Locale>();

				// US is the first locale tried when parsing. The device default locale follows.
				locales.add(defaultLocal = Locale.US);
				if (Locale.getDefault() != Locale.US) {
					locales.add(Locale.getDefault());
				}
				for (Locale l : Locale.getAvailableLocales()) {
					if (l != Locale.US || l != Locale.getDefault())
						locales.add(l);
				}

			}

			// get simple date format for specific lang if exists or create one
			private SimpleDateFormat get(Locale locale) {
				// Formatters are created lazily and reused, so the cache gains at most one entry
				// per locale tried.
				SimpleDateFormat format = cache.get(locale);
				if (format != null) {
					return format;
				}
				format = new SimpleDateFormat(dateFormatStr, locale);
				cache.put(locale, format);
				return format;
			}

			public String format(Date date) {
				System.out.println("formatting with locale "
						+ Locale.getDefault() + " "
						+ get(Locale.getDefault()).format(date));
				// Formatting uses the current default locale, while parsing tries US first. Stored
				// text therefore follows the device locale, and parse relies on the fallback list
				// to read it back.
				return get(Locale.getDefault()).format(date);
			}

			// try each known locale in turn until one parses the string
			public Date parse(String s) throws ParseException {
				Date parsed;
				// Order matters here: the first locale that parses successfully wins.
				for (Locale locale : locales) {
					System.out.println("Parsing locale " + s + " " + locale);
					if ((parsed = parseSafe(s, locale)) != null) {
						System.out.println("Parsed OK with " + locale);
						return parsed;
					}
				}
				// An offset of -1 is used because no single failing position applies across all
				// the locales.
				throw new ParseException("Exhausted all locales", -1);
			}

			public Date parseSafe(String s, Locale locale) {
				try {
					// Any exception, not only ParseException, counts as a failed attempt, so the
					// loop moves on to the next locale.
					return get(locale).parse(s);
				} catch (Exception e) {
					return null;
				}
			}

		}

		protected static class CustomFormatConfig {

			final String dateFormatStr;
			/**
			 * Each config has one formatter per thread, because SimpleDateFormat cannot be shared
			 * between threads.
			 */
			private final ThreadLocal<CustomDateFormatter> threadLocal = new ThreadLocal<CustomDateFormatter>() {
				@Override
				protected CustomDateFormatter initialValue() {
					return new CustomDateFormatter(dateFormatStr);
				}
			};

			public CustomFormatConfig(String dateFormatStr) {
				this.dateFormatStr = dateFormatStr;
			}

			public CustomDateFormatter getDateFormat() {
				return threadLocal.get();
			}

			@Override
			public String toString() {
				return dateFormatStr;
			}
		}

		@Override
		public Class<?> getPrimaryClass() {
			return byte[].class;
		}

		@Override
		public boolean isValidForField(Field field) {
			// Only fields declared exactly as java.util.Date match. Subclasses are rejected.
			return field.getType() == Date.class;
		}

		@Override
		public boolean isValidForVersion() {
			return true;
		}

		@Override
		public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
			// here we get our configuration using either the fieldtype, or the
			// default
			CustomFormatConfig dateFormatConfig = convertDateStringConfig(
					fieldType, defaultDateFormatConfig);

			// get our date formatter for the current thread
			CustomDateFormatter dateFormat = dateFormatConfig.getDateFormat();

			// format the date as the string to store
			return dateFormat.format((Date) javaObject);
		}

		/**
		 * Builds the configuration for this field from its format, or returns
		 * the default configuration when the field has no format.
		 */
		@Override
		public Object makeConfigObject(FieldType fieldType) {
			// A null format shares the default config. Any other format gets its own config, and
			// with it its own per-thread formatters.
			String format = fieldType.getFormat();
			if (format == null) {
				// use the default config
				return defaultDateFormatConfig;
			} else {
				// use a specialized config
				return new CustomFormatConfig(format);
			}
		}

		@Override
		public Object moveToNextValue(Object currentValue) {
			// For version fields. If the clock still equals the old value, 1 ms is added so the
			// value changes. For example, old 1000 and now 1000 gives 1001.
			long newVal = System.currentTimeMillis();
			if (currentValue == null) {
				return new Date(newVal);
			} else {
				long oldVal = ((Date) currentValue).getTime();
				if (newVal == oldVal) {
					return new Date(newVal + 1);
				} else {
					return new Date(newVal);
				}
			}
		}

		@Override
		public Object parseDefaultString(FieldType fieldType, String defaultStr)
				throws SQLException {
			CustomFormatConfig dateFormatConfig = convertDateStringConfig(
					fieldType, defaultDateFormatConfig);
			try {
				// The default is returned as a normalized string, not as a Date.
				return normalizeDateString(dateFormatConfig, defaultStr);
			} catch (ParseException e) {
				throw SqlExceptionUtil.create(
						"Problems with field "
								+ fieldType
								+ " parsing default date-string '"
								+ defaultStr
								+ "' using '"
								+ dateFormatConfig
								+ "'",
						e);
			}

		}

		@Override
		public Object resultStringToJava(FieldType fieldType,
				String stringValue, int columnPos) throws SQLException {
			// String results go through the same multi-locale parse as column values.
			return sqlArgToJava(fieldType, stringValue, columnPos);
		}

		// read the raw column value
		@Override
		public Object resultToSqlArg(FieldType fieldType, DatabaseResults results,
				int columnPos) throws SQLException {
			Log.i("ORM", "DST. resultToSqlArg " + results.getString(columnPos));
			// The value is passed on unconverted. sqlArgToJava then casts it to String.
			return results.getString(columnPos);
		}

		// parse the stored string into a Date
		@Override
		public Object sqlArgToJava(FieldType fieldType, Object sqlArg,
				int columnPos) throws SQLException {
			// convert our sql object to a string
			String dateStr = (String) sqlArg;

			// get our configuration using either the fieldtype or the default
			// (if field type is null)
			CustomFormatConfig dateFormatConfig = convertDateStringConfig(
					fieldType, defaultDateFormatConfig);
			try {
				// A null string fails in every locale and ends up as an SQLException.
				return parseDateString(dateFormatConfig, dateStr);
			} catch (ParseException e) {
				throw SqlExceptionUtil.create(
						"Problems with column "
								+ columnPos
								+ " parsing date-string '"
								+ dateStr
								+ "' using '"
								+ dateFormatConfig
								+ "'",
						e);
			}
		}

		@Override
		public int getDefaultWidth() {
			return DEFAULT_WIDTH;
		}
	}
}
