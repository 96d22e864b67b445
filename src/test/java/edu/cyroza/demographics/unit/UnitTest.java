package edu.cyroza.demographics.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.org.Org;

public class UnitTest extends TagTestSupport {

	/** Runs the iterator as the container does; its body prints each nested Unit's name, var and varTotal. */
	private String list(UnitIterator iterator, Tag parent) throws Exception {
		// Only the text printed by this call is returned.
		int before = output().length();
		iterator.setVar("n");
		iterator.setPageContext(page);
		iterator.setParent(parent);
		int state = iterator.doStartTag();
		while (state != Tag.SKIP_BODY) {
			Unit unit = start(new Unit(), iterator);
			start(new UnitName(), unit);
			// "n" is the 1-based row number, and "nTotal" is the total before any limit.
			page.getOut().print(" " + page.getAttribute("n") + "/" + page.getAttribute("nTotal") + ";");
			unit.doEndTag();
			state = iterator.doAfterBody();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

	@Test
	public void createsUpdatesListsAndDeletesUnits() throws Exception {
		// Unit rows are cleared before the org rows they refer to.
		sql("delete from demographics.unit", "delete from demographics.org",
				"insert into demographics.org(org_code, name) values (10, 'Medicine'), (20, 'Law')",
				"insert into demographics.unit(unit_code, name, org_code) values (9001, 'Surgery', 10), (9002, 'Torts', 20), (9003, 'Wills', 20)");

		// a unit made within an org belongs to it
		Org org = new Org();
		org.setOrgCode(10);
		start(org, null);
		// A Unit with no code, started inside org 10, inserts a row with org_code 10 and a
		// generated unit_code.
		Unit unit = start(new Unit(), org);
		int unitCode = Unit.unitCodeValue();
		assertSame(unit, page.getAttribute("tag_unit"));
		UnitName name = new UnitName();
		name.setPageContext(page);
		name.setParent(unit);
		// The raw "&" is stored. It prints as "&amp;" when listed below.
		name.setName("Ear & Nose");
		name.doStartTag();
		unit.doEndTag();
		org.doEndTag();
		assertNull(page.getAttribute("tag_unit"));
		assertEquals(Arrays.asList("Ear & Nose|10"), rows("select name||'|'||org_code from demographics.unit where unit_code = " + unitCode));

		// a unit loaded alone prints its fields, then moves to another org
		unit = new Unit();
		unit.setUnitCode(9002);
		start(unit, null);
		start(new UnitUnitCode(), unit);
		start(new UnitName(), unit);
		start(new UnitOrgCode(), unit);
		assertEquals("9002Torts20", output());
		assertEquals("Torts", Unit.nameValue());
		assertTrue(onOtherThread(Unit::nameValue) instanceof JspTagException); // another request's
		assertEquals(Integer.valueOf(20), Unit.orgCodeValue());
		// An org code tag with its attribute changes the loaded unit's org rather than printing
		// it.
		UnitOrgCode orgCode = new UnitOrgCode();
		orgCode.setPageContext(page);
		orgCode.setParent(unit);
		orgCode.setOrgCode(10);
		orgCode.doStartTag();
		// Ending the unit writes the new org code, 10.
		unit.doEndTag();
		assertEquals(Arrays.asList("Torts|10"), rows("select name||'|'||org_code from demographics.unit where unit_code = 9002"));

		// within an org the iterator lists that org's units only
		org = new Org();
		org.setOrgCode(10);
		start(org, null);
		UnitIterator iterator = new UnitIterator();
		iterator.setSortCriteria("name");
		// Org 10 now holds Surgery, the new unit and Torts, which moved here above. By name, "Ear
		// & Nose" sorts first.
		assertEquals("Ear &amp; Nose 1/3;Surgery 2/3;Torts 3/3;", list(iterator, org));
		org.doEndTag();

		// alone it lists every unit, sorted and limited; the total counts every match
		iterator = new UnitIterator();
		iterator.setSortCriteria("name desc");
		iterator.setLimitCriteria(2);
		// All four units sorted descending are Wills, Torts, Surgery and "Ear & Nose". The limit
		// keeps 2, while the total stays 4.
		assertEquals("Wills 1/4;Torts 2/4;", list(iterator, null));

		// Keys go in as strings, and the count comes back as a string.
		assertEquals("3", UnitIterator.unitCountByOrg("10"));
		assertTrue(UnitIterator.orgHasUnit("20"));
		assertFalse(UnitIterator.orgHasUnit("30"));
		assertTrue(UnitIterator.unitExists("9001"));
		assertFalse(UnitIterator.unitExists("8999"));

		// a pooled handler, once nested in another unit, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Unit(), new Unit(), t -> t.setUnitCode(9001), "tag_unit"));

		UnitDeleter deleter = new UnitDeleter();
		deleter.setUnitCode(9001);
		start(deleter, null).doEndTag();
		// The new unit sorts last; the rest are in code order.
		assertEquals(Arrays.asList("9002", "9003", unitCode + ""), rows("select unit_code from demographics.unit order by unit_code = " + unitCode + ", unit_code"));

		// nested in an org, the deleter leaves another org's units
		org = new Org();
		org.setOrgCode(20);
		start(org, null);
		// With no code of its own, the deleter inside org 20 removes 9003 only, since 9002 now
		// belongs to org 10.
		start(new UnitDeleter(), org).doEndTag();
		org.doEndTag();
		assertEquals(Arrays.asList("9002", unitCode + ""), rows("select unit_code from demographics.unit order by unit_code = " + unitCode + ", unit_code"));
	}

}
