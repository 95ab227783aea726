// Each language construct of the shell test prints one line.
var x = 1, y = "two";
print("vars", x, y);

function add(a, b) { return a + b; }
print("function", add(2, 3), hoisted());
function hoisted() { return "hoisted"; }

function counter() {
    var n = 0;
    return function () { n++; return n; };
}
var c = counter();
c();
print("closure", c(), (function (v) { return v * 2; })(21));

function sum() {
    var s = 0;
    for (var i = 0; i < arguments.length; i++) {
        s += arguments[i];
    }
    return s;
}
print("arguments", sum(1, 2, 3, 4));

var o = { a: 1, b: "bee", get c() { return this.a + 10; } };
o.d = [1, 2, 3];
print("object", o.a, o.b, o.c, o.d.length, o["b"]);

var arr = [5, 3, 8];
arr.push(1);
print("array", arr.length, arr[2], arr.join("-"), arr.sort().join(","));

var w = 0, dw = 0, f = 0;
while (w < 3) { w++; }
do { dw++; } while (dw < 5);
for (var i = 0; i < 4; i++) { f += i; }
var keys = [];
for (var k in { p: 1, q: 2 }) { keys.push(k); }
print("loops", w, dw, f, keys.join(","));

var found = "";
outer:
for (var i = 0; i < 3; i++) {
    for (var j = 0; j < 3; j++) {
        if (j == 1) { continue outer; }
        if (i == 2) { break outer; }
        found += i + "" + j + " ";
    }
}
print("labels", found);

function sw(v) {
    switch (v) {
    case 1: return "one";
    case "a": return "letter";
    default: return "other";
    }
}
print("switch", sw(1), sw("a"), sw(null));

var trace = "";
try {
    trace += "try ";
    throw new Error("oops");
} catch (e) {
    trace += "catch " + e.message + " ";
} finally {
    trace += "finally";
}
print("try", trace);

function thrower() { throw "thrown value"; }
try { thrower(); } catch (e) { print("throw", e); }

var wo = { wx: 42 };
with (wo) { print("with", wx); }

print("typeof", typeof 1, typeof "s", typeof undeclared, typeof add, typeof o, typeof null);
print("instanceof", arr instanceof Array, o instanceof Array, new Error("x") instanceof Error);
print("in", "a" in o, "z" in o);
delete o.a;
print("delete", "a" in o, o.a);

var re = /b+c/;
print("regexp", re.test("abbbcd"), re.test("xyz"));
print("string", "hello".length, "hello".substring(1, 3));
