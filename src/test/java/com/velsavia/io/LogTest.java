/*
 * A Log named target/log-test/reset writes to reset.log in the same folder. The test checks that
 * reset before any message drops the earlier text while later messages are still written.
 */
package com.velsavia.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The log that an existing log file turns on, under target/log-test.
 */
class LogTest
{
	@Test
	void resetBeforeTheFirstMessageEmptiesTheFileAndKeepsLogging() throws Exception
	{
		final Path file = Paths.get("target", "log-test", "reset.log");
		Files.createDirectories(file.getParent());
		// The file is written before the Log is made, since it must already exist.
		Files.writeString(file, "an earlier run\n");

		// The name is given without .log, yet the test reads reset.log.
		final Log log = new Log("target/log-test/reset");
		log.reset();
		log.write("after the reset");
		log.end();

		final String text = Files.readString(file);
		assertFalse(text.contains("an earlier run"), text);
		assertTrue(text.contains("after the reset"), text);
	}

} // class LogTest
