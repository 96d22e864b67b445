/*
 * Checks that running BuildingAutocomplete.main against a seeded building table renames building
 * 0002, adds 0001, 0003 and 0004, and keeps 0099, which the loaded data does not mention; the
 * whole table is compared, sorted by id.
 */
package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class BuildingAutocompleteTest extends TagTestSupport {

	@Test
	public void mainRenamesTheKnownBuildingsAndInsertsTheNewOnesOfTheFile() throws Exception {
		sql("delete from demographics.building",
				"insert into demographics.building(building_id, name) values ('0002', 'Med Labs'), ('0099', 'Old Annex')");
		// main reads its connection from system properties, and each of the first three is set
		// only when absent, so values passed to the test JVM win; use_ssl is always forced off.
		System.setProperty("db_url", System.getProperty("db_url", "jdbc:postgresql://localhost:5432/demographics"));
		System.setProperty("db_user", System.getProperty("db_user", "postgres"));
		System.setProperty("db_pass", System.getProperty("db_pass", ""));
		System.setProperty("use_ssl", "false");
		BuildingAutocomplete.main(new String[0]);
		assertEquals(Arrays.asList("0001:Hawkins Hall", "0002:Medical Laboratories", "0003:Main Library", "0004:Student Union", "0099:Old Annex"),
				rows("select building_id || ':' || name from demographics.building order by building_id"));
	}

}
