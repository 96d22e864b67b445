package edu.cyroza.demographics.delegate;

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
import edu.cyroza.demographics.department.Department;
import edu.cyroza.demographics.person.Person;

public class DelegateTest extends TagTestSupport {

	@Test
	public void createsListsAndDeletesDelegatesOfDepartmentsAndPersons() throws Exception {
		// Department 901 starts with delegates 907 and 908, and 902 with none. The expected counts
		// and orderings below follow from these rows alone.
		sql("delete from demographics.delegate", "delete from demographics.department", "delete from demographics.person",
				"insert into demographics.department(dept_id, name) values (901, 'History'), (902, 'Art')",
				"insert into demographics.person(pid, last_name) values (907, 'Ames'), (908, 'Bell')",
				"insert into demographics.delegate(dept_id, delegate_id) values (901, 907), (901, 908)");

		// both keys given: the row is added once; the field tags and EL functions give the keys
		Delegate both = new Delegate();
		both.setDeptId(902);
		both.setDelegateId(908);
		start(both, null);
		start(new DelegateDeptId(), both);
		start(new DelegateDelegateId(), both);
		assertEquals(Integer.valueOf(902), Delegate.deptIdValue());
		assertEquals(Integer.valueOf(908), Delegate.delegateIdValue());
		assertTrue(onOtherThread(Delegate::delegateIdValue) instanceof JspTagException); // another request's
		both.doEndTag();
		// The two field tags print the keys back to back: "902" then "908".
		assertEquals("902908", output());
		// 902/908 appears once. Ordering by the joined text puts every "901/…" row before "902/…".
		assertEquals(Arrays.asList("901/907", "901/908", "902/908"),
				rows("select dept_id || '/' || delegate_id from demographics.delegate order by 1"));

		// a pooled handler, once nested in another delegate, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Delegate(), new Delegate(), t -> { t.setDeptId(902); t.setDelegateId(908); }, "tag_delegate"));

		// inside a department, or inside a person, it takes the other key from that one's row
		Department department = nest(new Department(), null);
		department.setDeptId(902);
		department.doStartTag();
		Delegate inDepartment = start(new Delegate(), department);
		// Department 902 has only the 902/908 row added above, so 908 is the only delegate it can
		// supply.
		assertEquals(908, inDepartment.getDelegateId());
		inDepartment.doEndTag();
		department.doEndTag();
		Person person = nest(new Person(), null);
		person.setPid(907);
		person.doStartTag();
		Delegate inPerson = start(new Delegate(), person);
		// Person 907 appears only under department 901.
		assertEquals(901, inPerson.getDeptId());
		inPerson.doEndTag();
		person.doEndTag();

		// the iterator: inside a department, inside a person, and sorted and limited
		department = nest(new Department(), null);
		department.setDeptId(901);
		department.doStartTag();
		// The row number counts from 1, and nTotal is the number of matched rows, here the two of
		// department 901.
		assertEquals("1/2 901:907 2/2 901:908 ", list(new DelegateIterator(), department, null, 0));
		department.doEndTag();
		person = nest(new Person(), null);
		person.setPid(908);
		person.doStartTag();
		assertEquals("1/2 901:908 2/2 902:908 ", list(new DelegateIterator(), person, null, 0));
		person.doEndTag();
		// sorted by a column of the joined person table, and limited
		DelegateIterator byPerson = new DelegateIterator();
		byPerson.setUsePerson(true);
		// Of three rows, Bell (908) sorts before Ames (907), and dept_id orders the two Bell rows.
		// The limit stops after two, but the total still counts 3.
		assertEquals("1/3 901:908 2/3 902:908 ", list(byPerson, null, "last_name desc, dept_id", 2));

		// The EL functions take the keys as strings and return the count as a string.
		assertEquals("2", DelegateIterator.delegateCountByDepartment("901"));
		assertTrue(DelegateIterator.departmentHasDelegate("902"));
		assertEquals("2", DelegateIterator.delegateCountByPerson("908"));
		assertFalse(DelegateIterator.personHasDelegate("909"));
		assertTrue(DelegateIterator.delegateExists("901", "907"));
		// 902 has only delegate 908, so 902/907 does not exist.
		assertFalse(DelegateIterator.departmentPersonExists("902", "907"));

		DelegateDeleter deleter = nest(new DelegateDeleter(), null);
		deleter.setDeptId(901);
		deleter.setDelegateId(907);
		deleter.doStartTag();
		deleter.doEndTag();
		// Only 901/907 is removed. Both rows with delegate 908 remain.
		assertEquals(Arrays.asList("901/908", "902/908"),
				rows("select dept_id || '/' || delegate_id from demographics.delegate order by 1"));

		// a field tag outside any delegate is refused
		try {
			start(new DelegateDeptId(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row/total deptId:delegateId " through a nested Delegate. */
	private String list(DelegateIterator iterator, Tag parent, String sortCriteria, int limitCriteria) throws Exception {
		// Only the text this listing prints is returned, so earlier output must be skipped by
		// length.
		int before = output().length();
		nest(iterator, parent);
		iterator.setVar("n");
		iterator.setSortCriteria(sortCriteria);
		iterator.setLimitCriteria(limitCriteria);
		// Like the container, the body runs while doStartTag or doAfterBody returns anything but
		// SKIP_BODY.
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + "/" + page.getAttribute("nTotal") + " ");
			Delegate delegate = start(new Delegate(), iterator);
			start(new DelegateDeptId(), delegate);
			page.getOut().print(":");
			start(new DelegateDelegateId(), delegate);
			page.getOut().print(" ");
			delegate.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
