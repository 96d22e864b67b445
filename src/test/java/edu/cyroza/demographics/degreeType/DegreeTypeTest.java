package edu.cyroza.demographics.degreeType;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.servlet.jsp.JspTagException;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class DegreeTypeTest extends TagTestSupport {

	@Test
	public void createsLoadsUpdatesPrintsAndDeletesDegreeTypes() throws Exception {
		// Clearing the table first makes the sorted rows below depend only on these two seeded
		// rows and the one this test adds.
		sql("delete from demographics.degree_type",
				"insert into demographics.degree_type(label, description) values ('PhD', 'Doctor of Philosophy'), ('MD', 'Doctor of Medicine')");

		// a label not in the table inserts the row; the description tag with an attribute sets it
		DegreeType degreeType = new DegreeType();
		degreeType.setLabel("MPH");
		start(degreeType, null);
		DegreeTypeDescription description = new DegreeTypeDescription();
		description.setPageContext(page);
		description.setParent(degreeType);
		description.setDescription("Master of Public Health");
		description.doStartTag();
		description.doEndTag();
		// The table is read only after the end tag, so the description set by the nested tag must
		// be in the row by then.
		degreeType.doEndTag();
		assertEquals(asList("MD:Doctor of Medicine", "MPH:Master of Public Health", "PhD:Doctor of Philosophy"),
				rows("select label || ':' || description from demographics.degree_type order by 1"));

		// an existing label loads the row: the field tags without an attribute print, the functions return it
		degreeType = new DegreeType();
		degreeType.setVar("phd");
		degreeType.setLabel("PhD");
		start(degreeType, null);
		assertSame(degreeType, page.getAttribute("phd"));
		start(new DegreeTypeLabel(), degreeType).doEndTag();
		start(new DegreeTypeDescription(), degreeType).doEndTag();
		// These are called before the end tag, while the degree type is still open on this thread.
		assertEquals("PhD", DegreeType.labelValue());
		assertEquals("Doctor of Philosophy", DegreeType.descriptionValue());
		assertTrue(onOtherThread(DegreeType::descriptionValue) instanceof JspTagException); // another request's
		degreeType.doEndTag();
		assertNull(page.getAttribute("phd"));
		// The label and description tags print back to back with no separator: "PhD" then "Doctor
		// of Philosophy".
		assertEquals("PhDDoctor of Philosophy", output());

		// a pooled handler, once nested in another degree type, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new DegreeType(), new DegreeType(), t -> t.setLabel("PhD"), "tag_degreeType"));

		// the deleter removes only the degree type it names
		DegreeTypeDeleter deleter = new DegreeTypeDeleter();
		deleter.setLabel("MD");
		start(deleter, null).doEndTag();
		// Only MD is gone. MPH, added above, and PhD stay.
		assertEquals(asList("MPH", "PhD"), rows("select label from demographics.degree_type order by 1"));
	}

}
