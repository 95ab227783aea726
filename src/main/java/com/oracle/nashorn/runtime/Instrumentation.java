package com.oracle.nashorn.runtime;

import com.oracle.nashorn.runtime.options.KeyValueOption;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Command line argument for instrumentation to be applied to
 * the instrumentation framework in Nashorn.
 */
public class Instrumentation {

    /** Trace field contents? */
    public final boolean _traceFieldContents;

    /** Print each event as it is registered, in addition to the report */
    public final boolean _noDelay;

    /** Dump events to file */
    public final String _dumpToFile;

    /** Dump only timers (major events) */
    public final boolean _timersOnly;

    /**
     * Instrumentation log event type
     */
    public enum EventType {
        /** function entry */
        FUNCTION_ENTRY,
        /** function exit */
        FUNCTION_EXIT,
        /** symbol lookup success */
        LOOKUP_SUCCESS,
        /** symbol lookup failure */
        LOOKUP_FAIL,
        /** typeguard failure */
        GUARD_FAIL,
        /** thrown exception */
        THROW,
        /** double arithmetic */
        DOUBLE_ARITHMETIC,
        /** to number */
        TO_NUMBER,
        /** to object */
        TO_OBJECT,
        /** to long */
        TO_LONG,
        /** to integer, unsigned */
        TO_UINT32,
        /** to integer (signed) */
        TO_INT32,
        /** to boolean */
        TO_BOOLEAN,
        /** to string */
        TO_STRING,
        /** top level gets that are not call or new */
        GET,
        /** gets that are actually parameter loads */
        GET_PARAM,
        /** top level property set */
        SET,
        /** property set as parameter load */
        SET_PARAM,
        /** layout class loaded for script object layout */
        LAYOUT_CLASS_LOADED,
        /** dynamic new that cannot be linked */
        DYNAMIC_NEW,
        /** dynamic new in scope that cannot be linked */
        DYNAMIC_NEWSCOPE,
        /** dynamic call that cannot be linked */
        DYNAMIC_CALL,
        /** dynamic call in scope that cannot be linked */
        DYNAMIC_CALLSCOPE,
        /** dynamic get field that cannot be linked */
        DYNAMIC_GET,
        /** dynamic get field in scope that cannot be linked */
        DYNAMIC_GETSCOPE,
        /** dynamic get index that cannot be linked */
        DYNAMIC_GET_INDEX,
        /** dynamic get requiring global object that cannot be linked */
        DYNAMIC_GET_GLOBAL,
        /** dynamic set that cannot be linked */
        DYNAMIC_SET,
        /** dynamic set in scope that cannot be linked */
        DYNAMIC_SETSCOPE,
        /** dynamic set index that cannot be linked */
        DYNAMIC_SET_INDEX,
        /** dynamic set on scope global object that cannot be linked */
        DYNAMIC_SET_GLOBAL
    }

    /**
     * Clock type to be registered for instrumentation events
     */
    public enum ClockType {
        /** runtime clock */
        RUNTIME,
        /** compiler clock */
        COMPILER,
        /** compiler clock down to target bytecodes */
        COMPILER_LOWER,
        /** compiler clock for code generators */
        COMPILER_CODEGEN
    }

    /**
     * Instrumentation event
     */
    public static class Event implements Comparable<Event> {
        /** type */
        private final EventType type;

        /** arguments (paylod) */
        private final Object[] args;

        /** timestamp */
        private final long timestamp;

        /** index of event */
        private final int index;

        private static int nextIndex = 0;

        Event(final EventType type) {
            this(type, null);
        }

        Event(final EventType type, final Object[] args) {
            this(type, System.nanoTime(), args);
        }

        Event(final EventType type, final long timestamp, final Object[] args) {
            this.type      = type;
            this.timestamp = timestamp;
            this.args      = args;

            // nextIndex is shared by every Event on every thread, so the counter is bumped under
            // the class lock. Indices are unique and follow creation order, which compareTo relies
            // on.
            synchronized(Event.class) {
                this.index = nextIndex++;
            }
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Event && ((Event)other).type == this.type;
        }

        @Override
        public int hashCode() {
            return type.hashCode();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(Integer.valueOf(index));
            sb.append(':');
            sb.append(type);
            sb.append(":( ");
            for (final Object arg : args) {
                sb.append(arg.toString());
                sb.append(' ');
            }

            sb.append(')');
            return sb.toString();
        }

        @Override
        public int compareTo(final Event o) {
            return index - o.index;
        }
    }

