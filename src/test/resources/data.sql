insert into dept values (1, 'R&D'), (2, 'Sales');
insert into emp values (1, 'Ann', 1), (2, 'Bob', 1), (3, 'Cid', 2), (4, 'Dan', null);
