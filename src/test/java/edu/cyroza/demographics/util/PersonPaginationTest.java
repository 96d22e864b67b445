/*
 * Drives the PersonPagination tag as a page would and parses the DataTables-style JSON it writes:
 * sEcho, the two totals, and aaData rows of first, middle and last name, title and a view link.
 * The test seeds four persons and checks a title search sorted by last name, a multi-word search
 * and paging. It also checks the fallback sort for a bad column list and an unknown order.
 */
package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.tagUtil.Obfuscator;

public class PersonPaginationTest extends TagTestSupport {

	private static final String COLUMNS = "first,middle,last,title";

	/**
	 * A fresh page per call keeps each response's output apart. Four columns are declared, so a
	 * columns string with another count falls back to the default sort.
	 */
	private JSONObject paginate(String columns, String search, int sortColumn, String sortOrder, int limit, int page) throws Exception {
		newPage();
		PersonPagination pagination = new PersonPagination();
		pagination.setPageContext(this.page);
		pagination.setNumberColumns(4);
		pagination.setColumns(columns);
		pagination.setSortColumn(sortColumn);
		pagination.setSortOrder(sortOrder);
		pagination.setSearch(search);
		pagination.setLimit(limit);
		pagination.setPage(page);
		pagination.setEcho(7);
		pagination.setViewUrl("view.jsp");
		pagination.doStartTag();
		pagination.doEndTag();
		assertEquals("application/json", response.getContentType());
		return new JSONObject(output());
	}

	/**
	 * Joins one cell from every row with commas, so a column compares as one string.
	 */
	private static String column(JSONArray rows, int column) {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			values.append(values.length() == 0 ? "" : ",").append(rows.getJSONArray(i).getString(column));
		}
		return values.toString();
	}

	@Test
	public void writesTheSearchedSortedPageOfPersonsAsDataTablesJson() throws Exception {
		sql("delete from demographics.person",
				"insert into demographics.person(pid, first_name, middle_name, last_name, title) values "
						+ "(1, 'Ann', 'B', 'Smith', 'Professor'), (2, 'Bob', 'C', 'Jones', 'Lecturer'), "
						+ "(3, 'Cy', 'D', 'Adams', 'Professor'), (4, 'Di', 'E', 'Brown', 'Dean')");

		// profESSor matches both professors regardless of case. Sort column 2 is last, so
		// descending gives Smith before Adams.
		JSONObject json = paginate(COLUMNS, "profESSor", 2, "desc", 10, 0);
		assertEquals(7, json.getInt("sEcho"));
		assertEquals(2, json.getInt("iTotalRecords"));
		assertEquals(2, json.getInt("iTotalDisplayRecords"));
		JSONArray rows = json.getJSONArray("aaData");
		assertEquals("Smith,Adams", column(rows, 2));
		assertEquals("Ann,Cy", column(rows, 0));
		assertEquals("B,D", column(rows, 1));
		assertEquals("Professor,Professor", column(rows, 3));
		// The fifth cell links to viewUrl with the scrambled id of pid 1, the first row.
		assertEquals("<a href=\"view.jsp?personId=" + Obfuscator.obfuscateID(1) + "\">[view]</a>", rows.getJSONArray(0).getString(4));

		// a row matches when any word is in a name or the title; limit and offset page the rows, not the count
		assertEquals("Smith,Jones", column(paginate(COLUMNS, "ann JONES", 0, "asc", 10, 0).getJSONArray("aaData"), 2));
		// Descending by first name gives Di, Cy, Bob, Ann. page acts as a row offset, so limit 2
		// at offset 1 yields Cy and Bob, while iTotalRecords still counts all four.
		json = paginate(COLUMNS, null, 0, "desc", 2, 1);
		assertEquals("Cy,Bob", column(json.getJSONArray("aaData"), 0));
		assertEquals(4, json.getInt("iTotalRecords"));

		// a blank search finds all; columns not matching numberColumns and an unknown order sort by last name, ascending
		assertEquals("Adams,Brown,Jones,Smith", column(paginate("first,middle", "  ", 0, "sideways", 10, 0).getJSONArray("aaData"), 2));
	}

}
