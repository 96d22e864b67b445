-- Schema demographics: the tables, columns and keys that the tag library's SQL names.
DROP SCHEMA IF EXISTS demographics CASCADE;
CREATE SCHEMA demographics;

CREATE SEQUENCE demographics.seqnum;

CREATE TABLE demographics.person (
    pid int PRIMARY KEY,
    hawkid text,
    first_name text,
    middle_name text,
    last_name text,
    title text,
    office text,
    phone text,
    email text,
    employee_number int
);

CREATE TABLE demographics.person_backup (
    pid int PRIMARY KEY,
    hawkid text,
    first_name text,
    middle_name text,
    last_name text,
    title text,
    rank text,
    office text,
    phone text,
    email text,
    employee_number int
);

CREATE TABLE demographics.institution (
    acronym text PRIMARY KEY,
    name text
);

CREATE TABLE demographics.college (
    abbreviation text,
    acronym text,
    name text,
    PRIMARY KEY (abbreviation, acronym)
);

CREATE TABLE demographics.department (
    dept_id int PRIMARY KEY,
    name text,
    abbreviation text,
    acronym text
);

CREATE TABLE demographics.appointment (
    dept_id int,
    pid int,
    prime boolean,
    administrator boolean,
    PRIMARY KEY (dept_id, pid)
);

CREATE TABLE demographics.core (
    core_id int PRIMARY KEY,
    name text,
    description text
);

CREATE TABLE demographics.administrator (
    core_id int,
    pid int,
    PRIMARY KEY (core_id, pid)
);

CREATE TABLE demographics.boilerplate (
    core_id int,
    sequence_number int,
    label text,
    description text,
    last_modified timestamp,
    updated_by text,
    PRIMARY KEY (core_id, sequence_number)
);

CREATE TABLE demographics.collegiate_core (
    abbreviation text,
    acronym text,
    core_id int,
    PRIMARY KEY (abbreviation, acronym, core_id)
);

CREATE TABLE demographics.departmental_core (
    dept_id int,
    core_id int,
    PRIMARY KEY (dept_id, core_id)
);

CREATE TABLE demographics.institutional_core (
    acronym text,
    core_id int,
    PRIMARY KEY (acronym, core_id)
);

CREATE TABLE demographics.center (
    center_id int PRIMARY KEY,
    name text
);

CREATE TABLE demographics.center_person (
    pid int,
    center_id int,
    PRIMARY KEY (pid, center_id)
);

CREATE TABLE demographics.center_delegate (
    center_delegate_id int PRIMARY KEY,
    pid int,
    center_id int
);

CREATE TABLE demographics.delegate (
    dept_id int,
    delegate_id int,
    PRIMARY KEY (dept_id, delegate_id)
);

CREATE TABLE demographics.delegation (
    dept_id int,
    delegate_id int,
    pid int,
    PRIMARY KEY (dept_id, delegate_id, pid)
);

CREATE TABLE demographics.department_delegate (
    department_delegate_id int PRIMARY KEY,
    dept_id int,
    pid int
);

CREATE TABLE demographics.org (
    org_code int PRIMARY KEY,
    name text
);

CREATE TABLE demographics.unit (
    unit_code int PRIMARY KEY,
    name text,
    org_code int
);

CREATE TABLE demographics.degree_type (
    label text PRIMARY KEY,
    description text
);

CREATE TABLE demographics.building (
    building_id text PRIMARY KEY,
    name text
);
