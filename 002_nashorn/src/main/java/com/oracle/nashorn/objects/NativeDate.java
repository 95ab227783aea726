/*
 * Implements a JavaScript Date object on top of a java.util.Calendar that is null whenever the
 * time value is invalid. Static entry points take the script receiver and resolve it to a
 * NativeDate through getNativeDate. They then read or write calendar fields either in the
 * context's zone or through a per-object UTC calendar, which syncWith copies back afterwards.
 * Setters convert their arguments to numbers and drop the calendar on NaN. Strings are formatted
 * and parsed with shared DateFormat instances, each locked while in use: ISO 8601 is tried first,
 * then RFC 1123, then the context's formats.
 */
package com.oracle.nashorn.objects;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.ScriptRuntime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is the representation of a JavaScript Date object.
 */
public class NativeDate extends ScriptObject {
    /**
     * Zone used by both static formats and by the UTC calendar that backs the get/setUTC methods.
     */
    private static final TimeZone UTC     = TimeZone.getTimeZone("GMT");

    /**
     * Returned by every string conversion when the calendar is null.
     */
    private static final String INVALID_DATE = "Invalid Date";

    // ISO 8601 Date.
    private static final DateFormat ISO_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    // RFC 1123 Date.
    private static final DateFormat UTC_FORMAT =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    /**
     * Holds the instant in the context's zone and locale; null stands for a NaN time value, and
     * every accessor checks for that before touching it.
     */
    private Calendar date;
    /**
     * Created lazily by getUTCCalendar and reused. Each call reloads it from date, so it is only
     * meaningful right after that call.
     */
    private Calendar utcCache; // used by get/setUTCField method.

    static {
        // In UTC the literal 'Z' in the pattern matches the zone the time is written in.
        ISO_FORMAT.setTimeZone(UTC);
        // Non-lenient, so parse rejects out-of-range fields such as month 13 instead of rolling
        // them into the next year.
        ISO_FORMAT.setLenient(false);

        UTC_FORMAT.setTimeZone(UTC);
        UTC_FORMAT.setLenient(false);
    }

    /**
     * Returns null when the context has no global yet, so getNativeDate then never matches the
     * prototype.
     */
    private static ScriptObject getDatePrototype() {
        final Global global = Context.getContext().getGlobal();
        if (global != null) {
            return ScriptFunction.getPrototype(global.date);
        }

        return null;
    }

    /**
     * Uses the current wall-clock time in milliseconds.
     */
    NativeDate() {
        this(System.currentTimeMillis());
    }

    /**
     * The time is expected to be already clipped. It is cast to long, so any fraction is dropped.
     */
    NativeDate(final double time) {
        final Context context = Context.getContext();
        // A NaN time leaves the calendar null, which every method treats as an invalid date.
        if (Double.isNaN(time)) {
            date = null;
        } else {
            date = makeCalendar(context);
            date.setTimeInMillis((long)time);
        }

        // Without a global the object is left without a prototype.
        final Global global = Context.getContext().getGlobal();
        if (global != null) {
            setProto(ScriptFunction.getPrototype(global.date));
        }
    }

    @Override
    public String getClassName() {
        return "Date";
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        // With no hint the date converts to a string rather than a number.
        if (hint == null) hint = String.class;
        return super.getDefaultValue(hint);
    }

    /**
     * Handles both `new Date(...)` and plain `Date(...)`. Called without new, the object is still
     * built and then formatted to a string.
     */
    public static Object construct(final boolean isNew, final Object self, final Object[] args) {
        NativeDate result;

        // The argument count picks the case: none means now, one is a time value or a string, and
        // two or more are local date fields.
        switch (args.length) {
        case 0:
            result = new NativeDate();
            break;

        case 1:
            // A single string argument is parsed. Any other argument is taken as a time value.
            double num = timeClip(args[0] instanceof String ?
                ScriptRuntime.toNumber(parse(null, args[0])) : ScriptRuntime.toNumber(args[0]));
            result = new NativeDate(num);
            break;

        default:
            // The calendar is cleared so fields not passed keep Calendar defaults. For example,
            // (2020, 0) gives January 1 2020 at 00:00:00.000 local time.
            NativeDate nd = new NativeDate(0.0);
            nd.date.clear();
            // Arguments map in order to year, month, date, hours, minutes, seconds and ms. Any
            // past the seventh are ignored.
            setFields(nd, Calendar.YEAR, args);
            result = nd;
            break;
        }

        return isNew? result : toStringImpl(result, true);
    }


