/*
 * Drives the DelegatePagination tag as a JSP page would: it sets the tag's attributes, runs
 * doStartTag and then doEndTag, and parses the JSON written to the response. The test seeds
 * departments, people, appointments, delegate rights for person 99 and research profiles. It then
 * checks three requests: the people of the delegated departments, those of them without a profile,
 * and a null category with a column list of the wrong size.
 */
package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.tagUtil.Obfuscator;

public class DelegatePaginationTest extends TagTestSupport {

	/**
	 * A fresh page per call keeps each request's output apart. Person 99 is the delegate whose
	 * departments are listed, three columns and sort column 1 are fixed, and echo 5 must come back
	 * as sEcho.
	 */
	private JSONObject paginate(String category, String columns, String search, String sortOrder, int limit, int page) throws Exception {
		newPage();
		DelegatePagination pagination = new DelegatePagination();
		pagination.setPageContext(this.page);
		pagination.setPersonId(99);
		pagination.setCategory(category);
		pagination.setNumberColumns(3);
		pagination.setColumns(columns);
		pagination.setSortColumn(1);
		pagination.setSortOrder(sortOrder);
		pagination.setSearch(search);
		pagination.setLimit(limit);
		pagination.setPage(page);
		pagination.setEcho(5);
		pagination.setViewUrl("assume.jsp");
		pagination.setAddUrl("add.jsp");
		pagination.doStartTag();
		pagination.doEndTag();
		assertEquals("application/json", response.getContentType());
		return new JSONObject(output());
	}

	/**
	 * Joins the first three cells of each aaData row as first,last,department, with rows separated
	 * by semicolons, so a whole page compares as one string.
	 */
	private static String rows(JSONObject json) {
		StringBuilder values = new StringBuilder();
		JSONArray rows = json.getJSONArray("aaData");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			values.append(values.length() == 0 ? "" : ";").append(row.getString(0) + "," + row.getString(1) + "," + row.getString(2));
		}
		return values.toString();
	}

	@Test
	public void writesThePeopleOfTheDelegatedDepartmentsWithOrWithoutAResearchProfile() throws Exception {
		sql("delete from demographics.department", "delete from demographics.person", "delete from demographics.appointment",
				"delete from demographics.department_delegate", "delete from loki.research",
				"insert into demographics.department(dept_id, name) values (10, 'Biology'), (20, 'Chemistry'), (30, 'Zoology')",
				"insert into demographics.person(pid, first_name, last_name) values (1, 'Ann', 'Smith'), (2, 'Bob', 'Jones'), "
						+ "(3, 'Cy', 'Adams'), (4, 'Di', 'Brown'), (5, 'Ed', 'Young')",
				"insert into demographics.appointment(dept_id, pid, prime) values (10, 1, true), (10, 2, true), (20, 3, true), "
						+ "(20, 4, true), (10, 4, false), (30, 5, true)",
				"insert into demographics.department_delegate(department_delegate_id, dept_id, pid) values (1, 10, 99), (2, 20, 99)",
				"insert into loki.research(id, description) values (1, 'cells'), (3, 'acids'), (5, 'bees')");

		// Person 99 delegates departments 10 and 20, so Zoology's Ed is out. Ann and Cy have
		// profiles 1 and 3 and are listed, while Bob and Di have none. Descending by last name
		// puts Smith before Adams.
		JSONObject json = paginate("department", "first_name,last_name,department", null, "desc", 10, 0);
		assertEquals(5, json.getInt("sEcho"));
		assertEquals(2, json.getInt("iTotalRecords"));
		assertEquals(2, json.getInt("iTotalDisplayRecords"));
		assertEquals("Ann,Smith,Biology;Cy,Adams,Chemistry", rows(json));
		assertEquals("<a href=\"assume.jsp?delegee=" + Obfuscator.obfuscateID(1) + "\">[assume&nbsp;delegation]</a>",
				json.getJSONArray("aaData").getJSONArray(0).getString(3));

		// those without a profile, searched by any word in department or name, link to adding one
		json = paginate("department_no_profile", "first_name,last_name,department", "CHEM jones", "asc", 10, 0);
		// CHEM finds Di through Chemistry, her prime department, and jones finds Bob. Ascending by
		// last name puts Brown before Jones.
		assertEquals("Di,Brown,Chemistry;Bob,Jones,Biology", rows(json));
		assertEquals(2, json.getInt("iTotalRecords"));
		assertEquals("<a href=\"add.jsp?new_id=" + Obfuscator.obfuscateID(4) + "\">[add&nbsp;research&nbsp;profile]</a>",
				json.getJSONArray("aaData").getJSONArray(0).getString(3));

		// no category lists the department's people; columns not matching numberColumns and an unknown order sort
		// by department ascending; limit and offset page the rows, not the count
		json = paginate(null, "first_name", "", "upwards", 1, 1);
		// Biology (Ann) sorts before Chemistry (Cy). page acts as a row offset, so offset 1 with
		// limit 1 yields only Cy.
		assertEquals("Cy,Adams,Chemistry", rows(json));
		assertEquals(2, json.getInt("iTotalRecords"));
	}

}
