// Local stand-in for the visual-check SDK: no service is reached; baselines are PNG files on disk.
package com.applitools.eyes.images;

import com.applitools.eyes.TestResults;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Keeps baselines under the folder named by the system property eyes.baselines (default
 * "baselines"), one PNG per baseline env, app, test and step tag. A step without a baseline
 * stores its image as the new baseline; one with a baseline is compared pixel by pixel.
 */
public class Eyes {

	private String apiKey, matchLevel, baselineEnvName, appName, batchName, testName;
	private int matches, mismatches, newSteps;

	/**
	 * Only stored here; the Applitools SDK sends the key to its service to authenticate.
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setMatchLevel(String matchLevel) {
		this.matchLevel = matchLevel;
	}

	public void setBaselineEnvName(String baselineEnvName) {
		this.baselineEnvName = baselineEnvName;
	}

	public void open(String appName, String batchName, String testName) {
		this.appName = appName;
		this.batchName = batchName;
		this.testName = testName;
	}

	/** Counts the step as new, matched or mismatched. */
	public void checkImage(BufferedImage image, String tag) throws IOException {
		File folder = new File(System.getProperty("eyes.baselines", "baselines"),
				(baselineEnvName != null ? baselineEnvName : "default") + "/" + appName + "/" + testName);
		File baseline = new File(folder, tag + ".png");
		if (!baseline.exists()) {
			folder.mkdirs();
			ImageIO.write(image, "png", baseline);
			newSteps++;
		} else if (sameImage(ImageIO.read(baseline), image))
			matches++;
		else
			mismatches++;
	}

	public TestResults close() {
		return new TestResults(testName, appName, batchName, matchLevel, matches, mismatches, newSteps);
	}

	private static boolean sameImage(BufferedImage a, BufferedImage b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return false;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if ((a.getRGB(x, y) & 0xFFFFFF) != (b.getRGB(x, y) & 0xFFFFFF))
					return false;
		return true;
	}
}