    /**
     * Java-side rendering of the calendar; the script-visible string comes from toStringImpl
     * instead.
     */
    public String toString() {
        return date != null ? date.toString() : INVALID_DATE;
    }

    /**
     * Each format is tried in turn and the first that parses wins. If none parses, the result is
     * NaN.
     */
    public static Object parse(final Object self, final Object string) {
        final String str = ScriptRuntime.toString(string);

        Date date = parse(ISO_FORMAT, str);
        if  (date != null) {
            return (double) date.getTime();
        }
        date = parse(UTC_FORMAT, str);
        if (date != null) {
            return (double) date.getTime();
        }
        // The context's own output formats are tried last, so strings produced by toString,
        // toDateString and toTimeString parse back.
        final Context cx = Context.getContext();
        date = parse(cx.dateToStringFormat(), str);
        if (date != null) {
            return (double) date.getTime();
        }
        date = parse(cx.dateToDateStringFormat(), str);
        if (date != null) {
            return (double) date.getTime();
        }
        date = parse(cx.dateToTimeStringFormat(), str);
        if (date != null) {
            return (double) date.getTime();
        }
        return Double.NaN;
    }

    /**
     * Builds a time value from UTC fields without keeping the object. For example, (2000, 0, 2)
     * gives 946771200000.
     */
    public static Object UTC(final Object self, final Object year, final Object month, final Object... args) {
        NativeDate nd =  new NativeDate(0.0);
        // The zone is switched before clear, so the cleared defaults and the fields set below are
        // read as UTC.
        nd.date.setTimeZone(UTC);
        nd.date.clear();

        // Set only year, month and the given date/time args. All other fields retain
        // default values.
        setField(nd, Calendar.YEAR, year);
        setField(nd, Calendar.MONTH, month);
        // Remaining arguments start at the day of month and run through ms.
        setFields(nd, Calendar.DATE, args);

        return getTime(nd);
    }

    public static Object now(final Object self) {
        return (double) System.currentTimeMillis();
    }

    public static Object toString(final Object self) {
        return toStringImpl(self, false);
    }

    public static Object toDateString(final Object self) {
        return toDateStringImpl(self, false);
    }

    public static Object toTimeString(final Object self) {
        return toTimeStringImpl(self, false);
    }

    public static Object toLocaleString(final Object self) {
        return toStringImpl(self, true);
    }

    public static Object toLocaleDateString(final Object self) {
        return toDateStringImpl(self, true);
    }

    public static Object toLocaleTimeString(final Object self) {
        return toTimeStringImpl(self, true);
    }

    /**
     * Same result as getTime: milliseconds since the epoch as a double, or NaN.
     */
    public static Object valueOf(final Object self) {
        Calendar cal = getCalendar(self);
        return cal != null? (double) cal.getTimeInMillis() : Double.NaN;
    }

    public static Object getTime(final Object self) {
        Calendar cal = getCalendar(self);
        return cal != null? (double) cal.getTimeInMillis() : Double.NaN;
    }

    public static Object getFullYear(final Object self) {
        return getField(self, Calendar.YEAR);
    }

    public static Object getUTCFullYear(final Object self) {
        return getUTCField(self, Calendar.YEAR);
    }

    public static Object getYear(final Object self) {
        Calendar cal = getCalendar(self);

        // Calendar years are full years, so 2024 yields 124.
        return cal != null?  (double)(cal.get(Calendar.YEAR) - 1900) : Double.NaN;
    }

    public static Object getMonth(final Object self) {
        return getField(self, Calendar.MONTH);
    }

    public static Object getUTCMonth(final Object self) {
        return getUTCField(self, Calendar.MONTH);
    }

    public static Object getDate(final Object self) {
        return getField(self, Calendar.DATE);
    }

    public static Object getUTCDate(final Object self) {
        return getUTCField(self, Calendar.DATE);
    }

