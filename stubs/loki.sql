-- Stand-in for the other system's (Loki) tables that util/Functions and util/DepartmentPagination read (util/DelegatePagination reads loki.research too).
DROP SCHEMA IF EXISTS loki CASCADE;
CREATE SCHEMA loki;

CREATE TABLE loki.author_cluster (
    id int,
    valid boolean
);

CREATE TABLE loki.photo (
    id int
);

CREATE TABLE loki.research (
    id int,
    description text
);
