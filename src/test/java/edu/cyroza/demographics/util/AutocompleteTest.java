/*
 * Tests the four autocomplete tags, which match seeded persons, departments, buildings and centers
 * against the given text. They print radio or checkbox inputs, table rows or a JSON array. Before
 * each test the tables are emptied and reseeded. Each case builds a tag, and run() prints it on a
 * fresh page and returns the result. Persons 1 and 2 have appointments, with prime marking one
 * department, and person 3 has none; this drives the department shown and the numbers in values.
 */
package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.servlet.jsp.tagext.Tag;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.tagUtil.Obfuscator;

public class AutocompleteTest extends TagTestSupport {

	@Before
	public void rows() throws Exception {
		sql("delete from demographics.person", "delete from demographics.appointment", "delete from demographics.department",
				"delete from demographics.building", "delete from demographics.center",
				"insert into demographics.person(pid, hawkid, first_name, last_name) values (1, 'asmith', 'Ann', 'Smith'), (2, 'asmithers', 'Anna', 'Smithers'), (3, 'bsmith', 'Bob', 'Smith')",
				"insert into demographics.department(dept_id, name) values (10, 'Biology'), (20, 'Biochemistry'), (30, 'Chemistry'), (40, 'Microbiology')",
				"insert into demographics.appointment(dept_id, pid, prime) values (10, 1, true), (10, 2, false), (30, 2, true)",
				"insert into demographics.building(building_id, name) values ('AB', 'Art Building'), ('BB', 'Biology Building'), ('CB', 'Chemistry Building')",
				"insert into demographics.center(center_id, name) values (1, 'Cancer Center'), (2, 'Center for Aging'), (3, 'Diabetes Center')");
	}

	/** Runs the tag on a fresh page as the container does and returns what it printed. */
	private String run(Tag tag) throws Exception {
		// A fresh page makes the returned output hold only this tag's print, so exact comparisons
		// work across several runs in one test.
		newPage();
		start(tag, null);
		tag.doEndTag();
		return output();
	}

	/**
	 * The var "who" becomes the name of every printed input and the "variable" of every JSON
	 * entry.
	 */
	private DemographicsAutocomplete person(String type, String firstName, String lastName) {
		DemographicsAutocomplete tag = new DemographicsAutocomplete();
		tag.setType(type);
		tag.setVar("who");
		tag.setFirstName(firstName);
		tag.setLastName(lastName);
		return tag;
	}

	@Test
	public void personRadioGivesPidOrHawkidWithDepartment() throws Exception {
		// "an" and "SMI" match regardless of case, giving pids 1 and 2 but not Bob. Pid 2 shows
		// Chemistry, its prime appointment, not Biology.
		assertEquals("<label class='radio'><input type=\"radio\" name=\"who\" value=\"1\"/>&nbsp;&nbsp;Ann Smith - asmith : Biology</label>"
				+ "<label class='radio'><input type=\"radio\" name=\"who\" value=\"2\"/>&nbsp;&nbsp;Anna Smithers - asmithers : Chemistry</label>",
				run(person("radio", "an", "SMI")));
		DemographicsAutocomplete tag = person("radio", "ann", "smithers");
		tag.setUseTable(true);
		tag.setUseHawkid(true);
		tag.setUseDepartment(true);
		// useHawkid makes the value the hawkid, and useDepartment puts the department id before
		// it: "30 asmithers". Ids count rows from person_0.
		assertEquals("<tr><td><input type=\"radio\" id='person_0' name=\"who\" value=\"30 asmithers\"/></td>"
				+ "<td><label for='person_0'>Anna</label></td><td><label for='person_0'>Smithers</label></td>"
				+ "<td><label for='person_0'>asmithers</label></td><td><label for='person_0'>Chemistry</label></td></tr>", run(tag));
	}

	@Test
	public void personCheckboxGivesObfuscatedIdAndTableRows() throws Exception {
		DemographicsAutocomplete tag = person("checkbox", "bob", "smith");
		tag.setUseObfuscator(true);
		assertEquals("<label class='checkbox'><input type=\"checkbox\" name=\"who\" value=\"" + Obfuscator.obfuscateID(3)
				+ "\"/>&nbsp;&nbsp;Bob Smith - bsmith : </label>", run(tag));
		tag = person("checkbox", null, "smith");
		tag.setUseTable(true);
		tag.setUseDepartment(true);
		String rows = run(tag);
		// With no first name, "smith" matches all three persons, Smithers included; the split
		// gives one piece more than the rows. Pid 3, without an appointment, gets department 0 in
		// "0 3".
		assertEquals(3, rows.split("<tr>").length - 1);
		assertTrue(rows.startsWith("<tr><td><input type=\"checkbox\" id='person_0' name=\"who\" value=\"10 1\"/></td>"));
		assertTrue(rows.contains("<input type=\"checkbox\" id='person_1' name=\"who\" value=\"30 2\"/>"));
		assertTrue(rows.contains("<input type=\"checkbox\" id='person_2' name=\"who\" value=\"0 3\"/>"));
	}

	private static void assertJson(String expected, String actual) {
		// JSONArray.similar compares content, so key order and quoting may differ; the actual text
		// is the failure message.
		assertTrue(actual, new JSONArray(expected).similar(new JSONArray(actual)));
	}

