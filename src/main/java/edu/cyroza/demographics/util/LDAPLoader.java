/*
 * Command-line or in-container tool that reconciles demographics.person with the campus directory.
 * getDataSource builds one shared DataSource per run, and each loader holds a single connection
 * from it. scanPersons takes each person without an appointment and queries the directory. When
 * found, it overwrites the person's fields and adds an appointment; when not found, it deletes the
 * row. The instance fields carry one person's directory values from getLDAPinfo to
 * storeAttributes, and clearState must empty them before the next person.
 */
package edu.cyroza.demographics.util;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * This class provides a way to iterate over all the rows in the table demographics.person
 * and look up that data in the UI directory providing a quick and semi-automated update
 * of the database attributes.
 *
 */

public class LDAPLoader {
    /**
     * Created at most once by getDataSource; the first call decides between the JNDI and the
     * standalone source.
     */
    static DataSource theDataSource=null;
    static boolean debug=true;
    /**
     * Set only by main; it must be true before the first getDataSource call for the standalone
     * source to be chosen.
     */
    static boolean mainRun=false;
    
    /**
     * Inside a container the source comes from JNDI; from main it is a PGSimpleDataSource
     * configured from the db_url, db_user and db_pass system properties, with local defaults.
     * Failures become IllegalStateException and leave theDataSource null, so a later call tries
     * again.
     */
    public static DataSource getDataSource() {
        if (theDataSource==null) {
            try {
            	if (debug) System.out.println("\testablishing connection...");
            	
            	if (!mainRun) {
            		Context ctxt = new InitialContext();
            		theDataSource=(DataSource)ctxt.lookup("java:/comp/env/jdbc/DemographicsTagLib");
            	} else {
            		PGSimpleDataSource pgDataSource = new PGSimpleDataSource();
            		pgDataSource.setURL(System.getProperty("db_url", "jdbc:postgresql://localhost:5432/demographics"));
            		pgDataSource.setUser(System.getProperty("db_user", "postgres"));
            		pgDataSource.setPassword(System.getProperty("db_pass", ""));
            		theDataSource=pgDataSource;
            	}
            	
            	if (debug) System.out.println("\tconnection established...");
            } catch (Exception e) {
                throw new IllegalStateException("Error in database initialization: "+e, e);
            }
        }
        return theDataSource;
    }
	
	public static void main (String[] args) throws RemoteException,java.sql.SQLException {
		// Must come before the constructor, which fetches its connection through getDataSource.
		mainRun = true;
		LDAPLoader theLoader = new LDAPLoader();
		theLoader.scanPersons();
	}

	Connection theConnection = null;
	
	/**
	 * Current person's directory values; attributes the entry lacks stay null.
	 */
	String firstName=null;
	String middleName=null;
	String lastName=null;
	String email=null;
	String title=null;
	String departmentNumber=null;
	String phone=null;
	String address=null;
	
	LDAPLoader() throws SQLException {
		theConnection=getDataSource().getConnection();
	}
	
