package edu.cyroza.demographics.institutionalCore;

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
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.institution.Institution;

public class InstitutionalCoreTest extends TagTestSupport {

	@Test
	public void createsListsAndDeletesInstitutionalCores() throws Exception {
		// institutional_core is cleared before the institution and core rows its keys name.
		sql("delete from demographics.institutional_core", "delete from demographics.institution", "delete from demographics.core",
				"insert into demographics.institution(acronym, name) values ('CU', 'Cyroza'), ('SU', 'State')",
				"insert into demographics.core(core_id, name) values (941, 'Imaging'), (942, 'Genomics')",
				"insert into demographics.institutional_core(acronym, core_id) values ('CU', 941), ('CU', 942)");

		// both keys given: the row is added once; the field tags and EL functions give the keys
		InstitutionalCore both = new InstitutionalCore();
		both.setAcronym("SU");
		both.setCoreId(942);
		start(both, null);
		start(new InstitutionalCoreAcronym(), both);
		start(new InstitutionalCoreCoreId(), both);
		assertEquals("SU", InstitutionalCore.acronymValue());
		assertTrue(onOtherThread(InstitutionalCore::acronymValue) instanceof JspTagException); // another request's
		assertEquals(Integer.valueOf(942), InstitutionalCore.coreIdValue());
		both.doEndTag();
		// The acronym prints first, then the core id, with nothing between them.
		assertEquals("SU942", output());
		// Adding the same pair again leaves a single SU/942 row in the listing.
		InstitutionalCore again = new InstitutionalCore();
		again.setAcronym("SU");
		again.setCoreId(942);
		start(again, null).doEndTag();
		assertEquals(Arrays.asList("CU/941", "CU/942", "SU/942"),
				rows("select acronym || '/' || core_id from demographics.institutional_core order by 1"));

		// inside an institution, or inside a core, it takes the other key from that one's row
		Institution institution = nest(new Institution(), null);
		institution.setAcronym("SU");
		institution.doStartTag();
		InstitutionalCore inInstitution = start(new InstitutionalCore(), institution);
		// SU's only row is core 942, so the missing key comes from there.
		assertEquals(942, inInstitution.getCoreId());
		inInstitution.doEndTag();
		institution.doEndTag();
		Core core = nest(new Core(), null);
		core.setCoreId(941);
		core.doStartTag();
		InstitutionalCore inCore = start(new InstitutionalCore(), core);
		// Core 941 has only a CU row.
		assertEquals("CU", inCore.getAcronym());
		inCore.doEndTag();
		core.doEndTag();

		// the iterator: inside an institution, inside a core, and sorted and limited
		institution = nest(new Institution(), null);
		institution.setAcronym("CU");
		institution.doStartTag();
		// Each entry reads "row/total acronym:coreId ". CU has two rows, 941 and 942.
		assertEquals("1/2 CU:941 2/2 CU:942 ", list(new InstitutionalCoreIterator(), institution, null, 0));
		institution.doEndTag();
		core = nest(new Core(), null);
		core.setCoreId(942);
		core.doStartTag();
		assertEquals("1/2 CU:942 2/2 SU:942 ", list(new InstitutionalCoreIterator(), core, null, 0));
		core.doEndTag();
		// sorted by columns of the joined institution and core tables, and limited
		InstitutionalCoreIterator joined = new InstitutionalCoreIterator();
		joined.setUseInstitution(true);
		joined.setUseCore(true);
		// Sorting by core name descending puts Imaging (941) first. The two Genomics rows then
		// sort by institution name, so CU comes before SU. The limit of 2 cuts SU:942, but the
		// total still counts all 3 matches.
		assertEquals("1/3 CU:941 2/3 CU:942 ", list(joined, null, "core.name desc, institution.name", 2));

		// The functions take keys as strings, and the counts come back as strings.
		assertEquals("2", InstitutionalCoreIterator.institutionalCoreCountByInstitution("CU"));
		assertFalse(InstitutionalCoreIterator.institutionHasInstitutionalCore("XU"));
		assertEquals("1", InstitutionalCoreIterator.institutionalCoreCountByCore("941"));
		assertTrue(InstitutionalCoreIterator.coreHasInstitutionalCore("942"));
		assertTrue(InstitutionalCoreIterator.institutionalCoreExists("CU", "941"));
		// SU holds only core 942, so this pair has no row.
		assertFalse(InstitutionalCoreIterator.institutionCoreExists("SU", "941"));

		// the deleter inside an institution removes that institution's cores
		institution = nest(new Institution(), null);
		institution.setAcronym("CU");
		institution.doStartTag();
		// With no keys of its own, the deleter inside CU removes both of CU's rows.
		start(new InstitutionalCoreDeleter(), institution).doEndTag();
		institution.doEndTag();
		assertEquals(Arrays.asList("SU/942"), rows("select acronym || '/' || core_id from demographics.institutional_core"));

		// a pooled handler, once nested in another institutional core, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new InstitutionalCore(), new InstitutionalCore(), t -> { t.setAcronym("SU"); t.setCoreId(942); }, "tag_institutionalCore"));

		// a field tag outside any institutional core is refused
		try {
			// A null parent means there is no enclosing institutional core.
			start(new InstitutionalCoreAcronym(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row/total acronym:coreId " through a nested InstitutionalCore. */
	private String list(InstitutionalCoreIterator iterator, Tag parent, String sortCriteria, int limitCriteria) throws Exception {
		// Only the text printed by this call is returned; earlier output is cut off.
		int before = output().length();
		nest(iterator, parent);
		iterator.setVar("n");
		iterator.setSortCriteria(sortCriteria);
		iterator.setLimitCriteria(limitCriteria);
		// This mirrors the container: doStartTag, then doAfterBody, until SKIP_BODY.
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			// var "n" holds the 1-based row number, and "nTotal" holds the number of matches
			// before the limit.
			page.getOut().print(page.getAttribute("n") + "/" + page.getAttribute("nTotal") + " ");
			InstitutionalCore institutionalCore = start(new InstitutionalCore(), iterator);
			start(new InstitutionalCoreAcronym(), institutionalCore);
			page.getOut().print(":");
			start(new InstitutionalCoreCoreId(), institutionalCore);
			page.getOut().print(" ");
			institutionalCore.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