    /**
     * Constructor
     * @param option key value options
     * @param out prinwriter (stream) to sent instrumentation report to
     * @throws IOException if log file for dump can't be opened
     */
    public Instrumentation(final KeyValueOption option, final PrintWriter out) throws IOException {
        this._traceFieldContents = option.hasValue("fieldcontents");
        this._noDelay            = option.hasValue("nodelay");
        this._dumpToFile         = option.getValue("file");
        this._timersOnly         = option.hasValue("timersonly");
        // The dump file is opened at construction, so an unopenable path fails here rather than on
        // the first event.
        this.log                 = _dumpToFile == null ? null : new PrintWriter(new FileOutputStream(_dumpToFile));
        this.out                 = out;
        // the runtime clock runs from here to the report
        startClock(ClockType.RUNTIME);
    }


    private Map<EventType, Long>   eventCount   = new TreeMap<>();
    private Map<Object, Long>      callsToMethod = new TreeMap<>();
    private Map<Object, Long>      nsInMethod   = new TreeMap<>();

    private final PrintWriter log;
    private final PrintWriter out;

    private Event lastEntryEvent;

    private void dumpEvent(final Event e) {
        if (_noDelay) {
            out.println(e);
        }

        if (log != null) {
            log.println(e);
        }
    }

    /**
     * Register an event.
     *
     * @param type event type
     * @param args argument payload
     */
    public void registerEvent(final EventType type, final Object... args) {
        // In timers-only mode events are neither counted nor printed, so only the clocks feed the
        // report.
        if (_timersOnly) {
            return;
        }

        final Event e = new Event(type, args);
        // Every caller must pass at least one argument. The first is the split or function name
        // that keys the call and time tables, and an empty array throws here.
        final Object name = args[0]; //all are split / function, as name

        Long count = eventCount.get(e.type);
        if (count == null) {
            count = 0L;
        }
        eventCount.put(e.type, count + 1);

        switch (type) {
        case FUNCTION_ENTRY:
            Long calls = callsToMethod.get(name);
            if (calls == null) {
                calls = 0L;
            }
            callsToMethod.put(name, calls + 1);
            lastEntryEvent = e;
            break;
        case FUNCTION_EXIT:
            if (lastEntryEvent == null) {
                break;
            }
            // Time is measured from the latest FUNCTION_ENTRY only and is credited to the exit's
            // name; an exit with no pending entry was skipped above. Example: entry at 1_000 ns
            // and exit at 4_500 ns add 3_500 ns.
            final long ns = e.timestamp - lastEntryEvent.timestamp;
            Long previousNs = nsInMethod.get(name);
            if (previousNs == null) {
                previousNs = 0L;
            }
            nsInMethod.put(name, previousNs + ns);
            lastEntryEvent = null;
            break;
        default:
            break;
        }

        dumpEvent(e);
    }

    /**
     * Dump instrumentation report - histogram etc.
     */
    public void report() {
        // The report ends dumping to the file, so call it once, after the last event.
        if (log != null) {
            log.close();
        }
        stopClock(ClockType.RUNTIME);

        // The total is summed first because each method's share is a percentage of it. Example: 30
        // ms and 10 ms give 75.0 % and 25.0 %.
        long total = 0;
        for (final Object method : nsInMethod.keySet()) {
            final long ns = nsInMethod.get(method);
            total += ns;
        }

        for (final Object method : nsInMethod.keySet()) {
            final long ns = nsInMethod.get(method);
            // Integer division truncates, so a method under one millisecond prints 0 ms while
            // still showing its share.
            out.println(method + " (total time: " + ns / 1_000_000 + " ms " + "[" + ((ns * 100.0) / total) + " %] " +
                    "total calls: " + callsToMethod.get(method) + ')');
        }

        out.println();
        out.println("Total event runtime: " + (total / 1_000_000) + " ms");
        out.println();
        out.println("Total event histogram:\n");

        for (final EventType type : eventCount.keySet()) {
            out.println(eventCount.get(type) + "\t" + type);
        }

        out.println();
        out.println("Clocks:");
        final Long compileTime;
        final Long runTime;
        synchronized (activeClocks) {
            for (final ClockType clock : clockTimes.keySet()) {
                out.println("\t" + clock + ' ' + clockTimes.get(clock) + " ms");
            }
            compileTime = clockTimes.get(ClockType.COMPILER);
            runTime     = clockTimes.get(ClockType.RUNTIME);
        }
        out.println();

        if (compileTime != null && runTime != null) {
            // Example: 200 ms compiling against 1000 ms runtime prints 20.0 %.
            out.println("Compilation % of runtime: " + ((compileTime * 100.0) / runTime) + " %");
        }
    }

    /**
     * Clocks are static, so every Instrumentation instance shares one set of running and
     * accumulated clocks. They count milliseconds, while events count nanoseconds.
     */
    private final static Map<ClockType, Long> activeClocks = new HashMap<>();
    private final static Map<ClockType, Long> clockTimes   = new TreeMap<>();

