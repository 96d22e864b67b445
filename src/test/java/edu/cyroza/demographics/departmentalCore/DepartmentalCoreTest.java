package edu.cyroza.demographics.departmentalCore;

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
import edu.cyroza.demographics.department.Department;

public class DepartmentalCoreTest extends TagTestSupport {

	@Test
	public void createsListsAndDeletesDepartmentalCores() throws Exception {
		// Department 901 starts with cores 941 and 942, and 902 with none. Core 941 belongs to 901
		// only.
		sql("delete from demographics.departmental_core", "delete from demographics.department", "delete from demographics.core",
				"insert into demographics.department(dept_id, name) values (901, 'History'), (902, 'Art')",
				"insert into demographics.core(core_id, name) values (941, 'Imaging'), (942, 'Genomics')",
				"insert into demographics.departmental_core(dept_id, core_id) values (901, 941), (901, 942)");

		// both keys given: the row is added once; the field tags and EL functions give the keys
		DepartmentalCore both = new DepartmentalCore();
		both.setDeptId(902);
		both.setCoreId(942);
		start(both, null);
		start(new DepartmentalCoreDeptId(), both);
		start(new DepartmentalCoreCoreId(), both);
		assertEquals(Integer.valueOf(902), DepartmentalCore.deptIdValue());
		assertTrue(onOtherThread(DepartmentalCore::deptIdValue) instanceof JspTagException); // another request's
		assertEquals(Integer.valueOf(942), DepartmentalCore.coreIdValue());
		both.doEndTag();
		assertEquals("902942", output());
		DepartmentalCore again = new DepartmentalCore();
		again.setDeptId(902);
		again.setCoreId(942);
		start(again, null).doEndTag();
		// 902/942 appears once: the second tag with the same keys added no row.
		assertEquals(Arrays.asList("901/941", "901/942", "902/942"),
				rows("select dept_id || '/' || core_id from demographics.departmental_core order by 1"));

		// inside a department, or inside a core, it takes the other key from that one's row
		Department department = nest(new Department(), null);
		department.setDeptId(902);
		department.doStartTag();
		DepartmentalCore inDepartment = start(new DepartmentalCore(), department);
		// Department 902's only core is 942, added above.
		assertEquals(942, inDepartment.getCoreId());
		inDepartment.doEndTag();
		department.doEndTag();
		Core core = nest(new Core(), null);
		core.setCoreId(941);
		core.doStartTag();
		DepartmentalCore inCore = start(new DepartmentalCore(), core);
		// Core 941 is linked only to department 901.
		assertEquals(901, inCore.getDeptId());
		inCore.doEndTag();
		core.doEndTag();

		// the iterator: inside a department, inside a core, and sorted and limited
		department = nest(new Department(), null);
		department.setDeptId(901);
		department.doStartTag();
		assertEquals("1/2 901:941 2/2 901:942 ", list(new DepartmentalCoreIterator(), department, null, 0));
		department.doEndTag();
		core = nest(new Core(), null);
		core.setCoreId(942);
		core.doStartTag();
		// Core 942 is now linked to both 901 and 902.
		assertEquals("1/2 901:942 2/2 902:942 ", list(new DepartmentalCoreIterator(), core, null, 0));
		core.doEndTag();
		// sorted by columns of the joined department and core tables, and limited
		DepartmentalCoreIterator joined = new DepartmentalCoreIterator();
		joined.setUseDepartment(true);
		joined.setUseCore(true);
		// Both joined tables have a name column, so each sort column names its table. Imaging
		// (941) sorts before Genomics (942) by name desc. Among the Genomics rows, Art (902) sorts
		// before History (901). The limit keeps two of the three rows.
		assertEquals("1/3 901:941 2/3 902:942 ", list(joined, null, "core.name desc, department.name", 2));

		assertEquals("2", DepartmentalCoreIterator.departmentalCoreCountByDepartment("901"));
		assertFalse(DepartmentalCoreIterator.departmentHasDepartmentalCore("903"));
		// Core 941 is linked only to department 901.
		assertEquals("1", DepartmentalCoreIterator.departmentalCoreCountByCore("941"));
		assertTrue(DepartmentalCoreIterator.coreHasDepartmentalCore("942"));
		assertTrue(DepartmentalCoreIterator.departmentalCoreExists("901", "941"));
		assertFalse(DepartmentalCoreIterator.departmentCoreExists("902", "941"));

		// the deleter inside a department removes that department's cores
		department = nest(new Department(), null);
		department.setDeptId(901);
		department.doStartTag();
		// Inside department 901 the deleter removes 901/941 and 901/942 and leaves 902/942.
		start(new DepartmentalCoreDeleter(), department).doEndTag();
		department.doEndTag();
		assertEquals(Arrays.asList("902/942"), rows("select dept_id || '/' || core_id from demographics.departmental_core"));

		// a pooled handler, once nested in another departmental core, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new DepartmentalCore(), new DepartmentalCore(), t -> { t.setDeptId(902); t.setCoreId(942); }, "tag_departmentalCore"));

		// a field tag outside any departmental core is refused
		try {
			start(new DepartmentalCoreCoreId(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row/total deptId:coreId " through a nested DepartmentalCore. */
	private String list(DepartmentalCoreIterator iterator, Tag parent, String sortCriteria, int limitCriteria) throws Exception {
		int before = output().length();
		nest(iterator, parent);
		iterator.setVar("n");
		iterator.setSortCriteria(sortCriteria);
		iterator.setLimitCriteria(limitCriteria);
		// Like the container, the body runs until doStartTag or doAfterBody returns SKIP_BODY.
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + "/" + page.getAttribute("nTotal") + " ");
			DepartmentalCore departmentalCore = start(new DepartmentalCore(), iterator);
			start(new DepartmentalCoreDeptId(), departmentalCore);
			page.getOut().print(":");
			start(new DepartmentalCoreCoreId(), departmentalCore);
			page.getOut().print(" ");
			departmentalCore.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
