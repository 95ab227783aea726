package com.oracle.nashorn.objects;

import com.oracle.nashorn.runtime.Context;
import com.oracle.nashorn.runtime.ScriptFunction;
import com.oracle.nashorn.runtime.ScriptObject;
import com.oracle.nashorn.runtime.ScriptRuntime;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ECMA 15.9 Date Objects.
 */
public final class NativeDate extends ScriptObject {
    /** UTC time zone for internal use */
    private static final TimeZone UTC = TimeZone.getTimeZone("GMT");

    /** ECMA15 required message for invalid date */
    private static final String INVALID_DATE = "Invalid Date";

    private static final int MILLISECONDS_PER_MINUTE = 60000;

    /** ISO 8601 date format */
    private final static DateFormat ISO_FORMAT;

    /** UTC date format */
    private final static DateFormat UTC_FORMAT;

    /** All formats tried when parsing a date string */
    private final static List<DateFormat> FORMATS;

    /** Format setup: all formats are strict and use UTC */
    static {
        FORMATS = new ArrayList<>();
        // The 'Z' is a literal, so it holds only because the time zone is set to UTC below.
        ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        FORMATS.add(ISO_FORMAT);

        UTC_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        FORMATS.add(UTC_FORMAT);

        /* date only and time only formats */
        FORMATS.add(new SimpleDateFormat("yyyy-MM-dd"));
        FORMATS.add(new SimpleDateFormat("yyyy-MM"));
        FORMATS.add(new SimpleDateFormat("yyyy"));
        FORMATS.add(new SimpleDateFormat("'T'HH:mm"));
        FORMATS.add(new SimpleDateFormat("'T'HH:mm:ss"));
        FORMATS.add(new SimpleDateFormat("'T'HH:mm:ss.SSS"));

        // The first format that parses the whole text wins.
        for (final DateFormat f : FORMATS) {
            f.setTimeZone(UTC);
            // Strict parsing rejects out-of-range text such as month 13 instead of rolling it
            // over, so the next format gets a try. Parsing in UTC makes strings without a zone
            // count as UTC.
            f.setLenient(false);
        }
    }

    private static ScriptObject getDatePrototype() {
        return ScriptFunction.getPrototype(Global.instance().date);
    }

    /** Time value as Calendar, null for an invalid date. */
    private Calendar date;

    /** Constructor that sets date to current time.  */
    NativeDate() {
        this(System.currentTimeMillis());
    }

    /**
     * Constructor that sets date to the given time value (millis).
     * @param time Time value
     */
    NativeDate(final double time) {
        final Context context = Global.getThisContext();

        // NaN -> null, else create corresponding Calendar value
        if (Double.isNaN(time)) {
            // A null calendar marks an invalid date, and every getter checks for it.
            date = null;
        } else {
            date = makeCalendar(context);
            // The truncation toward zero is the same as in timeClip.
            date.setTimeInMillis((long)time);
        }

        // use the Date prototype when a global is available
        final Global global = Global.instance();
        if (global != null) {
            setProto(ScriptFunction.getPrototype(global.date));
        }
    }

    @Override
    public String getClassName() {
        return "Date";
    }

    @Override
    public Object getDefaultValue(final Class<?> hint) {
        // Without a hint a Date converts like a string, which is the ECMAScript default for Date
        // objects.
        return super.getDefaultValue((hint == null)? String.class : hint);
    }

    /**
     * Constructor
     * <p>
     * With no arguments the current time is used, with one argument it is taken as a time string or a number of
     * milliseconds, and with more arguments they are taken as year, month, date, hours, minutes, seconds and ms.
     * When not called with 'new', the current time is returned as a string.
     *
     * @param isNew              is this a constructor invocation (new Date()) or not (Date())
     * @param self               self reference
     * @param args               no args, one arg (number or time string) or date fields
     *
     * @return new Date constructed object, or a string if not called with 'new'
     */
    @SuppressWarnings("boxing")
    public static Object construct(final boolean isNew, final Object self, final Object[] args) {
        final NativeDate result;

        switch (args.length) {
        case 0:
            result = new NativeDate();
            break;
        case 1: {
            // A primitive string is parsed as a date string. Anything else is converted to a
            // number and clipped.
            final Object arg = ScriptRuntime.toPrimitive(args[0]);
            double num;
            if (arg instanceof String) {
                num = toMilliseconds((String)arg);
            } else {
                num = timeClip(ScriptRuntime.toNumber(args[0]));
            }
            result = new NativeDate(num);
            break;
        }
        default:
            final NativeDate nd = new NativeDate(0);
            // clear() unsets every field, so any field not passed takes its default: January, day
            // 1, midnight. The year and month come from args starting at YEAR.
            nd.date.clear();
            setFields(nd, Calendar.YEAR, args);
            result = nd;
            break;
        }

        // Without 'new' the arguments are still evaluated, but the current time is returned as a
        // string.
        return isNew ? result : NativeDate.toStringImpl(new NativeDate(), true);
    }

