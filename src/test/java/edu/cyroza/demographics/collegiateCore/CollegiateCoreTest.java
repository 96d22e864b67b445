package edu.cyroza.demographics.collegiateCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.college.College;
import edu.cyroza.demographics.core.Core;

public class CollegiateCoreTest extends TagTestSupport {

	/**
	 * Every row as abbreviation/acronym/core_id in text order, so whole-table states compare
	 * exactly.
	 */
	private static final String ALL = "select abbreviation || '/' || acronym || '/' || core_id from demographics.collegiate_core order by 1";

	@Test
	public void createsListsAndDeletesCollegiateCores() throws Exception {
		// ENG/UI has a single core, 9001, and core 9002 a single college, LAS/UI, so the lookups
		// from only one parent each find one row.
		sql("delete from demographics.collegiate_core", "delete from demographics.college", "delete from demographics.core",
				"insert into demographics.collegiate_core values ('LAS', 'UI', 9001), ('LAS', 'UI', 9002), ('ENG', 'UI', 9001)");

		// inside only a college, or only a core, it takes that parent's collegiate core; the field tags print
		College college = new College();
		college.setAbbreviation("ENG");
		college.setAcronym("UI");
		start(college, null);
		CollegiateCore inCollege = start(new CollegiateCore(), college);
		start(new CollegiateCoreCoreId(), inCollege);
		inCollege.doEndTag();
		Core core = new Core();
		core.setCoreId(9002);
		start(core, null);
		CollegiateCore inCore = start(new CollegiateCore(), core);
		start(new CollegiateCoreAbbreviation(), inCore);
		start(new CollegiateCoreAcronym(), inCore);
		assertEquals("LAS", CollegiateCore.abbreviationValue());
		assertTrue(onOtherThread(CollegiateCore::abbreviationValue) instanceof JspTagException); // another request's
		assertEquals("UI", CollegiateCore.acronymValue());
		assertEquals(Integer.valueOf(9002), CollegiateCore.coreIdValue());
		inCore.doEndTag();
		core.doEndTag();
		// "9001" from the step in the college, then "LAS" and "UI" from the step in the core.
		assertEquals("9001LASUI", output());

		// by its three keys, and inside both a college and a core: a row each
		CollegiateCore created = new CollegiateCore();
		created.setAbbreviation("NUR");
		created.setAcronym("UI");
		created.setCoreId(9003);
		start(created, null).doEndTag();
		core = new Core();
		core.setCoreId(9004);
		// The core is nested in the college, so the collegiate core gets all three keys from its
		// parents.
		start(core, college);
		start(new CollegiateCore(), core).doEndTag();
		core.doEndTag();
		college.doEndTag();
		assertEquals(Arrays.asList("ENG/UI/9001", "ENG/UI/9004", "LAS/UI/9001", "LAS/UI/9002", "NUR/UI/9003"), rows(ALL));

		// the iterator in a college, in a core, and over all sorted and limited
		college = new College();
		college.setAbbreviation("LAS");
		college.setAcronym("UI");
		start(college, null);
		// LAS/UI has cores 9001 and 9002.
		assertEquals("1:9001 2:9002 ", list(new CollegiateCoreIterator(), college));
		assertEquals(2, page.getAttribute("nTotal"));
		core = new Core();
		core.setCoreId(9001);
		start(core, null);
		// Core 9001 belongs to both LAS/UI and ENG/UI, so its id prints twice.
		assertEquals("1:9001 2:9001 ", list(new CollegiateCoreIterator(), core));
		core.doEndTag();
		CollegiateCoreIterator sorted = new CollegiateCoreIterator();
		sorted.setSortCriteria("core_id desc");
		sorted.setUseCore(true); // only the rows whose core is in demographics.core
		sorted.setLimitCriteria(2);
		// Cores 9001, 9002 and 9004 have rows from the Core tags above and 9003 has none, so four
		// rows match. Descending with a limit of 2 prints 9004 and 9002.
		assertEquals("1:9004 2:9002 ", list(sorted, null));
		assertEquals(4, page.getAttribute("nTotal"));

		assertEquals("2", CollegiateCoreIterator.collegiateCoreCountByCollege("LAS", "UI"));
		assertFalse(CollegiateCoreIterator.collegeHasCollegiateCore("NUR", "ISU"));
		assertEquals("2", CollegiateCoreIterator.collegiateCoreCountByCore("9001"));
		assertFalse(CollegiateCoreIterator.coreHasCollegiateCore("9005"));
		assertTrue(CollegiateCoreIterator.collegiateCoreExists("ENG", "UI", "9004"));
		// NUR/UI has only core 9003.
		assertFalse(CollegiateCoreIterator.collegeCoreExists("NUR", "UI", "9001"));

		// the deleter inside a college, for one core
		CollegiateCoreDeleter deleter = new CollegiateCoreDeleter();
		deleter.setPageContext(page);
		deleter.setParent(college);
		deleter.setCoreId(9002);
		// The college supplies abbreviation and acronym, so only LAS/UI/9002 is removed.
		deleter.doStartTag();
		deleter.doEndTag();
		college.doEndTag();
		assertEquals(Arrays.asList("ENG/UI/9001", "ENG/UI/9004", "LAS/UI/9001", "NUR/UI/9003"), rows(ALL));

		// a pooled handler, once nested in another collegiate core, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new CollegiateCore(), new CollegiateCore(), t -> { t.setAbbreviation("ENG"); t.setAcronym("UI"); t.setCoreId(9001); }, "tag_collegiateCore"));

		// a field tag outside any collegiate core is refused
		try {
			// A null parent leaves no collegiate core to read from.
			start(new CollegiateCoreAcronym(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row:coreId " through a nested CollegiateCore at each row. */
	private String list(CollegiateCoreIterator iterator, Tag parent) throws Exception {
		int before = output().length();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("n");
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + ":");
			CollegiateCore collegiateCore = start(new CollegiateCore(), iterator);
			start(new CollegiateCoreCoreId(), collegiateCore);
			page.getOut().print(" ");
			collegiateCore.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
