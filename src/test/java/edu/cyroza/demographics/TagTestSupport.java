package edu.cyroza.demographics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Shared harness of the tag tests: the DataSource bound in JNDI as the container binds it,
 * a fresh MockPageContext for each test, and plain JDBC to set up and read the rows.
 */
public abstract class TagTestSupport {

	/**
	 * Tests share one DataSource and one setup connection across the class. The page objects are
	 * made anew for each test.
	 */
	protected static PGSimpleDataSource dataSource;
	protected static Connection db;
	protected MockHttpServletRequest request;
	protected MockHttpServletResponse response;
	protected MockPageContext page;

	@BeforeClass
	public static void bindDataSource() throws Exception {
		dataSource = new PGSimpleDataSource();
		dataSource.setUrl(System.getProperty("db_url", "jdbc:postgresql://localhost:5432/demographics"));
		dataSource.setUser(System.getProperty("db_user", "postgres"));
		dataSource.setPassword(System.getProperty("db_pass", ""));
		// The activated builder becomes the JVM's JNDI context, so the tags' lookup of that name
		// finds this DataSource.
		SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		builder.bind("java:comp/env/jdbc/DemographicsTagLib", dataSource);
		// This connection is only for setup and reads. The tags take their own connections from
		// the DataSource.
		db = dataSource.getConnection();
	}

	@AfterClass
	public static void closeDatabase() throws SQLException {
		db.close();
	}

	@Before
	public void newPage() {
		request = new MockHttpServletRequest();
		response = new MockHttpServletResponse();
		// A new page per test, so attributes and output never leak between tests.
		page = new MockPageContext(new MockServletContext(), request, response);
	}

	/** What the tags printed to the page so far. */
	protected String output() throws Exception {
		// Text in the page writer reaches the response only on flush.
		page.getOut().flush();
		return response.getContentAsString();
	}

	/** Hands the tag its page and parent, as the container does. */
	protected <T extends Tag> T nest(T tag, Tag parent) {
		tag.setPageContext(page);
		tag.setParent(parent);
		return tag;
	}

	/** Nests the tag and starts it. */
	protected <T extends Tag> T start(T tag, Tag parent) throws JspException {
		// The doStartTag result is dropped and no body is run.
		nest(tag, parent).doStartTag();
		return tag;
	}

	/** Runs the call on another thread, as another request would: its result, or what it threw. */
	protected static Object onOtherThread(Callable<?> call) throws InterruptedException {
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// A different thread, so state the tags hold per thread is not visible to the call.
			return other.submit(call).get();
		} catch (ExecutionException e) {
			// Unwraps the cause so callers can check its type with instanceof.
			return e.getCause();
		} finally {
			other.shutdown();
		}
	}

	/**
	 * A pooled handler ends inside an outer tag of its type, the outer one ends, then the same handler is used
	 * alone, the keys set before each use as a page sets them: what the page then holds under the attribute.
	 */
	protected <T extends Tag> Object reusedAlone(T outer, T pooled, Consumer<T> keys, String attribute) throws JspException {
		// Keys are set again before each start because ending a tag may clear them.
		keys.accept(outer);
		start(outer, null);
		keys.accept(pooled);
		// The pooled tag ends before its outer one, as nesting requires.
		start(pooled, outer).doEndTag();
		outer.doEndTag();
		keys.accept(pooled);
		start(pooled, null).doEndTag();
		return page.getAttribute(attribute);
	}

	protected static void sql(String... statements) throws SQLException {
		try (Statement stmt = db.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	/** The first column of each row of the query, as strings. */
	protected static List<String> rows(String query) throws SQLException {
		List<String> result = new ArrayList<String>();
		try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				// Values are read as text, so numbers and booleans compare as strings, e.g.
				// "9100/12".
				result.add(rs.getString(1));
			}
		}
		return result;
	}

}
