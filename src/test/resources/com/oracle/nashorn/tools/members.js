var o = {p: 1}; function g() { return o; } g().p++; print(o.p);
var a = [{p: 1}, {p: 5}], i = 0; a[i++].p++; print(a[0].p, i);
var n = 0, q = { get q() { n++; return this.r; }, r: {p: 1} }; q.q.p++; print(q.r.p, n);
var u = -1; u >>>= 0; print(u, u >>> 33);
var t = {v: 1, m: function () { return this.v; }}; var k = "m"; print(t[k]()); var arr = [function () { return this.length; }]; print(arr[0]());
var c = function me(n) { return n > 0 ? me(n - 1) + 1 : typeof me; }; print(c(2));
var h = function hh() { hh.calls = (hh.calls || 0) + 1; return hh.calls; }; h(); print(h());
print(1); var r = /(/;
