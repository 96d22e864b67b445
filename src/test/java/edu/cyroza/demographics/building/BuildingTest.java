package edu.cyroza.demographics.building;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.servlet.jsp.JspTagException;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

/**
 * Each step reads the table state left by the steps before it, so the steps must run in this
 * order.
 */
public class BuildingTest extends TagTestSupport {

	@Test
	public void createsLoadsUpdatesPrintsAndDeletesBuildings() throws Exception {
		// Clearing first makes the ordered row lists exact: the two rows seeded here plus whatever
		// the tags add.
		sql("delete from demographics.building",
				"insert into demographics.building(building_id, name) values ('JB', 'Jessup Hall'), ('MLH', 'Macbride Hall')");

		// a key not in the table inserts the row; the name tag with an attribute sets the name
		Building building = new Building();
		building.setBuildingId("PBB");
		start(building, null);
		BuildingName name = new BuildingName();
		name.setPageContext(page);
		name.setParent(building);
		name.setName("Pappajohn Business Building");
		name.doStartTag();
		name.doEndTag();
		// The row is checked only after the building's end tag, by which point the nested name tag
		// has set the name.
		building.doEndTag();
		assertEquals(asList("JB:Jessup Hall", "MLH:Macbride Hall", "PBB:Pappajohn Business Building"),
				rows("select building_id || ':' || name from demographics.building order by 1"));

		// an existing key loads the row: the field tags without an attribute print, the functions return it
		building = new Building();
		building.setVar("jessup");
		building.setBuildingId("JB");
		start(building, null);
		assertSame(building, page.getAttribute("jessup"));
		start(new BuildingBuildingId(), building).doEndTag();
		start(new BuildingName(), building).doEndTag();
		assertEquals("JB", Building.buildingIdValue());
		assertEquals("Jessup Hall", Building.nameValue());
		assertTrue(onOtherThread(Building::nameValue) instanceof JspTagException); // another request's
		building.doEndTag();
		// The end tag removes the var that the start tag set.
		assertNull(page.getAttribute("jessup"));
		// The two field tags print back to back with no separator, "JB" then "Jessup Hall".
		assertEquals("JBJessup Hall", output());
		assertEquals(asList("Jessup Hall"), rows("select name from demographics.building where building_id = 'JB'"));

		// a pooled handler, once nested in another building, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Building(), new Building(), t -> t.setBuildingId("JB"), "tag_building"));

		// the deleter removes only the building it names
		BuildingDeleter deleter = new BuildingDeleter();
		deleter.setBuildingId("MLH");
		start(deleter, null).doEndTag();
		assertEquals(asList("JB", "PBB"), rows("select building_id from demographics.building order by 1"));
	}

	/**
	 * A field tag needs an enclosing Building, so a null parent throws at start.
	 */
	@Test(expected = JspTagException.class)
	public void aFieldTagOutsideABuildingFails() throws Exception {
		start(new BuildingName(), null);
	}

}