    @Override
    public String toString() {
        return (date != null) ? date.toString() : INVALID_DATE;
    }

    /**
     * ECMA  15.9.4.2 Date.parse (string)
     *
     * @param string a date in a special string format
     *
     * @return the milliseconds in UTC
     */
    public static Object parse(final Object self, final Object string) {
        final String str = ScriptRuntime.toString(string);
        return toMilliseconds(str);
    }

    /**
     * ECMA  15.9.4.3 Date.UTC (year, month [, date [, hours [, minutes [, seconds [, ms]]]]])
     *
     * Takes pre-specified numerical arguments and builds a time value
     * from them.
     *
     * @return the time value in milliseconds
     */
    @SuppressWarnings("boxing")
    public static Object UTC(final Object self, final Object year, final Object month, final Object... args) {
        final NativeDate nd = new NativeDate(0);
        // Clear so that omitted date and time arguments take defaults and do not keep the epoch
        // value from the constructor.
        nd.date.clear();
        nd.date.setTimeZone(UTC);

        setField(nd, Calendar.YEAR, year);
        setField(nd, Calendar.MONTH, month);
        setFields(nd, Calendar.DATE, args);

        // The NativeDate argument binds to the private double getTime overload, not the public
        // Object one.
        return getTime(nd);
    }

    /**
     * ECMA  15.9.4.4 Date.now ( )
     *
     * The now function returns a Number value that represents the current
     * time.
     *
     * @return ms since 1970 on current system time
     */
    public static Object now(final Object self) {
        return (double)System.currentTimeMillis();
    }

    /**
     * ECMA 15.9.5.2 Date.prototype.toString ( )
     *
     * @return  a localized Date string representation
     */
    public static Object toString(final Object self) {
        return toStringImpl(self, false);
    }

    /**
     * ECMA 15.9.5.3 Date.prototype.toDateString ( )
     *
     * @return  a localized Date string representation of the date part
     */
    public static Object toDateString(final Object self) {
        return toDateStringImpl(self, false);
    }

    /**
     * ECMA 15.9.5.4 Date.prototype.toTimeString ( )
     *
     * @return a localized time string representation of the time
     *      part
     */
    public static Object toTimeString(final Object self) {
        return toTimeStringImpl(self, false);
    }

    /**
     * ECMA 15.9.5.5 Date.prototype.toLocaleString ( )
     *
     * @return a localized Date string representation
     */
    public static Object toLocaleString(final Object self) {
        return toStringImpl(self, true);
    }

    /**
     * ECMA 15.9.5.6 Date.prototype.toLocaleDateString ( )
     *
     * @return a localized Date string representation of the date part
     */
    public static Object toLocaleDateString(final Object self) {
        return toDateStringImpl(self, true);
    }

    /**
     * ECMA 15.9.5.7 Date.prototype.toLocaleTimeString ( )
     *
     * @return a localized time string representation of the time part
     */
    public static Object toLocaleTimeString(final Object self) {
        return toTimeStringImpl(self, true);
    }

    /**
     * ECMA 15.9.5.8 Date.prototype.valueOf
     *
     * @return ms value from 1970 corresponding to this Date
     */
    public static Object valueOf(final Object self) {
        final Calendar cal = getCalendar(self);
        // An invalid date gives NaN.
        return (cal != null) ? (double)cal.getTimeInMillis() : Double.NaN;
    }

    /**
     * ECMA 15.9.5.9 Date.prototype.getTime ()
     */
    public static Object getTime(final Object self) {
        final Calendar cal = getCalendar(self);
        return (cal != null)? (double)cal.getTimeInMillis() : Double.NaN;
    }

