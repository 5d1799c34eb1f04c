package com.dorsatro.hdtaxi.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start (not a test): runs {@link AppRun} under Robolectric, the app's host. See README.
 */
public class RunApp {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppRun.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
