/*
 * Drives the institution tag handlers through the test page against demographics.institution. An
 * Institution whose acronym has no row inserts one. Field tags given an attribute set a column,
 * and field tags without one print it. A second Institution then loads the seeded row under its
 * own var and checks the static field lookups. InstitutionDeleter removes that row, and a pooled
 * handler is checked for stale page state. Steps share the page output and the table, so their
 * order matters.
 */
package edu.cyroza.demographics.institution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class InstitutionTest extends TagTestSupport {

	@Test
	public void createsUpdatesLoadsAndDeletesInstitutions() throws Exception {
		// Resetting the table makes every row list asserted below hold only the seeded ISU row
		// plus what the test adds.
		sql("delete from demographics.institution",
				"insert into demographics.institution(acronym, name) values ('ISU', 'Iowa State')");

		// an acronym that has no row yet is inserted, then named
		Institution institution = new Institution();
		institution.setAcronym("CU");
		start(institution, null);
		assertSame(institution, page.getAttribute("tag_institution"));
		start(new InstitutionAcronym(), institution);
		InstitutionName name = new InstitutionName();
		name.setPageContext(page);
		name.setParent(institution);
		name.setName("Cyroza University");
		name.doStartTag();
		start(new InstitutionName(), institution);
		institution.doEndTag();
		assertNull(page.getAttribute("tag_institution"));
		// Output keeps everything printed on the page so far; only the acronym printed by the tag
		// at 29 appears.
		assertEquals("CU", output());
		assertEquals(Arrays.asList("CU|Cyroza University", "ISU|Iowa State"),
				rows("select acronym||'|'||name from demographics.institution order by acronym"));

		institution = new Institution();
		institution.setAcronym("ISU");
		institution.setVar("school");
		start(institution, null);
		assertSame(institution, page.getAttribute("school"));
		start(new InstitutionAcronym(), institution);
		start(new InstitutionName(), institution);
		// Output is not reset between tags, so the earlier "CU" prefixes this load's acronym and
		// name.
		assertEquals("CUISUIowa State", output());
		assertEquals("ISU", Institution.acronymValue());
		// Called from another thread, the static lookup yields a JspTagException: the open
		// institution is not visible there.
		assertTrue(onOtherThread(Institution::acronymValue) instanceof JspTagException); // another request's
		assertEquals("Iowa State", Institution.nameValue());
		institution.doEndTag();

		InstitutionDeleter deleter = new InstitutionDeleter();
		deleter.setAcronym("ISU");
		start(deleter, null).doEndTag();
		assertEquals(Arrays.asList("CU"), rows("select acronym from demographics.institution"));

		// a pooled handler, once nested in another institution, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Institution(), new Institution(), t -> t.setAcronym("CU"), "tag_institution"));
	}

}