    /**
     * ECMA 15.9.5.10 Date.prototype.getFullYear ()
     *
     * @param self self reference
     * @return the full year, 4 digits.
     */
    public static Object getFullYear(final Object self) {
        return getField(self, Calendar.YEAR);
    }

    /**
     * ECMA 15.9.5.11 Date.prototype.getUTCFullYear()
     *
     * @param self self reference
     * @return the full UTCyear, 4 digits.
     */
    public static Object getUTCFullYear(final Object self) {
        return getUTCField(self, Calendar.YEAR);
    }

    /**
     * ECMA B.2.4 Date.prototype.getYear ()
     *
     * @return year value minus 1900
     */
    public static Object getYear(final Object self) {
        final Calendar cal = getCalendar(self);
        // For example, 2024 gives 124.
        return (cal != null) ? (double)(cal.get(Calendar.YEAR) - 1900) : Double.NaN;
    }

    /**
     * ECMA 15.9.5.12: Date.prototype.getMonth ()
     */
    public static Object getMonth(final Object self) {
        // Calendar.MONTH is zero-based like ECMAScript months, so no adjustment is needed.
        return getField(self, Calendar.MONTH);
    }

    /**
     * ECMA 15.9.5.13: Date.prototype.getUTCMonth ( )
     * month value in this Date, as UTC value
     */
    public static Object getUTCMonth(final Object self) {
        return getUTCField(self, Calendar.MONTH);
    }

    /**
     * ECMA 15.9.5.14 Date.prototype.getDate ()
     */
    public static Object getDate(final Object self) {
        return getField(self, Calendar.DATE);
    }

    /**
     * ECMA 15.9.5.15 Date.prototype.getUTCDate ()
     */
    public static Object getUTCDate(final Object self) {
        return getUTCField(self, Calendar.DATE);
    }

    /**
     * ECMA 15.9.5.16 Date.prototype.getDay ()
     */
    public static Object getDay(final Object self) {
        final Calendar cal = getCalendar(self);
        // Calendar counts Sunday as 1 through Saturday as 7, and subtracting 1 gives the
        // ECMAScript range 0 to 6.
        return (cal != null) ? (double)(cal.get(Calendar.DAY_OF_WEEK) - 1) : Double.NaN;
    }

    /**
     * ECMA 15.9.5.17 Date.prototype.getUTCDay ()
     */
    public static Object getUTCDay(final Object self) {
        final NativeDate nd = getNativeDate(self);
        return (nd.date != null) ? (double)(nd.getUTCCalendar().get(Calendar.DAY_OF_WEEK) - 1) : Double.NaN;
    }

    /**
     * ECMA 15.9.5.18 Date.prototype.getHours ()
     */
    public static Object getHours(final Object self) {
        return getField(self, Calendar.HOUR_OF_DAY);
    }

    /**
     * ECMA 15.9.5.19 Date.prototype.getUTCHours ()
     */
    public static Object getUTCHours(final Object self) {
        return getUTCField(self, Calendar.HOUR_OF_DAY);
    }

    /**
     * ECMA 15.9.5.20 Date.prototype.getMinutes ()
     */
    public static Object getMinutes(final Object self) {
        return getField(self, Calendar.MINUTE);
    }

    /**
     * ECMA 15.9.5.21 Date.prototype.getUTCMinutes ()
     */
    public static Object getUTCMinutes(final Object self) {
        return getUTCField(self, Calendar.MINUTE);
    }

    /**
     * ECMA 15.9.5.22 Date.prototype.getSeconds()
     */
    public static Object getSeconds(final Object self) {
        return getField(self, Calendar.SECOND);
    }

    /**
     * ECMA 15.9.5.23 Date.prototype.getUTCSeconds ()
     */
    public static Object getUTCSeconds(final Object self) {
        return getUTCField(self, Calendar.SECOND);
    }

    /**
     * ECMA 15.9.5.24 Date.prototype.getMilliseconds ()
     */
    public static Object getMilliseconds(final Object self) {
        return getField(self, Calendar.MILLISECOND);
    }

    /**
     * ECMA 15.9.5.25 Date.prototype.getUTCMilliseconds ()
     */
    public static Object getUTCMilliseconds(final Object self) {
        return getUTCField(self, Calendar.MILLISECOND);
    }