    public static Object getDay(final Object self) {
        final Calendar cal = getCalendar(self);
        // Calendar counts Sunday as 1, so subtracting one gives the script range 0 (Sunday) to 6.
        return cal != null?  (double)(cal.get(Calendar.DAY_OF_WEEK) - 1) : Double.NaN;
    }

    public static Object getUTCDay(final Object self) {
        final NativeDate nd = getNativeDate(self);
        return nd.date != null? (double)(nd.getUTCCalendar().get(Calendar.DAY_OF_WEEK) - 1) : Double.NaN;
    }

    public static Object getHours(final Object self) {
        return getField(self, Calendar.HOUR_OF_DAY);
    }

    public static Object getUTCHours(final Object self) {
        return getUTCField(self, Calendar.HOUR_OF_DAY);
    }

    public static Object getMinutes(final Object self) {
        return getField(self, Calendar.MINUTE);
    }

    public static Object getUTCMinutes(final Object self) {
        return getUTCField(self, Calendar.MINUTE);
    }

    public static Object getSeconds(final Object self) {
        return getField(self, Calendar.SECOND);
    }

    public static Object getUTCSeconds(final Object self) {
        return getUTCField(self, Calendar.SECOND);
    }

    public static Object getMilliseconds(final Object self) {
        return getField(self, Calendar.MILLISECOND);
    }

    public static Object getUTCMilliseconds(final Object self) {
        return getUTCField(self, Calendar.MILLISECOND);
    }

    /**
     * For a zone at UTC+1, getOffset gives 3600000, and the result is -3600000 / 60000 = -60.
     */
    public static Object getTimezoneOffset(final Object self) {
        Calendar cal = getCalendar(self);
        if (cal != null) {
            long msec = cal.getTimeInMillis();
            // TimeZone.getOffset gives milliseconds, positive east of UTC, and includes daylight
            // saving at this instant. The result is in minutes, positive west of UTC.
            return (double) -cal.getTimeZone().getOffset(msec) / 60000;
        }

        return Double.NaN;
    }

    /**
     * Replaces the calendar outright rather than updating it, so it also revives a date that was
     * invalid.
     */
    public static Object setTime(final Object self, final Object time) {
        final double num = timeClip(ScriptRuntime.toNumber(time));
        final NativeDate nd = getNativeDate(self);

        // A NaN or out-of-range value makes the date invalid.
        if (Double.isNaN(num)) {
            nd.date = null;
            return Double.NaN;
        }

        nd.date = makeCalendar(Context.getContext());
        nd.date.setTimeInMillis((long)num);
        return nd.date.getTimeInMillis();
    }

