var x = 1;

foo();
