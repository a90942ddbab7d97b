// Local stand-in for the visual-check service's test results; the service itself cannot be reached here.
package com.applitools.eyes;

/**
 * Outcome of one closed visual test: New when every step was new, Unresolved when any step
 * mismatched, else Passed.
 */
public class TestResults {

	private final String testName, appName, batchName, matchLevel;
	private final int steps, matches, mismatches, newSteps;

	public TestResults(String testName, String appName, String batchName, String matchLevel, int matches,
			int mismatches, int newSteps) {
		this.testName = testName;
		this.appName = appName;
		this.batchName = batchName;
		this.matchLevel = matchLevel;
		this.steps = matches + mismatches + newSteps;
		this.matches = matches;
		this.mismatches = mismatches;
		this.newSteps = newSteps;
	}

	/**
	 * Returns a String here; the Applitools SDK returns a TestResultsStatus enum.
	 */
	public String getStatus() {
		if (mismatches > 0)
			return "Unresolved";
		return steps > 0 && newSteps == steps ? "New" : "Passed";
	}

	@Override
	public String toString() {
		return "TestResults{test=" + testName + ", app=" + appName + ", batch=" + batchName + ", matchLevel="
				+ matchLevel + ", steps=" + steps + ", matches=" + matches + ", mismatches=" + mismatches
				+ ", new=" + newSteps + ", status=" + getStatus() + "}";
	}
}
