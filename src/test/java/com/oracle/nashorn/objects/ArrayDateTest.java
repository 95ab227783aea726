/*
 * Runs short JavaScript programs through the command-line shell and compares everything they print
 * with an exact expected string. Each test passes its script and optional shell options to check,
 * which calls run; run writes the script to a temporary file, runs the shell with captured output
 * and error streams, and fails the test if the shell does not report success. Array tests cover
 * each built-in method and the rules for holes, length changes and frozen or sealed arrays. Date
 * tests pin a time zone with an option wherever the expected text depends on local time.
 */
package com.oracle.nashorn.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.nashorn.tools.Shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs scripts using the Array and Date built-ins through the shell and checks what they print.
 */
class ArrayDateTest {

    /**
     * JUnit fills this with a new temporary directory for each test, so scripts written by one
     * test never reach another.
     */
    @TempDir
    Path dir;

    /** Run a script with the given shell options; it must succeed. Returns what it printed. */
    private String run(final String script, final String... options) throws IOException {
        // The same file name is reused within a test, so each call to run overwrites the previous
        // script.
        final Path file = dir.resolve("test.js");
        Files.writeString(file, script);
        // Options go first and the script path goes last; copyOf leaves one empty slot at the end
        // for it, so with no options args holds only the path.
        final String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = file.toString();

        // Both streams are captured in memory so the printed text can be compared and any error
        // text can be shown when the run fails.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final int status = Shell.run(args, out, err);
        // The captured error text becomes the assertion message, so a failing script shows why the
        // shell reported failure.
        assertEquals(Shell.SUCCESS, status, err.toString(StandardCharsets.UTF_8));
        // Windows line endings are turned into plain newlines so the expected strings, which use
        // only \n, match on every platform.
        return out.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    /**
     * Each print call adds one line, with its arguments joined by single spaces, so expected
     * strings list one line per print, each ending in a newline.
     */
    private void check(final String expected, final String script, final String... options) throws IOException {
        assertEquals(expected, run(script, options));
    }

    /* -- Array built-ins -- */

    @Test
    void arrayConstructor() throws IOException {
        // new Array(3) prints ",," because three holes join into two commas; a single string
        // argument becomes one element, so new Array("3") has length 1, while a negative or
        // fractional single number throws RangeError.
        check("0 3 ,, 1,2 1 3\nRangeError RangeError\n", """
            print(new Array().length, new Array(3).length, new Array(3), Array(1, 2), new Array("3").length, [1, 2, 3].length);
            var names = [];
            try { new Array(-1); } catch (e) { names.push(e.name); }
            try { new Array(2.5); } catch (e) { names.push(e.name); }
            print(names.join(" "));
            """);
    }

    @Test
    void arrayIsArray() throws IOException {
        // Array.prototype is itself an array, so it gives true, while an object that only has a
        // length property gives false.
        check("true false false true\n", "print(Array.isArray([]), Array.isArray({length: 0}), Array.isArray(\"a\"), Array.isArray(Array.prototype));\n");
    }

    @Test
    void arrayLength() throws IOException {
        // Raising length to 5 adds holes; lowering it to 2 drops the later elements, so the array
        // then prints as "1,2".
        check("3 5 2 1,2\n", "var a = [1, 2, 3]; var n = a.length; a.length = 5; var m = a.length; a.length = 2; print(n, m, a.length, a);\n");
    }

    @Test
    void arrayToString() throws IOException {
        check("1,2,x ,1 [object Array]\n", "print([1, 2, \"x\"].toString(), [null, 1].toString(), Object.prototype.toString.call([]));\n");
    }

    @Test
    void arrayToLocaleString() throws IOException {
        // Each element's own toLocaleString is called, while null turns into an empty string,
        // giving "L1,,L2".
        check("L1,,L2\n", """
            function L(n) { return { toLocaleString: function() { return "L" + n; } }; }
            print([L(1), null, L(2)].toLocaleString());
            """);
    }

    @Test
    void arrayConcat() throws IOException {
        // Array arguments are spread but only one level deep, so [[7]] adds a single element and
        // the length is 3; the expected "1,a,b" and "1,4,5" show that a Java list and a Java int
        // array are spread in the same way.
        check("1,2,3,4,5,6 6 3\n1,a,b 1,4,5\n", """
            var a = [1, 2]; var c = a.concat([3, 4], 5, [6]); print(c, c.length, a.concat([[7]]).length);
            var list = new java.util.ArrayList(); list.add("a"); list.add("b");
            var ints = java.lang.reflect.Array.newInstance(java.lang.Integer.TYPE, 2); ints[0] = 4; ints[1] = 5;
            print([1].concat(list), [1].concat(ints));
            """);
    }

    @Test
    void arrayJoin() throws IOException {
        // With no separator a comma is used; null elements become empty strings, so "a--b", and an
        // empty separator gives "123".
        check("1,2,3 1-2-3 a--b 123\n", "print([1, 2, 3].join(), [1, 2, 3].join(\"-\"), [\"a\", null, \"b\"].join(\"-\"), [1, 2, 3].join(\"\"));\n");
    }

    @Test
    void arrayPop() throws IOException {
        // pop on an empty array gives undefined and leaves length at 0.
        check("3 2 1,2 undefined 0\n", "var a = [1, 2, 3]; var p = a.pop(); print(p, a.length, a, [].pop(), [].length);\n");
    }

    @Test
    void arrayPush() throws IOException {
        // push returns the new length: 1 + 2 = 3, then 3 + 2 = 5, then 6 after the last push.
        check("3 5 1,2,3,4,5 6\n", "var a = [1]; var n = a.push(2, 3); var m = a.push(4, 5); var s = String(a); print(n, m, s, a.push(6));\n");
    }

    @Test
    void arrayReverse() throws IOException {
        // reverse works in place and returns the same array object, so r === a is true.
        check("3,2,1 true c,b,a\n", "var a = [1, 2, 3]; var r = a.reverse(); print(a, r === a, [\"a\", \"b\", \"c\"].reverse());\n");
    }

    @Test
    void arrayShift() throws IOException {
        // shift removes and returns the first element; on an empty array it gives undefined and
        // length stays 0.
        check("1 2,3 2 undefined 0\n", "var a = [1, 2, 3]; var s = a.shift(); var e = []; print(s, a, a.length, e.shift(), e.length);\n");
    }

    @Test
    void arraySlice() throws IOException {
        // Negative indices count back from the end, so slice(1, -2) on four elements is slice(1,
        // 2), which is "2"; a start past the end gives an empty array, and the source array is
        // left unchanged.
        check("2,3 2 1,2,3 3,4 0 1,2,3,4\n", """
            var a = [1, 2, 3, 4];
            print(a.slice(1, 3), a.slice(1, -2), a.slice(0, 3), a.slice(-2), a.slice(3, 1).length, a);
            """);
    }

    @Test
    void arraySort() throws IOException {
        // Without a comparator elements are compared as strings, so "10" sorts before "2" and the
        // result is 1,10,2,9.
        check("1,10,2,9 a,b,c true\n", "var a = [10, 9, 2, 1]; var s = a.sort(); print(a, [\"c\", \"a\", \"b\"].sort(), s === a);\n");
    }

    @Test
    void arraySplice() throws IOException {
        // splice returns the removed elements; splice(0, 1, 5, 6, 7) removes only [1], so its
        // length is 1 and a becomes 5,6,7,4.
        check("2,3 1,4 1 5,6,7,4\n", "var a = [1, 2, 3, 4]; var r = a.splice(1, 2); var s = String(a); print(r, s, a.splice(0, 1, 5, 6, 7).length, a);\n");
    }

    @Test
    void arrayUnshift() throws IOException {
        // unshift returns the new length: 2 + 3 = 5, then 6 after putting 0 in front.
        check("5 1,2,3,4,5 6 0\n", "var a = [4, 5]; var n = a.unshift(1, 2, 3); var s = String(a); print(n, s, a.unshift(0), a[0]);\n");
    }

    @Test
    void arrayIndexOf() throws IOException {
        // indexOf compares with strict equality, so the string "2" is not found; starting at index
        // 2 skips the first 2 and finds the one at index 3.
        check("1 3 -1 -1 3\n", "var a = [1, 2, 3, 2]; print(a.indexOf(2), a.indexOf(2, 2), a.indexOf(9), a.indexOf(\"2\"), a.lastIndexOf(2));\n");
    }

    @Test
    void arrayLastIndexOf() throws IOException {
        // A fromIndex of 2 makes the backward search start at index 2, so the 2 at index 3 is
        // skipped and index 1 is found.
        check("3 1 -1\n", "var a = [1, 2, 3, 2]; print(a.lastIndexOf(2), a.lastIndexOf(2, 2), a.lastIndexOf(7));\n");
    }

    @Test
    void arrayEvery() throws IOException {
        // every stops at the first false result, so the callback runs twice (1 passes, 2 fails);
        // an empty array gives true without calling the callback.
        check("true false true 2\n", """
            var calls = 0;
            var r = [1, 2, 3].every(function(x) { calls++; return x < 2; });
            print([1, 2, 3].every(function(x) { return x > 0; }), r, [].every(function() { return false; }), calls);
            """);
    }

    @Test
    void arraySome() throws IOException {
        // An empty array gives false for some, whatever the callback would return.
        check("true false false\n", "print([1, 2, 3].some(function(x) { return x > 2; }), [1, 2].some(function(x) { return x > 5; }), [].some(function() { return true; }));\n");
    }

    @Test
    void arrayForEach() throws IOException {
        // The second argument becomes this inside the callback, so self.seen is set to "T"; the
        // callback also gets each element with its index.
        check("a0 b1 c2 T\n", """
            var out = [];
            var self = { tag: "T" };
            ["a", "b", "c"].forEach(function(x, i, arr) { out.push(x + i); self.seen = this.tag; }, self);
            print(out.join(" "), self.seen);
            """);
    }

    @Test
    void arrayMap() throws IOException {
        // map returns a new array of the same length holding the callback results.
        check("2,4,6 3\n", "var m = [1, 2, 3].map(function(x) { return x * 2; }); print(m, m.length);\n");
    }

    @Test
    void arrayFilter() throws IOException {
        // filter keeps only elements for which the callback returns true; here the even values 2
        // and 4.
        check("2,4 2\n", "var f = [1, 2, 3, 4].filter(function(x) { return x % 2 == 0; }); print(f, f.length);\n");
    }

    @Test
    void arrayReduce() throws IOException {
        // Without an initial value the first present element is the start; an empty or all-holes
        // array then throws TypeError. Holes are skipped, so [, , 7, 8] sums to 15, and with 100
        // as the start the sum is 110.
        check("10 110 abc TypeErrorTypeError 15\n", """
            var r = [1, 2, 3, 4].reduce(function(p, c) { return p + c; });
            var r2 = [1, 2, 3, 4].reduce(function(p, c) { return p + c; }, 100);
            var name;
            try { [].reduce(function() {}); } catch (e) { name = e.name; }
            try { [, ,].reduce(function() {}); } catch (e) { name += e.name; }
            print(r, r2, ["a", "b", "c"].reduce(function(p, c) { return p + c; }), name,
                  [, , 7, 8].reduce(function(p, c) { return p + c; }));
            """);
    }

    @Test
    void arrayReduceRight() throws IOException {
        // Folding goes from the right, so "cba"; starting from "" the numbers join as a string
        // "321"; an empty array returns the initial "x"; trailing holes from the raised length are
        // skipped.
        check("cba 321 x cba\n", """
            var holes = ["a", "b", "c"]; holes.length = 5;
            print(["a", "b", "c"].reduceRight(function(p, c) { return p + c; }),
                  [1, 2, 3].reduceRight(function(p, c) { return p + c; }, ""),
                  [].reduceRight(function() {}, "x"),
                  holes.reduceRight(function(p, c) { return p + c; }));
            """);
    }

    /* -- Array rules -- */

    @Test
    void sparseArraysAndLengthChanges() throws IOException {
        // Holes are not "in" the array and print as empty text. Writing index 2000000 makes length
        // 2000001; cutting length to 6 leaves only s[5], so filter counts 1. Index 4000000000 is
        // still an array index, so length becomes 4000000001 until cut to 5. Deleting an element
        // leaves a hole without changing length; for-in lists indices before named keys; a
        // negative length throws RangeError; and the largest allowed length, 4294967295, can be
        // cut down to 3.
        check(String.join("\n",
                "6 undefined false true 1,2,3,,,6",
                "2000001 s f 2000000 1 false",
                "4000000001 big 5 false",
                "1 1 false undefined",
                "3 false ,2,3",
                "0,1,foo",
                "RangeError 3",
                ""), """
            var a = [1, 2, 3];
            a[5] = 6;
            print(a.length, a[4], 4 in a, 5 in a, a);
            var s = [];
            s[2000000] = "s"; s[5] = "f";
            var n = s.length;
            print(n, s[2000000], s[5], s.indexOf("s"), (s.length = 6, s.filter(function() { return true; }).length), 2000000 in s);
            var b = [];
            b[4000000000] = "big";
            var bl = b.length, bv = b[4000000000];
            b.length = 5;
            print(bl, bv, b.length, 4000000000 in b);
            var c = [1, 2, 3];
            c.length = 1;
            print(c.length, c, 1 in c, c[2]);
            var d = [1, 2, 3];
            delete d[0];
            print(d.length, 0 in d, d);
            var keys = [];
            var e = ["x", "y"];
            e.foo = 1;
            for (var k in e) keys.push(k);
            print(keys);
            var name;
            try { c.length = -1; } catch (x) { name = x.name; }
            var big = new Array(4294967295);
            big.length = 3;
            print(name, big.length);
            """);
    }

    @Test
    void frozenSealedAndNonExtensibleArrays() throws IOException {
        // On a frozen array plain writes, deletes and length changes are ignored without an error,
        // while pop, shift and unshift throw TypeError. A sealed array still allows changes to
        // existing elements but not new or deleted ones; a non-extensible array only blocks new
        // elements, so it is neither sealed nor frozen. Turning a sealed element into an accessor
        // throws and s[0] stays 7.
        check("1,2,3 3 true true\nTypeError,TypeError,TypeError 1,2,3 2,3\n7,2 2 true false\n2 1 false false\nTypeError 7\n", """
            var f = [1, 2, 3];
            Object.freeze(f);
            f[0] = 9; f[5] = 9; f.length = 0; delete f[1]; f.push(4);
            print(f, f.length, Object.isFrozen(f), Object.isSealed(f));
            var names = [];
            try { f.pop(); } catch (e) { names.push(e.name); }
            try { f.shift(); } catch (e) { names.push(e.name); }
            try { f.unshift(0); } catch (e) { names.push(e.name); }
            print(names, f, f.slice(1));
            var s = [1, 2];
            Object.seal(s);
            s[0] = 7; s[2] = 3; delete s[1];
            print(s, s.length, Object.isSealed(s), Object.isFrozen(s));
            var p = [1];
            Object.preventExtensions(p);
            p[0] = 2; p[1] = 3;
            print(p, p.length, Object.isSealed(p), Object.isFrozen(p));
            try { Object.defineProperty(s, "0", {get: function() { return 9; }}); } catch (e) { print(e.name, s[0]); }
            """);
    }

    @Test
    void sortWithComparator() throws IOException {
        // Numeric comparators give ascending and descending order; the object sort orders by v,
        // and a comparator that always returns 0 still returns the same array.
        check("1,2,10,20 20,10,2,1 b:1,b:2,a:3 true\n", """
            var nums = [10, 2, 20, 1];
            var up = nums.slice(0).sort(function(a, b) { return a - b; });
            var down = nums.slice(0).sort(function(a, b) { return b - a; });
            var objs = [{k: "a", v: 3}, {k: "b", v: 1}, {k: "b", v: 2}];
            objs.sort(function(x, y) { return x.v - y.v; });
            print(up, down, objs.map(function(o) { return o.k + ":" + o.v; }), nums.sort(function() { return 0; }) === nums);
            """);
    }

    @Test
    void spliceEdgeCases() throws IOException {
        // With no arguments nothing is removed; a start of -2 counts from the end and a too-large
        // count is cut to the elements left; a start past the end removes nothing and returns an
        // empty array.
        check(String.join("\n",
                "[] 1,2,3",
                "4,5 1,2,3",
                "2,3 1",
                "[] 1,a,b,2,3",
                "1 x,y,z,2,3 5",
                "3 1,2",
                "0 1,2,3",
                ""), """
            var a = [1, 2, 3]; var r = a.splice(); print("[" + r + "]", a);
            a = [1, 2, 3, 4, 5]; r = a.splice(-2, 5); print(r, a);
            a = [1, 2, 3]; r = a.splice(1, 100); print(r, a);
            a = [1, 2, 3]; r = a.splice(1, 0, "a", "b"); print("[" + r + "]", a);
            a = [1, 2, 3]; r = a.splice(0, 1, "x", "y", "z"); print(r, a, a.length);
            a = [1, 2, 3]; r = a.splice(-1, 1); print(r, a);
            a = [1, 2, 3]; r = a.splice(5, 1); print(r.length, a);
            """);
    }

    @Test
    void arrayPropertyDescriptors() throws IOException {
        // length is writable but neither enumerable nor configurable, while elements have all
        // three set. Defining length as 1 drops elements; defining index 5 raises length to 6.
        // Once length is read-only, writing a[9] and setting length are both ignored, and
        // redefining its value to 0 throws TypeError.
        check(String.join("\n",
                "3 true false false",
                "2 true true true",
                "1 1",
                "6 v",
                "6 undefined TypeError",
                "got 2",
                ""), """
            var a = [1, 2, 3];
            var d = Object.getOwnPropertyDescriptor(a, "length");
            print(d.value, d.writable, d.enumerable, d.configurable);
            d = Object.getOwnPropertyDescriptor(a, "1");
            print(d.value, d.writable, d.enumerable, d.configurable);
            Object.defineProperty(a, "length", {value: 1});
            print(a.length, a);
            Object.defineProperty(a, "5", {value: "v", writable: true, enumerable: true, configurable: true});
            print(a.length, a[5]);
            Object.defineProperty(a, "length", {writable: false});
            a[9] = 1;
            a.length = 0;
            var name;
            try { Object.defineProperty(a, "length", {value: 0}); } catch (e) { name = e.name; }
            print(a.length, a[9], name);
            var g = [1, 2];
            Object.defineProperty(g, "0", {get: function() { return "got"; }});
            print(g[0], g.length);
            """);
    }

    @Test
    void definePropertyOnObjects() throws IOException {
        // Attributes left out of defineProperty default to false, so o.x cannot be rewritten and
        // cannot be redefined with a new value, which throws TypeError. A configurable getter can
        // be replaced by a data value, and redefining only enumerable keeps the existing setter,
        // so o.a = 3 prints "set 3" on a second line. Assigning __proto__ sets the prototype, so
        // p.z reads 7.
        check("1 false 42 5 TypeError true 7\nset 3\n", """
            var o = {};
            Object.defineProperty(o, "x", {value: 1});
            o.x = 2;
            Object.defineProperty(o, "y", {get: function() { return 42; }, configurable: true});
            var y1 = o.y;
            Object.defineProperty(o, "y", {value: 5});
            var name;
            try { Object.defineProperty(o, "x", {value: 3}); } catch (e) { name = e.name; }
            var p = {};
            p.__proto__ = {z: 7};
            print(o.x, Object.getOwnPropertyDescriptor(o, "x").writable, y1, o.y, name, p.__proto__.z === 7, p.z);
            Object.defineProperty(o, "a", {get: function() { return 1; }, set: function(v) { print("set", v); }, configurable: true});
            Object.defineProperty(o, "a", {enumerable: true});
            o.a = 3;
            """);
    }

    /* -- Date built-ins -- */

    @Test
    void dateConstructNoArguments() throws IOException {
        // Date called without new returns a string; the new Date is checked to be no more than ten
        // seconds after the earlier Date.now() result.
        check("true string number true\n", """
            var before = Date.now();
            var d = new Date();
            print(d.getTime() >= before && d.getTime() - before < 10000, typeof Date(), typeof Date.now(), d instanceof Date);
            """);
    }

    @Test
    void dateConstructFromNumber() throws IOException {
        // Fractional times are truncated, so 1.9 becomes 1; 8.64e15 + 1 is past the allowed time
        // range and, like NaN, gives NaN.
        check("0 86400000 1 NaN NaN 1970-01-02T00:00:00.000Z\n", """
            print(new Date(0).getTime(), new Date(86400000).valueOf(), new Date(1.9).getTime(),
                  new Date(8.64e15 + 1).getTime(), new Date(NaN).getTime(), new Date(86400000).toISOString());
            """);
    }

    @Test
    void dateConstructFromString() throws IOException {
        // 946684800000 is 10957 days times 86400000 ms, midnight UTC on 2000-01-01; the date-only
        // form "2000-01-02" is one day, 86400000 ms, later, so it is read as UTC.
        check("946684800000 946684800000 946771200000\n", """
            print(new Date("2000-01-01T00:00:00.000Z").getTime(), new Date("Sat, 01 Jan 2000 00:00:00 GMT").getTime(),
                  new Date("2000-01-02").getTime());
            """);
    }

    @Test
    void dateConstructFromFields() throws IOException {
        // Fields are taken as local time, so GMT makes them equal to UTC; a missing day defaults
        // to 1, and day 0 is the last day of the month before.
        check("2020-01-31T10:20:30.400Z 2020-03-01T00:00:00.000Z 2019-12-31T00:00:00.000Z\n", """
            print(new Date(2020, 0, 31, 10, 20, 30, 400).toISOString(), new Date(2020, 2).toISOString(),
                  new Date(2020, 0, 0).toISOString());
            """, "-timezone=GMT");
    }

    @Test
    void dateGetters() throws IOException {
        // In Tokyo, 9 hours ahead, local 10:20 is 01:20 UTC, so getTimezoneOffset is -540 minutes;
        // getYear counts from 1900, so 2020 gives 120.
        check(String.join("\n",
                "2020 0 31 5 10 20 30 400",
                "2020 0 31 5 1 20 30 400",
                "-540 120 1580433630400 1580433630400",
                ""), """
            var d = new Date(2020, 0, 31, 10, 20, 30, 400);
            print(d.getFullYear(), d.getMonth(), d.getDate(), d.getDay(), d.getHours(), d.getMinutes(), d.getSeconds(), d.getMilliseconds());
            print(d.getUTCFullYear(), d.getUTCMonth(), d.getUTCDate(), d.getUTCDay(), d.getUTCHours(), d.getUTCMinutes(), d.getUTCSeconds(), d.getUTCMilliseconds());
            print(d.getTimezoneOffset(), d.getYear(), d.getTime(), d.valueOf());
            """, "-timezone=Asia/Tokyo");
    }

    @Test
    void dateSetters() throws IOException {
        // Local 2021-06-15 08:09:10.011 in Tokyo is 23:09:10.011 UTC the day before. setYear(99)
        // maps the two-digit year to 1999. After the UTC setters, local hours are 0 + 9 = 9, and
        // setTime returns the new time value.
        check(String.join("\n",
                "2021-06-14T23:09:10.011Z 15 8",
                "1999-06-14T23:09:10.011Z 1999",
                "2000-03-05T00:07:08.009Z 9",
                "1970-01-02T00:00:00.000Z 86400000",
                ""), """
            var d = new Date(2020, 0, 1);
            d.setFullYear(2021, 5, 15); d.setHours(8, 9, 10, 11);
            print(d.toISOString(), d.getDate(), d.getHours());
            d.setYear(99);
            print(d.toISOString(), d.getFullYear());
            d.setUTCDate(5); d.setUTCMonth(2); d.setUTCFullYear(2000); d.setUTCHours(0); d.setUTCMinutes(7); d.setUTCSeconds(8); d.setUTCMilliseconds(9);
            print(d.toISOString(), d.getHours());
            var t = d.setTime(86400000);
            print(d.toISOString(), t);
            """, "-timezone=Asia/Tokyo");
    }

    @Test
    void dateToStringForms() throws IOException {
        // The locale forms print the same text as toString, toDateString and toTimeString;
        // toGMTString matches toUTCString and toJSON matches toISOString.
        check(String.join("\n",
                "Fri Jan 31 2020 10:20:30 GMT+0900 (JST)",
                "Fri Jan 31 2020",
                "10:20:30 GMT+0900 (JST)",
                "Fri Jan 31 2020 10:20:30 GMT+0900 (JST)|Fri Jan 31 2020|10:20:30 GMT+0900 (JST)",
                "Fri, 31 Jan 2020 01:20:30 GMT",
                "Fri, 31 Jan 2020 01:20:30 GMT",
                "2020-01-31T01:20:30.400Z 2020-01-31T01:20:30.400Z",
                ""), """
            var d = new Date(2020, 0, 31, 10, 20, 30, 400);
            print(d.toString()); print(d.toDateString()); print(d.toTimeString());
            print(d.toLocaleString() + "|" + d.toLocaleDateString() + "|" + d.toLocaleTimeString());
            print(d.toUTCString()); print(d.toGMTString());
            print(d.toISOString(), d.toJSON());
            """, "-timezone=Asia/Tokyo");
    }

    @Test
    void dateUTC() throws IOException {
        // Date.UTC ignores the time zone option: 946684800000 plus 12 hours is 946728000000, and
        // February 29 is 59 days after January 1, giving 951782400000.
        check("946728000000 951782400000\n", "print(Date.UTC(2000, 0, 1, 12), Date.UTC(2000, 1, 29));\n", "-timezone=Asia/Tokyo");
    }

    @Test
    void dateFieldOverflow() throws IOException {
        // Out-of-range fields roll over: month 12 is January of the next year, and February 31 in
        // leap year 2020 is March 2. Day 0 is February 29, hour 25 is 01:00 the next day, and 61
        // minutes, 61 seconds and 1001 ms each carry one unit up, giving 02:02:02.001; -1 ms steps
        // back into 2019.
        check(String.join("\n",
                "2021-01-01T00:00:00.000Z",
                "2020-03-02T00:00:00.000Z",
                "2020-02-29T00:00:00.000Z",
                "2020-03-01T01:00:00.000Z",
                "2020-03-01T02:02:02.001Z",
                "2019-12-31T23:59:59.999Z",
                ""), """
            print(new Date(2020, 12, 1).toISOString());
            var d = new Date(2020, 0, 31);
            d.setMonth(1); print(d.toISOString());
            d.setDate(0); print(d.toISOString());
            d.setHours(25); print(d.toISOString());
            d.setMinutes(61); d.setSeconds(61); d.setMilliseconds(1001); print(d.toISOString());
            print(new Date(2020, 0, 1, 0, 0, 0, -1).toISOString());
            """, "-timezone=GMT");
    }

    @Test
    void dateParseEachFormat() throws IOException {
        // The time-only forms count from the epoch as UTC: 10 h 20 min is 37200000 ms. Parsing
        // toString of time 0 gives 0 again, while toDateString drops the time, so it reads as
        // local midnight in Tokyo, 9 hours before, -32400000.
        check(String.join("\n",
                "946684800000",
                "946684800000",
                "946684800000",
                "946684800000",
                "946684800000",
                "37200000 37230000 37230500",
                "0 -32400000",
                ""), """
            print(Date.parse("2000-01-01T00:00:00.000Z"));
            print(Date.parse("Sat, 01 Jan 2000 00:00:00 GMT"));
            print(Date.parse("2000-01-01"));
            print(Date.parse("2000-01"));
            print(Date.parse("2000"));
            print(Date.parse("T10:20"), Date.parse("T10:20:30"), Date.parse("T10:20:30.500"));
            var d = new Date(0);
            print(Date.parse(d.toString()), Date.parse(d.toDateString()));
            """, "-timezone=Asia/Tokyo");
    }

    @Test
    void invalidDate() throws IOException {
        // An unparsable string gives an invalid date whose getters return NaN and which prints
        // "Invalid Date"; toISOString throws RangeError, setHours leaves it invalid, and
        // setMonth(NaN) makes a valid date invalid.
        check("NaN Invalid Date NaN NaN true RangeError NaN Invalid Date\n", """
            var d = new Date("bogus");
            var name;
            try { d.toISOString(); } catch (e) { name = e.name; }
            d.setHours(1);
            var e = new Date(0);
            e.setMonth(NaN);
            print(d.getTime(), d.toString(), d.getFullYear(), d.getUTCDate(), isNaN(d), name, e.getTime(), e.toString());
            """);
    }
}
