/*
 * Renders a JSP tag that looks up buildings whose lowercased name matches the typed text and
 * writes one HTML radio button with a label for each matching row into the page. doStartTag builds
 * a LIKE pattern from the building and doubleWildcard attributes, caps the rows with limit, and
 * writes the escaped markup before releasing the inherited connection. The standalone main loads
 * id:name pairs from a text file under the working directory and upserts them into
 * demographics.building, inserting unknown ids and renaming known ones.
 */
package edu.cyroza.demographics.util;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Autocomplete utility to retrieve buildings beginning with user's
 * search input.
 */
public class BuildingAutocomplete extends DemographicsTagLibBodyTagSupport
{
	private String building;
	/**
	 * When true the search text may appear anywhere in the name; when false the name must start
	 * with it.
	 */
	private boolean doubleWildcard;
	/**
	 * Bound as the query's row limit; if the attribute is never set it stays 0.
	 */
	private int limit; 
	private static final Log log = LogFactory.getLog(BuildingAutocomplete.class);
	
	public BuildingAutocomplete(){
	}
	
	public int doStartTag() throws JspTagException
	{
		// Try-with-resources closes the statement; the connection comes from the inherited
		// getConnection and is handed back in the finally block.
		try (PreparedStatement stmt = getConnection().prepareStatement("select * from demographics.building where lower(name) like ? limit ?"))
		{
			String out = "";
			String id = "";
			String name = "";
			if(isDoubleWildcard())
			{
				// With building "Hall", this gives %hall%, which matches "Old Hall Annex"; the
				// else branch gives hall%, which matches only names starting with hall, such as
				// "Hall B".
				stmt.setString(1, '%'+building.toLowerCase()+'%');
			}
			else
			{
				stmt.setString(1, building.toLowerCase()+'%');
			}
			stmt.setInt(2, limit);
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next())
			{
				// Columns 1 and 2 of select * are read as id and name, and both are HTML-escaped
				// because they go into attribute values and label text.
				id = StringEscapeUtils.escapeHtml(rs.getString(1));
				name = StringEscapeUtils.escapeHtml(rs.getString(2));
				out += "<input type=\"radio\" id=\"building_" +
							   id + "\" value=\"" + id +
							   "\" name=\"building\"/>" +
							   "&nbsp;<label for=\"building_" + id + "\">" +
							   name + "</label><br style='clear:both'/>";
			}
			// The markup for all rows is written in one call, so an SQLException while reading
			// rows writes nothing to the page.
			pageContext.getOut().write(out);
			rs.close();
		}
		catch(SQLException e)
		{
			log.error("error doing demographics building autocomplete",e);
		}
		catch(IOException e)
		{
			log.error("error doing demographics building autocomplete",e);
		}
		finally
		{
			freeConnection();
		}
		
		// The tag body is never evaluated; all output comes from this method.
		return SKIP_BODY;
	}
	
	public void setDoubleWildcard(boolean doubleWildcard) {
		this.doubleWildcard = doubleWildcard;
	}
	public boolean isDoubleWildcard() {
		return doubleWildcard;
	}
	public void setBuilding(String building) {
		this.building = building;
	}
	public String getBuilding() {
		return building;
	}

	public static void main(String[] args)
	{
		String curDir = System.getProperty("user.dir");
		Connection con = null;
		PreparedStatement stmt = null;
		int count = 0;
		HashMap<String,String> map = new HashMap<String,String>();
		try
		{
			File buildings = new File(curDir + "/WebContent/resources/buildings.txt");
			InputStream is = new FileInputStream(buildings);

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while((line = reader.readLine()) != null)
			{
				// "12:Main Hall" splits into id 12 and name Main Hall; a blank line or a name
				// containing another colon gives other than two parts and is skipped.
				String[] x = line.trim().split(":");
				if(x.length == 2)
				{
					String id = x[0];
					String name = x[1];
					// A repeated id keeps the name from its last line in the file.
					map.put(id, name);
				}
			}
			is.close();

			// Each connection setting can be overridden with a -D system property; otherwise the
			// built-in default is used.
			String db_user = System.getProperty("db_user", "loki");
			String db_pass = System.getProperty("db_pass", "DB_PASSWORD");
			String use_ssl = System.getProperty("use_ssl", "true");
			String db_url = System.getProperty("db_url", "jdbc:postgresql://db.example/loki");
			Class.forName("org.postgresql.Driver");
			Properties props = new Properties();
			props.setProperty("user",db_user);
			props.setProperty("password",db_pass);
			// The ssl property is added only when use_ssl is "true" in any letter case.
			if(use_ssl.toLowerCase().equals("true")){
				props.setProperty("ssl",use_ssl);
			}
			con =  DriverManager.getConnection(db_url,props);
			Set<String> keys = map.keySet();
			for(String s : keys){
				// count(*) always returns one row, so count is refreshed for every id before it
				// picks insert (0) or update of the name (any other number).
				stmt = con.prepareStatement("select count(*) from demographics.building where building_id = ?");
				stmt.setString(1, s);
				ResultSet rs = stmt.executeQuery();
				if(rs.next())
					count = rs.getInt(1);
				rs.close();
				stmt.close();
				if(count == 0){
					stmt = con.prepareStatement("insert into demographics.building(building_id, name) values (?, ?)");
					stmt.setString(1, s);
					stmt.setString(2, map.get(s));
					stmt.executeUpdate();
					stmt.close();
				}
				else{
					stmt = con.prepareStatement("update demographics.building set name = ? where building_id = ?");
					stmt.setString(1, map.get(s));
					stmt.setString(2, s);
					stmt.executeUpdate();
					stmt.close();
				}

			}
			con.close();
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		}
		catch(IOException e){
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

}
