package core;

import com.applitools.eyes.TestResults;
import com.applitools.eyes.images.Eyes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders pages of one loaded PDF and checks each image as one step of a visual test named after
 * the PDF file.
 */
public class Applitools {

	/**
	 * Static, so the level set by the constructor applies to every instance of this class.
	 */
	private static final Logger logger = Logger.getLogger(Applitools.class.getName());

	private PDDocument document;
	private String testName, matchLevel, apiKey, appName, batchName, baseLineEnv;

	public Applitools() {
	}

	public Applitools(PDDocument document, String testName, String matchLevel, String apiKey, String appName,
			String batchName, String baseLineEnv, Level logLevel) {
		this.document = document;
		this.testName = testName;
		this.matchLevel = matchLevel;
		this.apiKey = apiKey;
		this.appName = appName;
		this.batchName = batchName;
		this.baseLineEnv = baseLineEnv;
		// With logLevel OFF this silences the "Checking page" lines.
		logger.setLevel(logLevel);
	}

	/**
	 * Pages are 1-based; all of them are steps of one test, closed before the results return.
	 */
	public List<TestResults> CaptureSpecificPages(int[] pages) throws IOException {
		Eyes eyes = new Eyes();
		eyes.setApiKey(apiKey);
		// A null matchLevel becomes "strict", which the results then report.
		eyes.setMatchLevel(matchLevel != null ? matchLevel : "strict");
		eyes.setBaselineEnvName(baseLineEnv);
		eyes.open(appName, batchName, testName);
		PDFRenderer renderer = new PDFRenderer(document);
		for (int page : pages) {
			logger.info("Checking page " + page + " of " + testName);
			// PDFRenderer takes a 0-based index, so page 1 renders index 0; page 0 or one past the
			// end throws.
			eyes.checkImage(renderer.renderImage(page - 1), "Page-" + page);
		}
		List<TestResults> results = new ArrayList<>();
		// All pages are steps of one test, so the list always holds exactly one result.
		results.add(eyes.close());
		return results;
	}

	public List<TestResults> CaptureAllPages() throws IOException {
		// For a 3-page document this passes {1, 2, 3}; an empty document opens and closes a test
		// with no steps.
		return CaptureSpecificPages(IntStream.rangeClosed(1, document.getNumberOfPages()).toArray());
	}
}