    /**
     * ECMA 15.9.5.26 Date.prototype.getTimezoneOffset()
     *
     * Note: if this Date is invalid, NaN will be returned
     *
     * @see Calendar Date objects keep its own calendar independent of the global calendar
     *
     * @return the time zone offset in minutes of this Date's calendar for this time.
     */
    public static Object getTimezoneOffset(final Object self) {
        final Calendar cal = getCalendar(self);
        if (cal != null) {
            final long msec = cal.getTimeInMillis();
            // getOffset gives milliseconds ahead of UTC, and the sign is flipped to get minutes
            // behind UTC. For UTC+2, 7,200,000 / 60000 = 120, returned as -120.
            return -(cal.getTimeZone().getOffset(msec) / MILLISECONDS_PER_MINUTE);
        }

        return Double.NaN;
    }

    /**
     * ECMA 15.9.5.27 Date.prototype.setTime (time)
     *
     * @param time an integer value representing ms since 1970
     *
     * @return the new time in millis for this Date
     */
    public static Object setTime(final Object self, final Object time) {
        final double num = timeClip(ScriptRuntime.toNumber(time));
        final NativeDate nd = getNativeDate(self);

        // A clipped NaN, whether from non-finite or out-of-range input, makes the date invalid.
        if (Double.isNaN(num)) {
            nd.date = null;
            return Double.NaN;
        }

        // Call getThisContext for time zone
        nd.date = makeCalendar(Global.getThisContext());
        nd.date.setTimeInMillis((long)num);

        return nd.date.getTimeInMillis();
    }

