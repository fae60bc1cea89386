create table "sales" ("id" int, "region" varchar(20), "product" varchar(20), "amount" int);
insert into "sales" values (1, 'north', 'apple', 10), (2, 'north', 'pear', 5), (3, 'south', 'apple', 7),
    (4, 'south', 'plum', 3), (5, 'east', 'pear', 4);
create table "returns" ("region" varchar(20), "qty" int);
insert into "returns" values ('north', 2), ('west', 1), ('east', 6);
