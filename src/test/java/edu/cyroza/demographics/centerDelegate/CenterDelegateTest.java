package edu.cyroza.demographics.centerDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.center.Center;
import edu.cyroza.demographics.centerPerson.CenterPerson;

public class CenterDelegateTest extends TagTestSupport {

	@Test
	public void createsUpdatesListsAndDeletesCenterDelegates() throws Exception {
		// Seeded as (center_delegate_id, pid, center_id). Clearing center and center_person too
		// means the parents below find only the rows this test creates.
		sql("delete from demographics.center_delegate", "delete from demographics.center", "delete from demographics.center_person",
				"insert into demographics.center_delegate values (9001, 31, 41), (9002, 32, 41), (9003, 31, 42)");

		// stand alone: a new id is generated
		CenterDelegate created = new CenterDelegate();
		created.setPid(33);
		created.setCenterId(43);
		start(created, null);
		int generated = CenterDelegate.centerDelegateIdValue();
		created.doEndTag();
		assertEquals(Arrays.asList(generated + "/33/43"), rows("select center_delegate_id || '/' || pid || '/' || center_id from demographics.center_delegate where center_id = 43"));

		// loaded by its id the field tags print; a field tag with a value updates the row
		CenterDelegate loaded = new CenterDelegate();
		loaded.setCenterDelegateId(9002);
		start(loaded, null);
		// These three print 9002, 32 and 41 ("90023241"). They run before the pid update below, so
		// the output still shows 32.
		start(new CenterDelegateCenterDelegateId(), loaded);
		start(new CenterDelegatePid(), loaded);
		start(new CenterDelegateCenterId(), loaded);
		assertEquals(Integer.valueOf(41), CenterDelegate.centerIdValue());
		assertTrue(onOtherThread(CenterDelegate::centerIdValue) instanceof JspTagException); // another request's
		CenterDelegatePid pid = new CenterDelegatePid();
		pid.setPageContext(page);
		pid.setParent(loaded);
		pid.setPid(34);
		// Only the start tag runs, and pidValue already reads 34. The row holds 34 once the
		// parent's end tag has run.
		pid.doStartTag();
		assertEquals(Integer.valueOf(34), CenterDelegate.pidValue());
		loaded.doEndTag();
		assertEquals("90023241", output());
		assertEquals(Arrays.asList("34"), rows("select pid from demographics.center_delegate where center_delegate_id = 9002"));

		// a pooled handler, once nested in another center delegate, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new CenterDelegate(), new CenterDelegate(), t -> t.setCenterDelegateId(9002), "tag_centerDelegate"));

		// inside a center it takes that center's delegate, or makes one
		Center center = new Center();
		center.setCenterId(42);
		start(center, null);
		CenterDelegate inCenter = start(new CenterDelegate(), center);
		// Center 42 has exactly one delegate, 9003 with pid 31, and the nested tag loads it.
		assertEquals(9003, inCenter.getCenterDelegateId());
		assertEquals(31, inCenter.getPid());
		inCenter.doEndTag();
		center.doEndTag();
		center = new Center();
		center.setCenterId(44);
		start(center, null);
		// Center 44 has no delegate, so one is made; the count afterwards is 1.
		start(new CenterDelegate(), center).doEndTag();
		center.doEndTag();
		assertEquals("1", CenterDelegateIterator.centerDelegateCountByCenter("44"));

		// inside a center person, the delegate of that person in that center
		CenterPerson centerPerson = new CenterPerson();
		centerPerson.setPid(31);
		centerPerson.setCenterId(41);
		start(centerPerson, null);
		// Both keys come from the center person. Pid 31 in center 41 is 9001, not 9003 (center
		// 42).
		CenterDelegate inCenterPerson = start(new CenterDelegate(), centerPerson);
		assertEquals(9001, inCenterPerson.getCenterDelegateId());
		inCenterPerson.doEndTag();

		// one handler reused as the container does: in a center person, in a center (a sort that is not a column
		// list is ignored), and over all, with no keys left from the earlier uses
		CenterDelegateIterator reused = new CenterDelegateIterator();
		// The same instance serves three uses, so any key left from an earlier use would narrow a
		// later listing.
		assertEquals("1:9001 ", list(reused, centerPerson));
		assertEquals(1, page.getAttribute("nTotal"));
		centerPerson.doEndTag();
		center = new Center();
		center.setCenterId(41);
		start(center, null);
		// The appended statement must not run: both rows of center 41 are still listed.
		reused.setSortCriteria("1; delete from demographics.center_delegate");
		assertEquals("1:9001 2:9002 ", list(reused, center));
		assertEquals(2, page.getAttribute("nTotal"));
		center.doEndTag();
		reused.setSortCriteria("center_delegate_id desc");
		reused.setUseCenter(true);
		reused.setLimitCriteria(2);
		// The limit lets only two rows print, but nTotal still counts all four matching rows.
		assertEquals("1:9003 2:9002 ", list(reused, null));
		assertEquals(4, page.getAttribute("nTotal"));

		assertEquals("2", CenterDelegateIterator.centerDelegateCountByCenter("41"));
		assertFalse(CenterDelegateIterator.centerHasCenterDelegate("45"));
		assertEquals("1", CenterDelegateIterator.centerDelegateCountByCenterPerson("31", "42"));
		// False because 9002's pid was changed from 32 to 34.
		assertFalse(CenterDelegateIterator.centerPersonHasCenterDelegate("32", "41"));
		assertTrue(CenterDelegateIterator.centerDelegateExists("9003"));
		// Center 41 with pid 34 exists only because of the earlier update through the pid tag.
		assertTrue(CenterDelegateIterator.centerCenterPersonExists("41", "34"));

		CenterDelegateDeleter deleter = new CenterDelegateDeleter();
		deleter.setCenterDelegateId(9001);
		start(deleter, null).doEndTag();
		assertFalse(CenterDelegateIterator.centerDelegateExists("9001"));
		// Five rows before: the three seeded, the one in center 43 and the one made in center 44.
		// Removing 9001 leaves 4.
		assertEquals("4", rows("select count(*) from demographics.center_delegate").get(0));
		// inside a center it deletes that center's delegates only
		center = new Center();
		center.setCenterId(41);
		start(center, null);
		// No id is set; the enclosing center scopes the delete.
		start(new CenterDelegateDeleter(), center).doEndTag();
		center.doEndTag();
		// 9002 went with center 41. What remains is 9003 in 42 and the rows made for 43 and 44.
		assertEquals(Arrays.asList("42", "43", "44"), rows("select center_id from demographics.center_delegate order by 1"));
	}

	/** Runs the iterator as a page would, printing "row:id " through a nested CenterDelegate at each row. */
	private String list(CenterDelegateIterator iterator, Tag parent) throws Exception {
		// Only the output this run adds is returned.
		int before = output().length();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("n");
		// doStartTag yields the first row and doAfterBody each next one, until SKIP_BODY.
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + ":");
			CenterDelegate centerDelegate = start(new CenterDelegate(), iterator);
			start(new CenterDelegateCenterDelegateId(), centerDelegate);
			page.getOut().print(" ");
			centerDelegate.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
