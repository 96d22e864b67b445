package edu.cyroza.demographics.departmentDelegate;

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

public class DepartmentDelegateTest extends TagTestSupport {

	@Test
	public void createsUpdatesListsAndDeletesDepartmentDelegates() throws Exception {
		// Department 901 has delegate rows 931 (person 907) and 932 (person 908). Department 902
		// has none until one is created below.
		sql("delete from demographics.department_delegate", "delete from demographics.department", "delete from demographics.person",
				"insert into demographics.department(dept_id, name) values (901, 'History'), (902, 'Art')",
				"insert into demographics.person(pid, last_name) values (907, 'Ames'), (908, 'Bell')",
				"insert into demographics.department_delegate(department_delegate_id, dept_id, pid) values (931, 901, 907), (932, 901, 908)");

		// no key, no parent: a new row; the field tags set its department and person
		DepartmentDelegate created = start(new DepartmentDelegate(), null);
		// No key was given, so the generated key is read back to find the new row later.
		int createdId = created.getDepartmentDelegateId();
		DepartmentDelegateDeptId deptId = nest(new DepartmentDelegateDeptId(), created);
		deptId.setDeptId(902);
		deptId.doStartTag();
		DepartmentDelegatePid pid = nest(new DepartmentDelegatePid(), created);
		pid.setPid(908);
		pid.doStartTag();
		// Field tags given an attribute set the value and print nothing.
		assertEquals("", output());
		// The row is read only after the end tag, so the department and person set by the nested
		// tags must be written by then.
		created.doEndTag();
		assertEquals(Arrays.asList("902/908"), rows("select dept_id || '/' || pid from demographics.department_delegate where department_delegate_id = " + createdId));

		// a key: the row is loaded and printed, and the EL functions see it
		DepartmentDelegate loaded = new DepartmentDelegate();
		loaded.setDepartmentDelegateId(931);
		start(loaded, null);
		start(new DepartmentDelegateDepartmentDelegateId(), loaded);
		start(new DepartmentDelegateDeptId(), loaded);
		start(new DepartmentDelegatePid(), loaded);
		// The key, department and person print back to back: "931", "901", "907".
		assertEquals("931901907", output());
		assertEquals(Integer.valueOf(931), DepartmentDelegate.departmentDelegateIdValue());
		assertEquals(Integer.valueOf(901), DepartmentDelegate.deptIdValue());
		assertEquals(Integer.valueOf(907), DepartmentDelegate.pidValue());
		assertTrue(onOtherThread(DepartmentDelegate::pidValue) instanceof JspTagException); // another request's
		loaded.doEndTag();

		// a pooled handler, once nested in another department delegate, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new DepartmentDelegate(), new DepartmentDelegate(), t -> t.setDepartmentDelegateId(931), "tag_departmentDelegate"));

		// inside a department, or inside a person, it finds that one's row
		Department department = nest(new Department(), null);
		department.setDeptId(902);
		department.doStartTag();
		DepartmentDelegate inDepartment = start(new DepartmentDelegate(), department);
		// Department 902's only row is the one created above, so that key and person 908 are
		// found.
		assertEquals(createdId, inDepartment.getDepartmentDelegateId());
		assertEquals(908, inDepartment.getPid());
		inDepartment.doEndTag();
		department.doEndTag();
		Person person = nest(new Person(), null);
		person.setPid(907);
		person.doStartTag();
		DepartmentDelegate inPerson = start(new DepartmentDelegate(), person);
		// Person 907's only row is 931.
		assertEquals(931, inPerson.getDepartmentDelegateId());
		inPerson.doEndTag();
		person.doEndTag();

		// the iterator, one handler reused as the container does: inside a department (joined to the department
		// table), inside a person, and sorted and limited, with no keys left from the earlier uses
		department = nest(new Department(), null);
		department.setDeptId(901);
		department.doStartTag();
		DepartmentDelegateIterator reused = new DepartmentDelegateIterator();
		// The department join stays on for every later use of this handler. The person join is
		// added only for the last listing.
		reused.setUseDepartment(true);
		assertEquals("1/2 901:907 2/2 901:908 ", list(reused, department, null, 0));
		department.doEndTag();
		person = nest(new Person(), null);
		person.setPid(908);
		person.doStartTag();
		// The sort column names its table because the department join set above is still on for
		// this handler.
		assertEquals("1/2 901:908 2/2 902:908 ", list(reused, person, "department_delegate.dept_id", 0));
		person.doEndTag();
		// sorted by the joined department and person tables, and limited
		reused.setUsePerson(true);
		// Three rows in all. History (901) sorts before Art (902) by name desc, and Ames before
		// Bell by last_name. The limit keeps 901:907 and 901:908.
		assertEquals("1/3 901:907 2/3 901:908 ", list(reused, null, "name desc, last_name", 2));

		assertEquals("2", DepartmentDelegateIterator.departmentDelegateCountByDepartment("901"));
		assertTrue(DepartmentDelegateIterator.departmentHasDepartmentDelegate("902"));
		assertEquals("2", DepartmentDelegateIterator.departmentDelegateCountByPerson("908"));
		assertFalse(DepartmentDelegateIterator.personHasDepartmentDelegate("909"));
		assertTrue(DepartmentDelegateIterator.departmentDelegateExists("932"));
		// Department 902's only delegate is person 908.
		assertFalse(DepartmentDelegateIterator.departmentPersonExists("902", "907"));

		DepartmentDelegateDeleter deleter = nest(new DepartmentDelegateDeleter(), null);
		deleter.setDepartmentDelegateId(932);
		deleter.doStartTag();
		deleter.doEndTag();
		// Deleting 932 leaves 931 (901/907) and the row created above (902/908).
		assertEquals(Arrays.asList("901/907", "902/908"),
				rows("select dept_id || '/' || pid from demographics.department_delegate order by 1"));
		// inside a department it deletes that department's delegates only
		department = nest(new Department(), null);
		department.setDeptId(901);
		department.doStartTag();
		// Inside department 901 the deleter removes 931 and leaves department 902's row.
		start(new DepartmentDelegateDeleter(), department).doEndTag();
		department.doEndTag();
		assertEquals(Arrays.asList("902/908"), rows("select dept_id || '/' || pid from demographics.department_delegate"));

		// a field tag outside any department delegate is refused
		try {
			start(new DepartmentDelegatePid(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row/total deptId:pid " through a nested DepartmentDelegate. */
	private String list(DepartmentDelegateIterator iterator, Tag parent, String sortCriteria, int limitCriteria) throws Exception {
		int before = output().length();
		nest(iterator, parent);
		iterator.setVar("n");
		iterator.setSortCriteria(sortCriteria);
		iterator.setLimitCriteria(limitCriteria);
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + "/" + page.getAttribute("nTotal") + " ");
			DepartmentDelegate departmentDelegate = start(new DepartmentDelegate(), iterator);
			start(new DepartmentDelegateDeptId(), departmentDelegate);
			page.getOut().print(":");
			start(new DepartmentDelegatePid(), departmentDelegate);
			page.getOut().print(" ");
			departmentDelegate.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
