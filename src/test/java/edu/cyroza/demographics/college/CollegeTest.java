package edu.cyroza.demographics.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.tagext.Tag;

import javax.servlet.jsp.JspTagException;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.institution.Institution;

public class CollegeTest extends TagTestSupport {

	@Test
	public void createsUpdatesListsAndDeletesColleges() throws Exception {
		// Seeded as (abbreviation, acronym, name). LAS appears under both UI and ISU, so a college
		// needs both keys.
		sql("delete from demographics.college", "delete from demographics.institution",
				"insert into demographics.college values ('LAS', 'UI', 'Liberal Arts'), ('ENG', 'UI', 'Engineering'), ('LAS', 'ISU', 'Liberal Arts and Sciences')");

		// a new college by its keys; the name field tag with a value sets its name
		College created = new College();
		created.setAbbreviation("NUR");
		created.setAcronym("UI");
		start(created, null);
		CollegeName name = new CollegeName();
		name.setPageContext(page);
		name.setParent(created);
		name.setName("Nursing");
		// Only the start tag of the name tag runs; the name is in the row after the college's end
		// tag.
		name.doStartTag();
		created.doEndTag();

		// inside an institution, a college of that institution
		Institution institution = new Institution();
		institution.setAcronym("UI");
		start(institution, null);
		College inInstitution = new College();
		inInstitution.setAbbreviation("BUS");
		// The acronym comes from the enclosing institution; no name is set.
		start(inInstitution, institution).doEndTag();
		assertEquals(Arrays.asList("BUS/UI/", "NUR/UI/Nursing"),
				rows("select abbreviation || '/' || acronym || '/' || name from demographics.college where abbreviation in ('BUS', 'NUR') order by 1"));

		// loaded, the field tags print
		College loaded = new College();
		loaded.setAbbreviation("LAS");
		loaded.setAcronym("ISU");
		start(loaded, null);
		start(new CollegeAcronym(), loaded);
		start(new CollegeName(), loaded);
		assertEquals("LAS", College.abbreviationValue());
		assertTrue(onOtherThread(College::abbreviationValue) instanceof JspTagException); // another request's
		assertEquals("ISU", College.acronymValue());
		assertEquals("Liberal Arts and Sciences", College.nameValue());
		loaded.doEndTag();
		// Only the acronym and name tags printed, back to back.
		assertEquals("ISULiberal Arts and Sciences", output());

		// the iterator: an institution's colleges sorted and limited, then all (a sort that is not a column list is ignored)
		CollegeIterator sorted = new CollegeIterator();
		sorted.setSortCriteria("name desc");
		sorted.setLimitCriteria(2);
		// UI has four colleges: BUS, ENG, LAS, NUR. By name descending with a limit of 2 that
		// gives Nursing then Liberal Arts, while nTotal counts all four.
		assertEquals("1:Nursing 2:Liberal Arts ", list(sorted, institution));
		assertEquals(4, page.getAttribute("nTotal"));
		institution.doEndTag();
		CollegeIterator unsafe = new CollegeIterator();
		unsafe.setSortCriteria("name; delete from demographics.college");
		// The expected order is abbreviation then acronym. That puts LAS/ISU before LAS/UI, so
		// "Liberal Arts and Sciences" precedes "Liberal Arts". All five rows survive the appended
		// delete.
		assertEquals("1: 2:Engineering 3:Liberal Arts and Sciences 4:Liberal Arts 5:Nursing ", list(unsafe, null));
		assertEquals(5, page.getAttribute("nTotal"));

		// BUS, ENG, LAS and NUR under UI.
		assertEquals("4", CollegeIterator.collegeCountByInstitution("UI"));
		assertTrue(CollegeIterator.institutionHasCollege("ISU"));
		assertFalse(CollegeIterator.institutionHasCollege("UNI"));
		assertTrue(CollegeIterator.collegeExists("ENG", "UI"));
		assertFalse(CollegeIterator.collegeExists("ENG", "ISU"));

		CollegeDeleter deleter = new CollegeDeleter();
		deleter.setAbbreviation("ENG");
		deleter.setAcronym("UI");
		start(deleter, null).doEndTag();
		assertFalse(CollegeIterator.collegeExists("ENG", "UI"));
		// Five rows less ENG/UI.
		assertEquals("4", rows("select count(*) from demographics.college").get(0));

		// a pooled handler, once nested in another college, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new College(), new College(), t -> { t.setAbbreviation("LAS"); t.setAcronym("ISU"); }, "tag_college"));
	}

	/** Runs the iterator as a page would, printing "row:name " through a nested College at each row. */
	private String list(CollegeIterator iterator, Tag parent) throws Exception {
		int before = output().length();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("n");
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + ":");
			College college = start(new College(), iterator);
			start(new CollegeName(), college);
			page.getOut().print(" ");
			college.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
