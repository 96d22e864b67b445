package edu.cyroza.demographics.appointment;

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

public class AppointmentTest extends TagTestSupport {

	@Test
	public void createsUpdatesListsAndDeletesAppointments() throws Exception {
		sql("delete from demographics.appointment", "delete from demographics.department", "delete from demographics.person");

		// stand alone with only a department: a new pid is generated; a field tag with a value sets it
		Appointment alone = new Appointment();
		alone.setDeptId(10);
		start(alone, null);
		int generated = Appointment.pidValue();
		// A field tag given a value sets it on its parent instead of printing it. The generated
		// row becomes prime.
		AppointmentPrime prime = new AppointmentPrime();
		prime.setPageContext(page);
		prime.setParent(alone);
		prime.setPrime(true);
		prime.doStartTag();
		alone.doEndTag();

		// both keys: inserted, then the administrator flag is updated
		Appointment both = new Appointment();
		both.setDeptId(10);
		both.setPid(9021);
		start(both, null);
		AppointmentAdministrator administrator = new AppointmentAdministrator();
		administrator.setPageContext(page);
		administrator.setParent(both);
		administrator.setAdministrator(true);
		administrator.doStartTag();
		both.doEndTag();
		// A second department for pid 9021, so counts by person reach 2.
		sql("insert into demographics.appointment(dept_id, pid, prime, administrator) values (20, 9021, false, false)");
		// The rows are dept/pid/prime/administrator. The generated row is prime from the field tag
		// above.
		assertEquals(Arrays.asList("10/" + generated + "/true/false", "10/9021/false/true", "20/9021/false/false"),
				rows("select dept_id || '/' || pid || '/' || prime || '/' || administrator from demographics.appointment order by dept_id, pid"));

		// loaded again, the field tags print the row
		Appointment loaded = new Appointment();
		loaded.setDeptId(10);
		loaded.setPid(9021);
		start(loaded, null);
		start(new AppointmentDeptId(), loaded);
		start(new AppointmentPid(), loaded);
		start(new AppointmentPrime(), loaded);
		start(new AppointmentAdministrator(), loaded);
		assertEquals(Boolean.TRUE, Appointment.administratorValue());
		assertTrue(onOtherThread(Appointment::administratorValue) instanceof JspTagException); // another request's
		assertEquals(Boolean.FALSE, Appointment.primeValue());
		assertEquals(Integer.valueOf(10), Appointment.deptIdValue());
		loaded.doEndTag();
		// Field tags print with no separators: dept 10, pid 9021, prime false, administrator true.
		assertEquals("109021falsetrue", output());

		// inside a department or a person it takes that parent's appointment
		Department department = new Department();
		department.setDeptId(20);
		start(department, null);
		Appointment inDepartment = start(new Appointment(), department);
		// Department 20 holds only pid 9021.
		assertEquals(9021, inDepartment.getPid());
		inDepartment.doEndTag();
		Person person = new Person();
		person.setPid(generated);
		start(person, null);
		Appointment inPerson = start(new Appointment(), person);
		// The generated person's only appointment is the prime one in department 10.
		assertEquals(10, inPerson.getDeptId());
		assertTrue(inPerson.getPrime());
		inPerson.doEndTag();
		person.doEndTag();

		// the iterator: a department's appointments, then all, sorted and limited
		assertEquals("1:9021 ", list(new AppointmentIterator(), department));
		assertEquals(1, page.getAttribute("nTotal"));
		department.doEndTag();
		AppointmentIterator sorted = new AppointmentIterator();
		sorted.setSortCriteria("dept_id desc, pid");
		sorted.setUseDepartment(true);
		sorted.setLimitCriteria(2);
		// Only 20/9021 joins a department row, so the list and the total are both 1 under limit 2.
		assertEquals("1:9021 ", list(sorted, null));
		assertEquals(1, page.getAttribute("nTotal"));

		// Department 10 holds the generated pid and 9021.
		assertEquals("2", AppointmentIterator.appointmentCountByDepartment("10"));
		assertFalse(AppointmentIterator.departmentHasAppointment("30"));
		assertEquals("2", AppointmentIterator.appointmentCountByPerson("9021"));
		assertTrue(AppointmentIterator.personHasAppointment("9021"));
		// appointmentExists takes pid first. departmentPersonExists takes department first.
		assertTrue(AppointmentIterator.appointmentExists("9021", "20"));
		assertFalse(AppointmentIterator.departmentPersonExists("20", "" + generated));

		// a pooled handler, once nested in another appointment, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Appointment(), new Appointment(), t -> { t.setDeptId(20); t.setPid(9021); }, "tag_appointment"));

		AppointmentDeleter deleter = new AppointmentDeleter();
		deleter.setPid(9021);
		deleter.setDeptId(10);
		start(deleter, null).doEndTag();
		// Only 10/9021 was removed.
		assertEquals(Arrays.asList("10/" + generated, "20/9021"),
				rows("select dept_id || '/' || pid from demographics.appointment order by dept_id"));

		// the value functions outside any appointment are refused
		try {
			// Once every appointment has ended, the value functions throw.
			Appointment.pidValue();
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row:pid " through a nested Appointment at each row. */
	private String list(AppointmentIterator iterator, Tag parent) throws Exception {
		int before = output().length();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("n");
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + ":");
			Appointment appointment = start(new Appointment(), iterator);
			start(new AppointmentPid(), appointment);
			page.getOut().print(" ");
			appointment.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
