var ok = 1;
var bad = (1 + ;
