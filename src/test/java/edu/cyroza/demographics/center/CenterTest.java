package edu.cyroza.demographics.center;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.servlet.jsp.JspTagException;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class CenterTest extends TagTestSupport {

	@Test
	public void createsLoadsUpdatesPrintsAndDeletesCenters() throws Exception {
		// The expected order below puts newId before 1000001, so the sequence must give an id
		// below these seeded ones.
		sql("delete from demographics.center",
				"insert into demographics.center(center_id, name) values (1000001, 'Cancer Center'), (1000002, 'Aging Center')");

		// no key: a new id from the sequence and a new row; the name tag with an attribute sets the name
		Center center = new Center();
		start(center, null);
		// With no key set, the new id is already available after the start tag.
		int newId = Center.centerIdValue();
		CenterName name = new CenterName();
		name.setPageContext(page);
		name.setParent(center);
		name.setName("Injury Prevention Center");
		name.doStartTag();
		name.doEndTag();
		center.doEndTag();
		assertEquals(asList(newId + ":Injury Prevention Center", "1000001:Cancer Center", "1000002:Aging Center"),
				rows("select center_id || ':' || name from demographics.center order by center_id"));

		// an existing key loads the row: the field tags without an attribute print, the functions return it
		center = new Center();
		center.setVar("cancer");
		center.setCenterId(1000001);
		start(center, null);
		assertSame(center, page.getAttribute("cancer"));
		start(new CenterCenterId(), center).doEndTag();
		start(new CenterName(), center).doEndTag();
		assertEquals(Integer.valueOf(1000001), Center.centerIdValue());
		assertEquals("Cancer Center", Center.nameValue());
		assertTrue(onOtherThread(Center::nameValue) instanceof JspTagException); // another request's
		center.doEndTag();
		assertNull(page.getAttribute("cancer"));
		// The id and the name print back to back.
		assertEquals("1000001Cancer Center", output());

		// a pooled handler, once nested in another center, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Center(), new Center(), t -> t.setCenterId(1000001), "tag_center"));

		// the deleter removes only the center it names
		CenterDeleter deleter = new CenterDeleter();
		deleter.setCenterId(1000002);
		start(deleter, null).doEndTag();
		// rows returns text, so newId is compared as a string.
		assertEquals(asList("" + newId, "1000001"), rows("select center_id from demographics.center order by center_id"));
	}

}