	@Test
	public void personJsonByHawkidWithLimit() throws Exception {
		DemographicsAutocomplete tag = person("json", null, null);
		// The hawkid match ignores case, and "ASMITH" also matches asmithers as a prefix.
		tag.setHawkId("ASMITH");
		assertJson("[{variable:'who', value:'1', first:'Ann', last:'Smith', hawkid:'asmith', department:'Biology'},"
				+ "{variable:'who', value:'2', first:'Anna', last:'Smithers', hawkid:'asmithers', department:'Chemistry'}]", run(tag));
		tag = person("json", null, null);
		tag.setHawkId("asm");
		tag.setLimit(1);
		tag.setUseDepartment(true);
		// Limit 1 keeps only the first match, and useDepartment turns its value into "10 1".
		assertJson("[{variable:'who', value:'10 1', first:'Ann', last:'Smith', hawkid:'asmith', department:'Biology'}]", run(tag));
	}

	@Test
	public void personMistakes() throws Exception {
		assertEquals("error: null input", run(person("radio", null, null)));
		assertEquals("error: null type", run(person(null, "ann", "smith")));
		// "an" with last name "sm" prints nothing, though "SMI" matched above; likewise hawkid
		// "as" below.
		assertEquals("", run(person("radio", "an", "sm")));
		DemographicsAutocomplete tag = person("json", null, null);
		tag.setHawkId("as");
		assertEquals("", run(tag));
	}

	private DepartmentAutocomplete department(String type, String department, int limit) {
		DepartmentAutocomplete tag = new DepartmentAutocomplete();
		tag.setType(type);
		tag.setVar("dept");
		tag.setDepartment(department);
		tag.setLimit(limit);
		return tag;
	}

	@Test
	public void departmentAutocomplete() throws Exception {
		// "BIO" matches Biology and Biochemistry but not Microbiology. They come in dept_id order,
		// not by name.
		assertEquals("<label><input type=\"radio\" name=\"dept\" value=\"10\"/>Biology</label><br style='clear:both'/>"
				+ "<label><input type=\"radio\" name=\"dept\" value=\"20\"/>Biochemistry</label><br style='clear:both'/>",
				run(department("radio", "BIO", 12)));
		DepartmentAutocomplete tag = department("checkbox", "bio", 2);
		// With the double wildcard Microbiology also matches "bio", but limit 2 keeps the first
		// two.
		tag.setDoubleWildCard(true);
		tag.setUseTable(true);
		assertEquals("<tr><td><input type=\"checkbox\" name=\"dept\" id=\"dept_10\" value=\"10\" /></td><td><label for=\"dept_10\">Biology</label></td></tr>"
				+ "<tr><td><input type=\"checkbox\" name=\"dept\" id=\"dept_20\" value=\"20\" /></td><td><label for=\"dept_20\">Biochemistry</label></td></tr>",
				run(tag));
		// no department and limit 0: every department
		assertJson("[{variable:'dept', department:'Biology'}, {variable:'dept', department:'Biochemistry'},"
				+ " {variable:'dept', department:'Chemistry'}, {variable:'dept', department:'Microbiology'}]", run(department("json", null, 0)));
		// A null type prints nothing here, unlike the person tag's "error: null type".
		assertEquals("", run(department(null, "bio", 12)));
	}

	@Test
	public void buildingAutocomplete() throws Exception {
		BuildingAutocomplete tag = new BuildingAutocomplete();
		tag.setBuilding("B");
		tag.setLimit(5);
		// "B" with limit 5 yields only building BB.
		assertEquals("<input type=\"radio\" id=\"building_BB\" value=\"BB\" name=\"building\"/>&nbsp;<label for=\"building_BB\">Biology Building</label><br style='clear:both'/>",
				run(tag));
		tag = new BuildingAutocomplete();
		tag.setBuilding("BUILDING");
		// With the double wildcard "BUILDING" matches all three names, and limit 2 keeps AB and
		// BB.
		tag.setDoubleWildcard(true);
		tag.setLimit(2);
		assertEquals("<input type=\"radio\" id=\"building_AB\" value=\"AB\" name=\"building\"/>&nbsp;<label for=\"building_AB\">Art Building</label><br style='clear:both'/>"
				+ "<input type=\"radio\" id=\"building_BB\" value=\"BB\" name=\"building\"/>&nbsp;<label for=\"building_BB\">Biology Building</label><br style='clear:both'/>",
				run(tag));
	}

	@Test
	public void centerAutocomplete() throws Exception {
		CenterAutocomplete tag = new CenterAutocomplete();
		tag.setCenter("Cen");
		tag.setVar("center");
		tag.setLimit(5);
		// Only "Center for Aging" starts with "Cen"; the other two names end with Center.
		assertEquals("<input type=\"radio\" id=\"center_2\" value=\"2\" name=\"center\"/>&nbsp;<label for=\"center_2\">Center for Aging</label><br style='clear:both'/>",
				run(tag));
		tag = new CenterAutocomplete();
		tag.setCenter("CENTER");
		tag.setVar("center");
		tag.setDoubleWildcard(true);
		tag.setLimit(2);
		// With the double wildcard all three centers match, and limit 2 leaves two inputs.
		assertEquals(2, run(tag).split("<input").length - 1);
	}

}