    /**
     * ECMA 15.9.5.28 Date.prototype.setMilliseconds (ms)
     *
     * @param ms the millisecond value
     *
     * @return the new time in millis for this Date
     */
    public static Object setMilliseconds(final Object self, final Object ms) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.MILLISECOND, ms);
        }

        return (nd.date != null) ? (double)nd.date.getTimeInMillis() : Double.NaN;
    }

    /**
     * ECMA 15.9.5.29 Date.prototype.setUTCMilliseconds (ms)
     * @see NativeDate#setMilliseconds
     */
    public static Object setUTCMilliseconds(final Object self, final Object ms) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            // Order matters: getUTCCalendar must run first to fill utcCache, then setUTCField
            // writes only into the cache, then syncWith copies the changed instant back to date.
            setUTCField(nd, Calendar.MILLISECOND, ms);
            nd.syncWith(utc);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.30 Date.prototype.setSeconds (sec [, ms])
     *
     * @param sec  the second value
     * @param args ms an optional millisecond ms value
     *
     * @return the new time in millis for this Date
     */
    public static Object setSeconds(final Object self, final Object sec, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.SECOND, sec);
            if (args.length > 0) {
                setField(nd, Calendar.MILLISECOND, args[0]);
            }
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.31 Date.prototype.setUTCSeconds (sec [, ms])
     * @see NativeDate#setSeconds
     */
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

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.32 Date.prototype.setMinutes ( min [, sec [, ms ]] )
     *
     * @param min the minute value
     * @param args sec an optional second sec value
     *        and ms  an optional millisecond ms value
     *
     * @return the new time in millis for this Date
     */
    public static Object setMinutes(final Object self, final Object min, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.MINUTE, min);
            setFields(nd, Calendar.SECOND, args);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.33 Date.prototype.setUTCMinutes (min [, sec [, ms]])
     * Set minutes
     * @see NativeDate#setMinutes
     */
    public static Object setUTCMinutes(final Object self, final Object min, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.MINUTE, min);
            setUTCFields(nd, Calendar.SECOND, args);
            nd.syncWith(utc);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.34 Date.prototype.setHours (hour [, min [, sec [, ms ]]])
     *
     * @param hour the hour value
     * @param args min an optional minute  value
     *        and sec an optional second sec value
     *        and ms  an optional millisecond ms value
     *
     * @return the new time in millis for this Date
     */
    public static Object setHours(final Object self, final Object hour, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.HOUR_OF_DAY, hour);
            setFields(nd, Calendar.MINUTE, args);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.35 Date.prototype.setUTCHours (hour [, min [, sec [, ms ]]])
     * @see NativeDate#setHours
     */
    public static Object setUTCHours(final Object self, final Object hour, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.HOUR_OF_DAY, hour);
            setUTCFields(nd, Calendar.MINUTE, args);
            nd.syncWith(utc);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.36 Date.prototype.setDate (date)
     *
     * @param date the day of month value
     *
     * @return the new time in millis for this Date
     */
    public static Object setDate(final Object self, final Object date) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.DATE, date);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.37 Date.prototype.setUTCDate (date)
     * @see NativeDate#setDate
     */
    public static Object setUTCDate(final Object self, final Object date) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.DATE, date);
            nd.syncWith(utc);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.38 Date.prototype.setMonth ( month [, date ] )
     *
     * @param month the month value
     * @param args date an optional date argument
     *
     * @return the new time in millis for this Date
     */
    public static Object setMonth(final Object self, final Object month, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.MONTH, month);
            if (args.length > 0) {
                setField(nd, Calendar.DATE, args[0]);
            }
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.39 Date.prototype.setUTCMonth (month [, date])
     * Set month on date as utc
     * @see NativeDate#setMonth
     */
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

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.40 Date.prototype.setFullYear (year [, month [, date ]])
     *
     * @param year the full year value
     *
     * @param args month an optional month value
     *        and date  an optional date value
     *
     * @return the new time in millis for this Date
     */
    public static Object setFullYear(final Object self, final Object year, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            setField(nd, Calendar.YEAR, year);
            setFields(nd, Calendar.MONTH, args);
        }

        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.41 Date.prototype.setUTCFullYear (year [, month [, date ]])
     * @see NativeDate#setFullYear
     */
    public static Object setUTCFullYear(final Object self, final Object year, final Object... args) {
        final NativeDate nd = getNativeDate(self);

        if (nd.date != null) {
            final Calendar utc = nd.getUTCCalendar();
            setUTCField(nd, Calendar.YEAR, year);
            setUTCFields(nd, Calendar.MONTH, args);
            nd.syncWith(utc);
        }

        return getTime(nd);
    }

    /**
     * ECMA B.2.5 Date.prototype.setYear(year)
     * Like setFullYear but with some special NaN treatment
     * @see NativeDate#setFullYear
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

        int yearInt = ScriptRuntime.toInteger(yearNum);
        // Two-digit years map into the 1900s, so 95 becomes 1995. 100 and negative years are kept
        // as given.
        if (0 <= yearInt && yearInt <= 99) {
            yearInt += 1900;
        }
        nd.date.set(Calendar.YEAR, yearInt);
        return getTime(nd);
    }

    /**
     * ECMA 15.9.5.42 Date.prototype.toUTCString ( )
     *
     * @return the UTC time represented as a string
     */
    public static Object toUTCString(final Object self) {
        return toUTCStringImpl(self);
    }

    /**
     * ECMA B.2.6 Date.prototype.toGMTString ( )
     *
     * @return the UTC time represented as a string
     */
    public static Object toGMTString(final Object self) {
        return toUTCStringImpl(self);
    }

    /**
     * ECMA 15.9.5.43 Date.prototype.toISOString ()
     *
     * @param self self reference
     * @return the date as an ISO String
     */
    public static Object toISOString(final Object self) {
        return toISOStringImpl(self);
    }

    /**
     * ECMA 15.9.5.44 Date.prototype.toJSON ( key )
     *
     * @param self self reference
     * @param key  property key
     * @return JSON object represented by 'self'
     */
    public static Object toJSON(final Object self, final Object key) {
        // A Date is handled directly. Invalid dates give null instead of a RangeError from
        // toISOString.
        if (self instanceof NativeDate) {
            final NativeDate nd = (NativeDate)self;
            return (nd.date != null) ? toISOStringImpl(nd) : null;
        }

        // Need to box 'self' to call 'toISOString'
        final Object obj = ScriptRuntimeExt.toObject(self);

        if (!(obj instanceof ScriptObject)) {
            return null;
        }

        final ScriptObject sobj = (ScriptObject)obj;

        // Non-Date objects are taken to a primitive with a Number hint, and non-finite values
        // serialize as null.
        final Object value = sobj.getDefaultValue(Number.class);

        double num;
        if (value instanceof Number) {
            num = ((Number)value).doubleValue();
        } else {
            num = Double.NaN;
        }
        if (Double.isInfinite(num) || Double.isNaN(num)) {
            return null;
        }

        // toISOString is looked up on the object, so a user-defined one is honored.
        final Object func = sobj.get("toISOString");
        if (func instanceof ScriptFunction) {
            return ScriptRuntime.apply((ScriptFunction) func, obj, key);
        }

        ScriptRuntimeExt.typeError("not.a.function", ScriptRuntime.className(func));

        return null;
    }

    private static double toMilliseconds(final String str) {
        for (final DateFormat format : FORMATS) {
            final Date date = parseDate(format, str);
            if (date != null) {
                return date.getTime();
            }
        }

        final Global global = Global.instance();

        // Fall back to the global's output formats so strings from toString, toDateString and
        // toTimeString parse back.
        Date date = parseDate(global.dateToStringFormat(), str);
        if (date != null) {
            return date.getTime();
        }

        date = parseDate(global.dateToDateStringFormat(), str);
        if (date != null) {
            return date.getTime();
        }

        date = parseDate(global.dateToTimeStringFormat(), str);
        if (date != null) {
            return date.getTime();
        }

        // No format matched, so the result is an invalid date.
        return Double.NaN;
    }

    private static Date parseDate(final DateFormat df, final String string) {
        try {
            // SimpleDateFormat keeps mutable state and these instances are shared, so each use
            // locks on the format.
            synchronized (df) {
                final ParsePosition pos = new ParsePosition(0);
                final Date date = df.parse(string, pos);
                return pos.getIndex() == string.length() ? date : null;
            }
        } catch (final Exception ignored) {
            return null;
        }
    }

    private static String format(final DateFormat df, final Date date) {
        // Same lock as in parseDate, for the shared format instances.
        synchronized (df) {
            return df.format(date);
        }
    }

    private static String toStringImpl(final Object self, final boolean locale) {
        final Calendar cal = getCalendar(self);
        if (cal != null) {
            final Global global = Global.instance();
            return format(global.dateToStringFormat(), cal.getTime());
        }

        return INVALID_DATE;
    }

    private static String toDateStringImpl(final Object self, final boolean locale) {
        final Calendar cal = getCalendar(self);
        if (cal != null) {
            final Global global = Global.instance();
            return format(global.dateToDateStringFormat(), cal.getTime());
        }

        return INVALID_DATE;
    }

    private static String toTimeStringImpl(final Object self, final boolean locale) {
        final Calendar cal = getCalendar(self);
        if (cal != null) {
            final Global global = Global.instance();
            return format(global.dateToTimeStringFormat(), cal.getTime());
        }

        return INVALID_DATE;
    }

    private static String toUTCStringImpl(final Object self) {
        final Calendar cal = getCalendar(self);
        if (cal != null) {
            return format(UTC_FORMAT, cal.getTime());
        }

        return INVALID_DATE;
    }

    private static String toISOStringImpl(final Object self) {
        final Calendar cal = getCalendar(self);
        if (cal != null) {
            return format(ISO_FORMAT, cal.getTime());
        }

        ScriptRuntimeExt.rangeError("invalid.date");

        return INVALID_DATE;
    }

    // NaN for non-finite or out-of-range time values, else the value truncated to whole milliseconds
    private static double timeClip(final double time) {
        if (Double.isInfinite(time) || Double.isNaN(time)) {
            return Double.NaN;
        }
        // The bound is 100,000,000 days of 86,400,000 ms each, so 8,640,000,000,000,000 ms either
        // side of the epoch. The (long) cast keeps the product from overflowing int arithmetic.
        if (Math.abs(time) > (100_000_000 * (long) 86_400_000)) {
            return Double.NaN;
        }
        // The long cast truncates toward zero, so 1.9 becomes 1 and -1.9 becomes -1.
        return (long)time;
    }

    private static Calendar getCalendar(final Object self) {
        return getNativeDate(self).date;
    }

    private static NativeDate getNativeDate(final Object self) {
        if (self instanceof NativeDate) {
            return (NativeDate)self;
        } else if (self != null && self == getDatePrototype()) {
            // ECMA 15.9.4 - special case Date.prototype
            return Global.instance().DEFAULT_DATE;
        }

        ScriptRuntimeExt.typeError("not.a.date", ScriptRuntime.className(self));
        return null;
    }

    private Calendar utcCache;

    private Calendar getUTCCalendar() {
        if (utcCache == null) {
            // The cache is created once per object and reused by all UTC getters and setters.
            utcCache = Calendar.getInstance(UTC);
            // Lenient for the same rollover of out-of-range UTC fields.
            utcCache.setLenient(true);
        }
        // The cache is reloaded from date on every call, so date must be non-null here. Any field
        // written into the cache before this call is lost.
        utcCache.setTimeInMillis(date.getTimeInMillis());
        return utcCache;
    }

    private void syncWith(final Calendar cal) {
        if (date != null) {
            // If a NaN or infinite argument nulled date while the cache was edited, the date stays
            // invalid and the cache is dropped.
            date.setTimeInMillis(cal.getTimeInMillis());
        }
    }

    private static Calendar makeCalendar(final Context context) {
        final TimeZone tz     = context != null ? context.getTimeZone() : TimeZone.getDefault();
        final Locale   locale = context != null ? context.getLocale()   : Locale.getDefault();
        final Calendar cal = Calendar.getInstance(tz, locale);
        // Lenient so that out-of-range field values roll over rather than throw. Month 12 becomes
        // January of the next year, and day 0 becomes the last day of the previous month.
        cal.setLenient(true);
        return cal;
    }

    private static Object getField(final Object self, final int field) {
        final Calendar cal = getCalendar(self);
        return (cal != null) ? (double)cal.get(field) : Double.NaN;
    }

    private static Object getUTCField(final Object self, final int field) {
        final NativeDate nd = getNativeDate(self);
        return (nd.date != null) ? (double)nd.getUTCCalendar().get(field) : Double.NaN;
    }

    private static void setField(final NativeDate nd, final int field, final Object value) {
        if (nd.date != null) {
            final double val = ScriptRuntime.toNumber(value);
            if (Double.isNaN(val) || Double.isInfinite(val)) {
                // A NaN or infinite field makes the whole date invalid. Later setters and getters
                // then see null and do nothing or give NaN.
                nd.date = null;
            } else {
                // The value was checked to be finite above and is then truncated to an int field
                // value.
                nd.date.set(field, ScriptRuntime.toInteger(value));
            }
        }
    }

    /**
     * Kept in ECMAScript argument order, year through milliseconds. setFields walks consecutive
     * entries from a start field.
     */
    private final static int DATE_FIELD_IDS[] =
    {
        Calendar.YEAR,
        Calendar.MONTH,
        Calendar.DATE,
        Calendar.HOUR_OF_DAY,
        Calendar.MINUTE,
        Calendar.SECOND,
        Calendar.MILLISECOND
    };

    private static int dateFieldIndex(final int fieldId) {
        for (int i = 0; i < DATE_FIELD_IDS.length; i++) {
            if (fieldId == DATE_FIELD_IDS[i]) {
                return i;
            }
        }
        return -1;
    }

    private static void setFields(final NativeDate nd, final int startFieldId, final Object... args) {
        final int startIndex = dateFieldIndex(startFieldId);

        // Stops at the end of the table, so extra arguments are ignored. Starting at SECOND (index
        // 5), only two arguments are used. startFieldId must be one of DATE_FIELD_IDS.
        for (int i = 0; i < args.length && startIndex + i != DATE_FIELD_IDS.length; i++) {
            setField(nd, DATE_FIELD_IDS[startIndex + i], args[i]);
        }
    }

    private static void setUTCField(final NativeDate nd, final int field, final Object value) {
        if (nd.date != null) {
            final double val = ScriptRuntime.toNumber(value);
            if (Double.isNaN(val) || Double.isInfinite(val)) {
                nd.date = null;
            } else {
                // Callers must have called getUTCCalendar just before, which creates and loads
                // utcCache.
                assert nd.utcCache != null : "utcCache is null here!";
                nd.utcCache.set(field, ScriptRuntime.toInteger(value));
            }
        }
    }

    private static void setUTCFields(final NativeDate nd, final int startFieldId, final Object... args) {
        final int startIndex = dateFieldIndex(startFieldId);

        for (int i = 0; i < args.length && startIndex + i != DATE_FIELD_IDS.length; i++) {
            setUTCField(nd, DATE_FIELD_IDS[startIndex + i], args[i]);
        }
    }

    /**
     * Calls with a statically typed NativeDate pick this overload, because it is more specific
     * than getTime(Object).
     */
    private static double getTime(final NativeDate nd) {
        return (nd.date != null) ? (double)nd.date.getTimeInMillis() : Double.NaN;
    }

}