    /**
     * The setters below return NaN when the date is already invalid and change nothing.
     */
    public static Object setMilliseconds(final Object self, final Object ms) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.MILLISECOND, ms);
        }

        return (double) (nd.date != null ? nd.date.getTimeInMillis() : Double.NaN);
    }

    public static Object setUTCMilliseconds(final Object self, final Object ms) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            // The UTC calendar must be loaded before setUTCField, because that method writes into
            // utcCache. The cache has to hold the current instant when the write happens.
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.MILLISECOND, ms);
            // Copies the changed instant back into the local calendar. If a NaN argument nulled
            // the date, nothing is copied.
            nd.syncWith(utc);
        }

        return (double)getTime(nd);
    }

    /**
     * Only the first optional argument is used, as milliseconds.
     */
    public static Object setSeconds(final Object self, final Object sec, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.SECOND, sec);
            if (args.length > 0) {
                setField(nd, Calendar.MILLISECOND, args[0]);
            }
        }

        return (double)getTime(nd);
    }

    public static Object setUTCSeconds(final Object self, final Object sec, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.SECOND, sec);
            if (args.length > 0) {
                setUTCField(nd, Calendar.MILLISECOND, args[0]);
            }
            nd.syncWith(utc);
        }

        return (double)getTime(nd);
    }

    /**
     * Optional arguments continue the field order, so (min, sec, ms) set minute, second and
     * millisecond.
     */
    public static Object setMinutes(final Object self, final Object min, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.MINUTE, min);
            setFields(nd, Calendar.SECOND, args);
        }

        return (double)getTime(nd);
    }

    public static Object setUTCMinutes(final Object self, final Object min, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.MINUTE, min);
            setUTCFields(nd, Calendar.SECOND, args);
            nd.syncWith(utc);
        }

        return (double)getTime(nd);
    }

    /**
     * Lenient calendars carry overflow, so hour 25 becomes 01:00 on the next day.
     */
    public static Object setHours(final Object self, final Object hour, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.HOUR_OF_DAY, hour);
            // With (hour, 30, 15, 500) the extras fill minute, second and millisecond. A fifth
            // argument would run past the field table and be ignored.
            setFields(nd, Calendar.MINUTE, args);
        }

        return (double)getTime(nd);
    }

    public static Object setUTCHours(final Object self, final Object hour, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.HOUR_OF_DAY, hour);
            setUTCFields(nd, Calendar.MINUTE, args);
            nd.syncWith(utc);
        }

        return (double)getTime(nd);
    }

    public static Object setDate(final Object self, final Object date) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.DATE, date);
        }

        return (double)getTime(nd);
    }

    public static Object setUTCDate(final Object self, final Object date) {
        final NativeDate nd = getNativeDate(self);
        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.DATE, date);
            nd.syncWith(utc);
        }

        return (double)getTime(nd);
    }

    /**
     * Month is 0-based as in Calendar, and month 12 rolls over to January of the next year.
     */
    public static Object setMonth(final Object self, final Object month, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.MONTH, month);
            if (args.length > 0) {
                setField(nd, Calendar.DATE, args[0]);
            }
        }

        return (double)getTime(nd);
    }

    public static Object setUTCMonth(final Object self, final Object month, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.MONTH, month);
            if (args.length > 0) {
                setUTCField(nd, Calendar.DATE, args[0]);
            }
            nd.syncWith(utc);
        }

        return (double)getTime(nd);
    }

    /**
     * Optional arguments set month and then day of month.
     */
    public static Object setFullYear(final Object self, final Object year, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.YEAR, year);
            setFields(nd, Calendar.MONTH, args);
        }

        return (double)getTime(nd);
    }

    public static Object setUTCFullYear(final Object self, final Object year, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.YEAR, year);
            setUTCFields(nd, Calendar.MONTH, args);
            nd.syncWith(utc);
        }

        return (double)getTime(nd);
    }

    /**
     * Unlike the other setters, a NaN year nulls the date directly here.
     */
    public static Object setYear(final Object self, final Object year) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date == null) {
            return Double.NaN;
        }

        final double yearNum = ScriptRuntime.toNumber(year);
        if (Double.isNaN(yearNum)) {
            nd.date = null;
            return Double.NaN;
        }

        // Two-digit years are taken as 1900-based.
        int yearInt = ScriptRuntime.toInteger(yearNum);
        // Examples: 99 becomes 1999, while 100 and -1 are used as given.
        if (0 <= yearInt  && yearInt <= 99) {
            yearInt += 1900;
        }

        nd.date.set(Calendar.YEAR, yearInt);

        return (double)getTime(nd);
    }

    public static Object toUTCString(final Object self) {
        return toUTCStringImpl(self);
    }

    public static Object toGMTString(final Object self) {
        return toUTCStringImpl(self);
    }

    public static Object toISOString(final Object self) {
        return toISOStringImpl(self);
    }

    /**
     * A NativeDate is formatted directly. For any other object its numeric value is checked first,
     * and then its own toISOString is called.
     */
    public static Object toJSON(final Object key) {
        if (key instanceof NativeDate) {
            NativeDate nd = (NativeDate)key;
            return nd.date != null ? toISOStringImpl(nd) : null;
        }

        // Primitives are wrapped so that default-value conversion and property lookup can run on
        // them.
        Object obj =  ScriptRuntime.toObject(key);
        if (!(obj instanceof ScriptObject)) {
            return null;
        }

        ScriptObject sobj = (ScriptObject)obj;
        // The Number hint asks for the object's numeric primitive, which decides whether it is a
        // finite time.
        Object value = sobj.getDefaultValue(Number.class);
        double num;

        if (value instanceof Number) {
            num = ((Number)value).doubleValue();
        } else {
           num = Double.NaN;
        }

        // A non-finite time value serializes as null.
        if (Double.isInfinite(num) || Double.isNaN(num)) {
            return null;
        }


        // toISOString is looked up on the object itself, so an overriding definition is honoured.
        final Object func = sobj.get("toISOString");

        if (func instanceof ScriptFunction) {
            return ScriptRuntime.apply(func, obj);
        } else {
            ScriptRuntime.typeError("not.a.function", ScriptRuntime.className(func));
            return null;
        }
    }

    /**
     * Any parse failure, including a non-lenient field error, becomes null so the caller can try
     * the next format.
     */
    private static Date parse(final DateFormat df, final String string) {
        try {
            // DateFormat is not thread-safe.
            synchronized(df) {
                return df.parse(string);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The same lock guards formatting, because one static format instance is shared by all dates.
     */
    private static String format(final DateFormat df, final Date date) {
        synchronized (df) {
            return df.format(date);
        }
    }

    /**
     * Every local string conversion uses the context's format whatever the locale flag is set to.
     */
    private static String toStringImpl(final Object self, final boolean locale) {
        Calendar cal = getCalendar(self);
        if (cal != null) {
            Context cx = Context.getContext();
            return format(cx.dateToStringFormat(), cal.getTime());
        }

        return INVALID_DATE;
    }

    private static String toDateStringImpl(final Object self, final boolean locale) {
        Calendar cal = getCalendar(self);
        if (cal != null) {
            Context cx = Context.getContext();
            return format(cx.dateToDateStringFormat(), cal.getTime());
        }

        return INVALID_DATE;
    }

    private static String toTimeStringImpl(final Object self, final boolean locale) {
            Calendar cal = getCalendar(self);
            if (cal != null) {
                Context cx = Context.getContext();
                return format(cx.dateToTimeStringFormat(), cal.getTime());
            }

            return INVALID_DATE;
    }

    /**
     * Always UTC and US English, in the RFC 1123 pattern.
     */
    private static String toUTCStringImpl(final Object self) {
        Calendar cal = getCalendar(self);
        if (cal != null) {
            return format(UTC_FORMAT, cal.getTime());
        }

        return INVALID_DATE;
    }

    /**
     * Milliseconds are kept and the zone is always written as Z.
     */
    private static String toISOStringImpl(final Object self) {
        Calendar cal = getCalendar(self);
        if (cal != null) {
            return format(ISO_FORMAT, cal.getTime());
        }

        return INVALID_DATE;
    }

    /**
     * Maps a number to a valid time value, or to NaN when it is non-finite or too large.
     */
    private static double timeClip(final double time) {
        if (Double.isInfinite(time) || Double.isNaN(time)) {
            return Double.NaN;
        }

        // Largest allowed time value in milliseconds.
        if (Math.abs(time) > 8.64E15) {
            return Double.NaN;
        }

        // Casting to long truncates toward zero: 1.9 becomes 1 and -1.9 becomes -1.
        return (long)time;
    }

    private static Calendar getCalendar(final Object self) {
        return getNativeDate(self).date;
    }

    /**
     * Accepts a NativeDate or the Date prototype. Any other receiver is reported through
     * ScriptRuntime.typeError.
     */
    private static NativeDate getNativeDate(final Object self) {
        if (self instanceof NativeDate) {
            return (NativeDate)self;
        } else if (self != null && self == getDatePrototype()) {
            return Context.getContext().getGlobal().DEFAULT_DATE;
        }

        ScriptRuntime.typeError("not.a.date", ScriptRuntime.className(self));
        return null;
    }

    /**
     * The cache is reused across calls and refilled from date each time. Callers must have checked
     * that date is not null first.
     */
    private Calendar getUTCCalendar() {
        if (utcCache == null) {
            utcCache = Calendar.getInstance(UTC);
            // Lenient like the local calendar, so UTC setters roll out-of-range values the same
            // way.
            utcCache.setLenient(true);
        }

        utcCache.setTimeInMillis(date.getTimeInMillis());
        return utcCache;
    }

    /**
     * Moves only the instant: the local calendar keeps its own zone and recomputes its fields from
     * that instant.
     */
    private void syncWith(final Calendar cal) {
        if (date != null) {
            date.setTimeInMillis(cal.getTimeInMillis());
        }
    }

    /**
     * A null context falls back to the JVM default zone and locale.
     */
    private static Calendar makeCalendar(final Context context) {
        final TimeZone   tz = context != null? context.getTimeZone() : TimeZone.getDefault();
        final Locale     locale = context != null? context.getLocale() : Locale.getDefault();
        final Calendar cal = Calendar.getInstance(tz, locale);
        cal.setLenient(true);
        return cal;
    }

    private static Object getField(final Object self, final int field) {
        Calendar cal = getCalendar(self);
        // The int field widens to double inside the conditional, so the cast yields a number or
        // NaN.
        return (double) (cal != null ? cal.get(field) : Double.NaN);
    }

    /**
     * Reads from the UTC cache, refreshed to the current instant on every call.
     */
    private static Object getUTCField(final Object self, final int field) {
        final NativeDate nd = getNativeDate(self);
        return  (double) (nd.date != null? nd.getUTCCalendar().get(field) : Double.NaN);
    }

    /**
     * A NaN value invalidates the whole date. Otherwise the integer part is stored, and the
     * lenient calendar normalises it on the next read.
     */
    private static void setField(final NativeDate nd, final int field, final Object value) {
        if (nd.date != null) {
            final double val = ScriptRuntime.toNumber(value);
            if (Double.isNaN(val)) {
                nd.date = null;
            } else {
                nd.date.set(field, ScriptRuntime.toInteger(value));
            }
        }
    }

    /**
     * Field order of the multi-argument constructor and setters. setFields and setUTCFields walk
     * it from a starting field.
     */
    private static final int[]  DATE_FIELD_IDS = new int[] {
        Calendar.YEAR,
        Calendar.MONTH,
        Calendar.DATE,
        Calendar.HOUR_OF_DAY,
        Calendar.MINUTE,
        Calendar.SECOND,
        Calendar.MILLISECOND
    };

    /**
     * Linear search; returns -1 when the field is absent from the table.
     */
    private static int getDateFieldIndex(final int fieldId) {
        for (int i = 0; i < DATE_FIELD_IDS.length; i++) {
            if (fieldId == DATE_FIELD_IDS[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Assigns args[i] to the table entry i places after field. Once date turns null, setField
     * ignores the remaining arguments.
     */
    private static void setFields(final NativeDate nd, final int field, final Object[] args) {
        int startIndex = getDateFieldIndex(field);
        for (int i = 0; i < args.length; i++) {
            // Stops at the table end, so extra arguments are dropped rather than indexing out of
            // bounds.
            if (startIndex + i == DATE_FIELD_IDS.length) {
                break;
            }
            setField(nd, DATE_FIELD_IDS[startIndex + i], args[i]);
        }
    }

    /**
     * Writes to utcCache rather than date. The change reaches date only when the caller calls
     * syncWith.
     */
    private static void setUTCField(final NativeDate nd, final int field, final Object value) {
        if (nd.date != null) {
            final double val = ScriptRuntime.toNumber(value);
            if (Double.isNaN(val)) {
               nd.date = null;
            } else {
                assert nd.utcCache != null : "utcCache is null here!";
                nd.utcCache.set(field, ScriptRuntime.toInteger(value));
            }
        }
    }

    /**
     * Same walk as setFields, but every write goes to the UTC cache.
     */
    private static void setUTCFields(final NativeDate nd, final int field, final Object[] args) {
        int startIndex = getDateFieldIndex(field);
        for (int i = 0; i < args.length; i++) {
            if (startIndex + i == DATE_FIELD_IDS.length) {
                break;
            }
            setUTCField(nd, DATE_FIELD_IDS[startIndex + i], args[i]);
        }
    }

    /**
     * Local counterpart of the getTime entry point, already holding the NativeDate: returns the
     * epoch milliseconds, or NaN once the date is invalid.
     */
    private static double getTime(final NativeDate nd) {
        return nd.date != null? (double)nd.date.getTimeInMillis() : Double.NaN;
    }

}
