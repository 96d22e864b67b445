/*
 * Captures what EDSLoader.main and PersonPagination.main print to standard output and compares it,
 * trimmed, with fixed text.
 */
package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The two programs that print and touch no database: EDSLoader and PersonPagination's main. */
public class ProgramsTest {

	/**
	 * The original System.out is restored in finally, so a failing program cannot leave later
	 * tests printing into the buffer. Trimming drops the trailing newline.
	 */
	private static String printed(Runnable program) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	@Test
	public void edsLoaderAndPersonPaginationPrintWhatTheReadmeSays() {
		// Runnable cannot throw checked exceptions, so EDSLoader.main's are rethrown wrapped as
		// unchecked.
		assertEquals("query done", printed(() -> {
			try {
				EDSLoader.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		// The spacing inside the clause must match exactly, since only the ends are trimmed.
		assertEquals("(  lower(per.title) like ? or lower(per.middle_name) like ?  or lower(per.first_name) like ? or lower(per.last_name) like ?  ) and",
				printed(() -> PersonPagination.main(new String[0])));
	}

}