    /**
     * Start a clock - no nesting of clocks of same type allowed
     * @param type clock type
     */
    public void startClock(final ClockType type) {
        synchronized (activeClocks) {
            Long startTime = activeClocks.get(type);
            // Starting a clock that is already running keeps its first start time, so a repeated start
            // doesn't shorten the interval.
            if (startTime == null) {
                startTime = System.currentTimeMillis();
            }
            activeClocks.put(type, startTime);
        }
    }

    /**
     * Stop a clock - no nesting of clocks of same type allowed
     * @param type clock type
     */
    public void stopClock(final ClockType type) {
        final Long endTime = System.currentTimeMillis();
        synchronized (activeClocks) {
            final Long startTime = activeClocks.get(type);

            // The clock is cleared before the check, so it can be started again afterwards. It must
            // have been started, or the subtraction below has no start time.
            activeClocks.remove(type);
            assert startTime != null : "clock not started: " + type;
            if (startTime == null) {
                return;
            }

            Long clockTime = clockTimes.get(type);
            if (clockTime == null) {
                clockTime = 0L;
            }
            clockTimes.put(type, clockTime + (endTime - startTime));
        }
    }

    /*
     * Emitters: bytecode that registers an event with the Instrumentation of the
     * context current when the generated code runs.
     */

    /**
     * Emit code registering an event whose payload is the toString of each argument,
     * taken while the code is generated.
     *
     * @param mv   the method to emit into
     * @param type the event type
     * @param args payload objects
     */
    public static void registerEvent(final MethodVisitor mv, final EventType type, final Object... args) {
        mv.visitLdcInsn(args.length);
        mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        for (int i = 0; i < args.length; i++) {
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(i);
            mv.visitLdcInsn(String.valueOf(args[i]));
            mv.visitInsn(Opcodes.AASTORE);
        }
        registerInner(mv, type);
    }

    /**
     * Emit code registering an event whose payload is the object on top of the stack,
     * which the event consumes.
     *
     * @param mv   the method to emit into
     * @param type the event type
     */
    public static void registerEvent(final MethodVisitor mv, final EventType type) {
        mv.visitInsn(Opcodes.ICONST_1);                                 //value 1
        mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");        //value array
        mv.visitInsn(Opcodes.DUP_X1);                                   //array value array
        mv.visitInsn(Opcodes.SWAP);                                     //array array value
        mv.visitInsn(Opcodes.ICONST_0);                                 //array array value 0
        mv.visitInsn(Opcodes.SWAP);                                     //array array 0 value
        mv.visitInsn(Opcodes.AASTORE);                                  //array
        registerInner(mv, type);
    }

    // Expects the payload array on the stack and consumes it.
    private static void registerInner(final MethodVisitor mv, final EventType type) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, CONTEXT, "getContext", "()L" + CONTEXT + ";", false);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, CONTEXT, "getInstrumentation", "()L" + INSTRUMENTATION + ";", false);
        mv.visitInsn(Opcodes.SWAP);                                     //instrumentation array
        mv.visitFieldInsn(Opcodes.GETSTATIC, EVENTTYPE, type.name(), "L" + EVENTTYPE + ";");
        mv.visitInsn(Opcodes.SWAP);                                     //instrumentation type array
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, INSTRUMENTATION, "registerEvent", "(L" + EVENTTYPE + ";[Ljava/lang/Object;)V", false);
    }

    /**
     * Emit code pushing a new, empty StringBuilder
     *
     * @param mv the method to emit into
     */
    public static void newStringBuilder(final MethodVisitor mv) {
        mv.visitTypeInsn(Opcodes.NEW, STRINGBUILDER);
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, STRINGBUILDER, "<init>", "()V", false);
    }

    /**
     * Emit code appending the object on top of the stack to the StringBuilder below it,
     * leaving the StringBuilder
     *
     * @param mv the method to emit into
     */
    public static void stringBuilderAppend(final MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STRINGBUILDER, "append", "(Ljava/lang/Object;)L" + STRINGBUILDER + ";", false);
    }

    /**
     * Emit code replacing the StringBuilder on top of the stack by its contents
     *
     * @param mv the method to emit into
     */
    public static void stringBuilderToString(final MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, STRINGBUILDER, "toString", "()Ljava/lang/String;", false);
    }

    private static final String CONTEXT         = "com/oracle/nashorn/runtime/Context";
    private static final String INSTRUMENTATION = "com/oracle/nashorn/runtime/Instrumentation";
    private static final String EVENTTYPE       = "com/oracle/nashorn/runtime/Instrumentation$EventType";
    private static final String STRINGBUILDER   = "java/lang/StringBuilder";
}