	void scanPersons() throws java.sql.SQLException {
		// Only people with no appointment are picked. storeAttributes adds one when a department
		// number is known, so those people are skipped on a later run.
		PreparedStatement stmt = theConnection.prepareStatement("select pid,hawkid from demographics.person where pid not in (select pid from demographics.appointment)");
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			int pid = rs.getInt(1);
			String hawkid = rs.getString(2);
			if (getLDAPinfo(pid,hawkid)) {
				storeAttributes(pid);
			} else {
				dropPerson(pid,hawkid);
			}
			// Without this reset, a person missing an attribute would inherit the previous
			// person's value.
			clearState();
		}
		stmt.close();
	}
	

	
	/**
	 * Checks every person, ordered by hawkid, and deletes those the directory no longer returns;
	 * found entries are left unchanged.
	 */
	void scanForDeletions() throws java.sql.SQLException {
		PreparedStatement stmt = theConnection.prepareStatement("select pid,hawkid from demographics.person order by hawkid");
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			int pid = rs.getInt(1);
			String hawkid = rs.getString(2);
			if (!getLDAPinfo(pid,hawkid)) {
				dropPerson(pid,hawkid);
			}
			clearState();
		}
		stmt.close();
	}
	
	void storeAttributes(int pid) throws java.sql.SQLException {
		PreparedStatement stmt;
		// All seven columns are overwritten, so an attribute absent from the entry nulls that
		// column.
		stmt = theConnection.prepareStatement("update demographics.person set first_name = ?, middle_name = ?, last_name = ?, office = ?, phone = ?, email = ?, title = ? where pid = ?");
		stmt.setString(1,firstName);
		stmt.setString(2,middleName);
		stmt.setString(3,lastName);
		stmt.setString(4,address);
		stmt.setString(5,phone);
		stmt.setString(6,email);
		stmt.setString(7,title);
		stmt.setInt(8,pid);
		stmt.executeUpdate();
		stmt.close();
		
		if (departmentNumber==null) return;
		
		// A non-numeric department number throws NumberFormatException out of the scan.
		int deptNum = Integer.parseInt(departmentNumber);
		
		int count=0;
		stmt = theConnection.prepareStatement("select count(*) from demographics.department where dept_id=?");
		stmt.setInt(1,deptNum);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			count = rs.getInt(1);
		}
		stmt.close();
		
		// An unknown department is inserted first, with a null name, so the appointment row has a
		// department to reference. Example: "4120" with no dept_id 4120 inserts that department,
		// then appointment (4120, pid, false, false).
		if (count == 0) {
			// add department 
			stmt = theConnection.prepareStatement("insert into demographics.department(dept_id,name,abbreviation,acronym) values (?, null, 'Medicine', 'UI')");
			stmt.setInt(1,deptNum);
			stmt.executeUpdate();
			stmt.close();
		}
		stmt=theConnection.prepareStatement("insert into demographics.appointment(dept_id,pid,prime,administrator) values (?, ?, false, false)");
		stmt.setInt(1,Integer.parseInt(departmentNumber));
		stmt.setInt(2,pid);
		stmt.executeUpdate();
		stmt.close();
	}
	
	void dropPerson(int pid, String hawkid) throws java.sql.SQLException {
		System.out.println("\tdropping "+hawkid);
		PreparedStatement stmt;
		stmt = theConnection.prepareStatement("delete from demographics.person where pid=?");
		stmt.setInt(1,pid);
		stmt.executeUpdate();
		stmt.close();
	}
	
	/**
	 * Opens a fresh directory connection per call and searches the people base for entries whose
	 * cyrozaHawkID equals hawkid. found turns true once any entry is returned; with several
	 * entries or multi-valued attributes, the last value read wins.
	 */
	boolean getLDAPinfo(int pid, String hawkid) {
		boolean found = false;
		
		
		// Set up environment for creating initial context
		Hashtable<String,String> env = new Hashtable<String,String>(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, 
		    "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, System.getProperty("ldap_url", "ldap://directory.university.example:389"));
		
		// Create initial context
		DirContext ctx;
		// Any failure in this block is rethrown as IllegalStateException, which ends the calling
		// scan. false comes back only from a successful search with no entry, and only then is the
		// person dropped.
		try {
			ctx = new InitialDirContext(env);

		String[] attrIDs = {"givenName","sn","initials","mail","title","departmentnumber","cyrozaOfficePhone","cyrozaMailLocalAddress","cyrozaCampusPostalAddress","rank"};
		Attributes matchAttrs = new BasicAttributes(true); 
		matchAttrs.put(new BasicAttribute("cyrozaHawkID", hawkid));
		NamingEnumeration answer = ctx.search("ou=people, dc=metadirectory, dc=university, dc=example", matchAttrs, attrIDs); 
		while (answer.hasMore()) { 
		    SearchResult sr = (SearchResult)answer.next(); 
		    NamingEnumeration ae = sr.getAttributes().getAll(); 
		    while (ae.hasMore()) { 
		        Attribute attr = (Attribute)ae.next(); 
		        NamingEnumeration e = attr.getAll(); 
		        while(e.hasMore()) {
		            String tmp = (String)e.next(); 
		            // IDs are matched case-sensitively as the server returns them; other requested
		            // attributes, such as rank, are read and ignored.
		            if (attr.getID().equals("cyrozaOfficePhone")) phone = tmp;
		            else if (attr.getID().equals("givenName")) firstName=tmp;
		            else if (attr.getID().equals("initials")) middleName=tmp;
		            else if (attr.getID().equals("sn")) lastName=tmp;
		            else if (attr.getID().equals("title")) title=tmp;
		            else if (attr.getID().equals("departmentNumber")) departmentNumber=tmp;
		            else if (attr.getID().equals("mail")) email=tmp;
		            else if (attr.getID().equals("cyrozaCampusPostalAddress")) address=tmp;
		        }
		    } 
		    found = true;
		} 
		ctx.close();
		} catch (Exception e) {
			// an error is no answer: reported as not found, the person would be dropped
			throw new IllegalStateException("directory lookup of " + hawkid + " failed", e);
		}
		return found;
	}
	
	void clearState() {
		firstName=null;
		middleName=null;
		lastName=null;
		email=null;
		title=null;
		departmentNumber=null;
		phone=null;
		address=null;
	}
}
