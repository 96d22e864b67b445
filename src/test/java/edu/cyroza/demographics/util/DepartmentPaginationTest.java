package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class DepartmentPaginationTest extends TagTestSupport {

	private static final String GREEN = "<img alt=\"no\" src=\"green.png\" height=\"16\"/>";
	private static final String RED = "<img alt=\"no\" src=\"red.png\" height=\"16\"/>";

	/**
	 * Six matches the six names set in columns. The last case passes 5 to get the fallback sort.
	 */
	private JSONObject paginate(int numberColumns, int sortColumn, String sortOrder, String search, int limit, int page) throws Exception {
		newPage();
		DepartmentPagination pagination = new DepartmentPagination();
		pagination.setPageContext(this.page);
		pagination.setNumberColumns(numberColumns);
		pagination.setColumns("id,name,count,photo,cluster,summary");
		pagination.setSortColumn(sortColumn);
		pagination.setSortOrder(sortOrder);
		pagination.setSearch(search);
		pagination.setLimit(limit);
		pagination.setPage(page);
		pagination.setEcho(3);
		pagination.setRedUrl("red.png");
		pagination.setGreenUrl("green.png");
		pagination.setViewUrl("department.jsp");
		pagination.doStartTag();
		pagination.doEndTag();
		return new JSONObject(output());
	}

	/**
	 * Cell 0 is the name: rows carry no id cell, though sort column 0 sorts by id.
	 */
	private static String names(JSONObject json) {
		StringBuilder names = new StringBuilder();
		JSONArray rows = json.getJSONArray("aaData");
		for (int i = 0; i < rows.length(); i++) {
			names.append(names.length() == 0 ? "" : ",").append(rows.getJSONArray(i).getString(0));
		}
		return names.toString();
	}

	@Test
	public void writesThePageOfDepartmentsWithPeopleCountsAndLokiChecks() throws Exception {
		sql("delete from demographics.department", "delete from demographics.person", "delete from demographics.appointment",
				"delete from loki.author_cluster", "delete from loki.photo", "delete from loki.research",
				"insert into demographics.department(dept_id, name) values (10, 'Plant & Soil'), (20, 'Chemistry'), (30, 'Zoology'), (40, null)",
				"insert into demographics.person(pid, last_name) values (1, 'Smith'), (2, 'Jones'), (3, 'Adams')",
				"insert into demographics.appointment(dept_id, pid, prime) values (10, 1, true), (10, 2, true), (20, 3, true)",
				"insert into loki.author_cluster(id, valid) values (1, true), (2, true)",
				"insert into loki.photo(id) values (3)",
				"insert into loki.research(id, description) values (1, 'cells'), (2, 'roots')");

		// sorted by name; a department without a name is left out of the rows but not of the count
		JSONObject json = paginate(6, 1, "asc", null, 10, 0);
		assertEquals(3, json.getInt("sEcho"));
		assertEquals(4, json.getInt("iTotalRecords"));
		assertEquals(4, json.getInt("iTotalDisplayRecords"));
		// Names come out HTML-escaped with spaces as &nbsp;, so "Plant & Soil" becomes
		// Plant&nbsp;&amp;&nbsp;Soil.
		assertEquals("Chemistry,Plant&nbsp;&amp;&nbsp;Soil,Zoology", names(json));
		JSONArray row = json.getJSONArray("aaData").getJSONArray(1);
		// In department 10, Smith and Jones are counted. Neither has a photo, and both have valid
		// clusters and descriptions.
		assertEquals(2, row.getInt(1));
		assertEquals(RED, row.getString(2));
		assertEquals(GREEN, row.getString(3));
		assertEquals(GREEN, row.getString(4));
		assertEquals("<a href=\"department.jsp?deptId=10\">[view]</a>", row.getString(5));
		row = json.getJSONArray("aaData").getJSONArray(0);
		// Chemistry has only Adams, who has the photo but no cluster or description.
		assertEquals(1, row.getInt(1));
		assertEquals(GREEN, row.getString(2));
		assertEquals(RED, row.getString(3));
		assertEquals(RED, row.getString(4));

		// sorted by id, descending; the search matches part of the name in any case, and the display total counts
		// the matches; limit and offset page the rows
		json = paginate(6, 0, "desc", "O", 10, 0);
		assertEquals("Zoology,Plant&nbsp;&amp;&nbsp;Soil", names(json));
		assertEquals(4, json.getInt("iTotalRecords"));
		assertEquals(2, json.getInt("iTotalDisplayRecords"));
		// Page is a row offset, not a page number. Id descending gives 40, 30, 20, 10; offset 2
		// starts at 20, and nameless 40 took a slot before being dropped.
		assertEquals("Chemistry,Plant&nbsp;&amp;&nbsp;Soil", names(paginate(6, 0, "desc", "", 2, 2)));

		// the rows of the page come out in the order of the chosen column, in the requested direction
		assertEquals("Zoology,Chemistry,Plant&nbsp;&amp;&nbsp;Soil", names(paginate(6, 2, "asc", null, 10, 0)));
		assertEquals("Zoology,Plant&nbsp;&amp;&nbsp;Soil,Chemistry", names(paginate(6, 1, "desc", null, 10, 0)));
		// a page shorter than the departments holds the first of all of them in that order (the nameless 40 counts 0 too)
		assertEquals("Zoology,Chemistry", names(paginate(6, 2, "asc", null, 3, 0)));
		// Sort column 3 is the photo check. Only 10 lacks photos, so it comes first ascending.
		assertEquals("Plant&nbsp;&amp;&nbsp;Soil", names(paginate(6, 3, "asc", null, 1, 0)));

		// columns not matching numberColumns and an unknown order sort by name, ascending
		assertEquals("Chemistry,Plant&nbsp;&amp;&nbsp;Soil", names(paginate(5, 0, "downwards", "", 2, 0)));
	}

}
