create table dept (id bigint primary key, name varchar(50));
create table emp (id bigint primary key, name varchar(50), dept_id bigint);
