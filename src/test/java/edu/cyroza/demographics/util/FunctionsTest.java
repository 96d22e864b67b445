/*
 * Seeds the demographics and loki tables, then checks each static lookup of Functions against
 * them. These cover a department id by name, whether a person holds a delegation or a center
 * delegation, and per-department head counts and cluster, photo and description checks.
 */
package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class FunctionsTest extends TagTestSupport {

	@Test
	public void answersFromTheDemographicsAndLokiTables() throws Exception {
		sql("delete from demographics.department", "delete from demographics.person", "delete from demographics.appointment",
				"delete from demographics.delegation", "delete from demographics.center_delegate",
				"delete from loki.author_cluster", "delete from loki.photo", "delete from loki.research",
				"insert into demographics.department(dept_id, name) values (10, 'Biology'), (20, 'Chemistry'), (30, 'Physics')",
				"insert into demographics.person(pid, last_name) values (1, 'Smith'), (2, 'Jones'), (3, 'Adams')",
				"insert into demographics.appointment(dept_id, pid, prime) values (10, 1, true), (10, 2, true), (20, 3, true), (20, 1, false)",
				"insert into demographics.delegation(dept_id, delegate_id, pid) values (10, 7, 1)",
				"insert into demographics.center_delegate(center_delegate_id, pid, center_id) values (1, 5, 40), (2, 5, 41)",
				"insert into loki.author_cluster(id, valid) values (1, true), (2, true), (3, false)",
				"insert into loki.photo(id) values (1), (2)",
				"insert into loki.research(id, description) values (1, 'cells'), (2, ''), (3, 'acids')");

		// The name lookup is case-sensitive and yields 0, not null, when no department matches.
		assertEquals(Integer.valueOf(20), Functions.departmentIdLookup("Chemistry"));
		assertEquals(Integer.valueOf(0), Functions.departmentIdLookup("chemistry"));
		// The match is on delegate_id, not pid: 7 is found, while 1, the delegation's pid, is not.
		assertEquals(true, Functions.hasDelegationByPerson(7));
		assertEquals(false, Functions.hasDelegationByPerson(1));
		// Person 5 holds two center delegations and still answers a single true.
		assertEquals(true, Functions.personCenterDelegateExists(5));
		assertEquals(false, Functions.personCenterDelegateExists(1));

		// only prime appointments count; a department without people passes every check
		assertEquals(Integer.valueOf(2), Functions.personCountByDepartment(10));
		// Person 1's non-prime appointment in department 20 is not counted, leaving only person 3.
		assertEquals(Integer.valueOf(1), Functions.personCountByDepartment(20));
		assertEquals(Integer.valueOf(0), Functions.personCountByDepartment(30));
		assertEquals(true, Functions.departmentHasClusters(10));
		// Department 20's prime member, person 3, has a cluster marked invalid, so the check
		// fails.
		assertEquals(false, Functions.departmentHasClusters(20));
		assertEquals(true, Functions.departmentHasClusters(30));
		assertEquals(true, Functions.departmentHasPhotos(10));
		// Person 3 has no photo row.
		assertEquals(false, Functions.departmentHasPhotos(20));
		// an empty description is no description
		assertEquals(false, Functions.departmentHasDescriptions(10));
		// Department 10 fails because person 2's description is empty, even though person 1 has
		// one. Department 20's only prime member, person 3, has acids.
		assertEquals(true, Functions.departmentHasDescriptions(20));
		assertEquals(true, Functions.departmentHasDescriptions(30));
	}

}
