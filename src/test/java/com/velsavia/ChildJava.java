package com.velsavia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a headless child Java process, as a user runs the packaged jar, and keeps what it printed.
 */
public class ChildJava
{
	/** The child's exit code. */
	public final int exitCode;

	/** What the child printed on standard output. */
	public final String out;

	/** What the child printed on standard error. */
	public final String err;

	/**
	 * Runs the Java of this test with -Djava.awt.headless=true and the given arguments.
	 *
	 * @param environment variables added to the child's environment.
	 * @param input       what the child reads on standard input.
	 * @param arguments   the arguments after the headless property.
	 * @throws Exception if the child could not be run or did not end within a minute.
	 */
	public ChildJava(final Map<String, String> environment, final String input, final String... arguments) throws Exception
	{
		final List<String> command = new ArrayList<>();
		// The child uses the same Java as the tests, so its version matches Runtime.version() in
		// the callers.
		command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
		// Headless, the child opens no window, and AWT calls that need a display throw
		// HeadlessException.
		command.add("-Djava.awt.headless=true");
		command.addAll(List.of(arguments));

		// Output goes to files rather than pipes. A child that prints a lot then cannot block on a
		// full pipe while this thread waits.
		final File outFile = File.createTempFile("child", ".out");
		final File errFile = File.createTempFile("child", ".err");
		final File inFile = File.createTempFile("child", ".in");
		Files.writeString(inFile.toPath(), input);

		final ProcessBuilder builder = new ProcessBuilder(command).redirectInput(inFile).redirectOutput(outFile).redirectError(errFile);
		// These entries are added to the inherited environment and replace any variables of the
		// same name.
		builder.environment().putAll(environment);
		final Process process = builder.start();
		if (!process.waitFor(60, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new AssertionError("child Java did not end: " + command);
		}

		// The files are read only after the child has ended, so they hold all of its output.
		this.exitCode = process.exitValue();
		this.out = Files.readString(outFile.toPath(), StandardCharsets.UTF_8);
		this.err = Files.readString(errFile.toPath(), StandardCharsets.UTF_8);
		outFile.delete();
		errFile.delete();
		inFile.delete();
	}

} // class ChildJava
