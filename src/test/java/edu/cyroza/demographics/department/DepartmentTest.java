package edu.cyroza.demographics.department;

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

public class DepartmentTest extends TagTestSupport {

	@Test
	public void createsUpdatesListsAndDeletesDepartments() throws Exception {
		// Department 913 belongs to college NUR/CU, not LAS/CU. It checks that the college filters
		// match both keys.
		sql("delete from demographics.department", "delete from demographics.college",
				"insert into demographics.college(abbreviation, acronym, name) values ('LAS', 'CU', 'Arts')",
				"insert into demographics.department(dept_id, name, abbreviation, acronym) values"
						+ " (911, 'History', 'LAS', 'CU'), (912, 'Art', 'LAS', 'CU'), (913, 'Nursing', 'NUR', 'CU')");

		// no key, no parent: a new row under a generated key, its fields set through the field tags
		Department created = start(new Department(), null);
		// No key was given, so the generated key is read back to find the new row later.
		int createdId = created.getDeptId();
		DepartmentName name = nest(new DepartmentName(), created);
		name.setName("Physics");
		name.doStartTag();
		DepartmentAcronym acronym = nest(new DepartmentAcronym(), created);
		acronym.setAcronym("CX");
		acronym.doStartTag();
		// Field tags given an attribute set the value and print nothing.
		assertEquals("", output());
		// The row is read only after the end tag, so the name and acronym set by the nested tags
		// must be written by then.
		created.doEndTag();
		assertEquals(Arrays.asList("Physics|CX"), rows("select name || '|' || acronym from demographics.department where dept_id = " + createdId));

		// a key: the row is loaded and printed, and the EL functions see it
		Department loaded = nest(new Department(), null);
		loaded.setDeptId(911);
		loaded.doStartTag();
		start(new DepartmentName(), loaded);
		start(new DepartmentAcronym(), loaded);
		start(new DepartmentDeptId(), loaded);
		// Name, acronym and key print back to back: "History", "CU", "911".
		assertEquals("HistoryCU911", output());
		assertEquals(Integer.valueOf(911), Department.deptIdValue());
		assertTrue(onOtherThread(Department::deptIdValue) instanceof JspTagException); // another request's
		assertEquals("History", Department.nameValue());
		// The abbreviation comes from the loaded row, although no tag printed it.
		assertEquals("LAS", Department.abbreviationValue());
		loaded.doEndTag();

		// inside a college: a new department takes the college's keys; the iterator lists only its departments
		College college = nest(new College(), null);
		college.setAbbreviation("LAS");
		college.setAcronym("CU");
		college.doStartTag();
		Department inCollege = start(new Department(), college);
		int newId = inCollege.getDeptId();
		name = nest(new DepartmentName(), inCollege);
		name.setName("Zoology");
		name.doStartTag();
		inCollege.doEndTag();
		DepartmentIterator reused = new DepartmentIterator();
		// College LAS/CU now holds 911, 912 and Zoology. Physics, created without a college, is
		// not listed.
		assertEquals("1/3 Art 2/3 History 3/3 Zoology ", list(reused, college, "name", 0));
		college.doEndTag();
		assertEquals(Arrays.asList("Zoology|LAS|CU"), rows("select name || '|' || abbreviation || '|' || acronym from demographics.department where dept_id = " + newId));

		// the same handler reused with no college, as the container does: no filter left from the college
		// sort and limit criteria; the total counts every row
		assertEquals("1/5 Zoology 2/5 Physics ", list(reused, null, "name desc", 2));

		// History, Art and Zoology belong to LAS/CU.
		assertEquals("3", DepartmentIterator.departmentCountByCollege("LAS", "CU"));
		assertTrue(DepartmentIterator.collegeHasDepartment("NUR", "CU"));
		assertFalse(DepartmentIterator.collegeHasDepartment("ENG", "CU"));
		assertTrue(DepartmentIterator.departmentExists("912"));

		DepartmentDeleter deleter = nest(new DepartmentDeleter(), null);
		deleter.setDeptId(912);
		deleter.doStartTag();
		deleter.doEndTag();
		assertFalse(DepartmentIterator.departmentExists("912"));
		// Five rows minus 912 leaves 4.
		assertEquals("4", rows("select count(*) from demographics.department").get(0));

		// inside a college the deleter removes that college's departments only
		college.setAbbreviation("LAS");
		college.setAcronym("CU");
		// Inside LAS/CU the deleter removes 911 and Zoology. Department 913 is under NUR and
		// stays, and Physics has acronym CX.
		start(new DepartmentDeleter(), start(college, null)).doEndTag();
		college.doEndTag();
		assertEquals(Arrays.asList("913"), rows("select dept_id from demographics.department where acronym = 'CU'"));

		// a pooled handler, once nested in another department, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Department(), new Department(), t -> t.setDeptId(913), "tag_department"));

		// a field tag outside any department is refused
		try {
			start(new DepartmentName(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as the container does, printing each row's number, total and name through a nested Department. */
	private String list(DepartmentIterator iterator, Tag parent, String sortCriteria, int limitCriteria) throws Exception {
		// The earlier output is kept whole and cut off by its length after the loop.
		String before = output();
		nest(iterator, parent);
		iterator.setVar("n");
		iterator.setSortCriteria(sortCriteria);
		iterator.setLimitCriteria(limitCriteria);
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + "/" + page.getAttribute("nTotal") + " ");
			Department department = start(new Department(), iterator);
			start(new DepartmentName(), department);
			department.doEndTag();
			page.getOut().print(" ");
		}
		iterator.doEndTag();
		return output().substring(before.length());
	}

}
