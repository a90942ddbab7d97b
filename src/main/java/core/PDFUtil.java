/*
 * Loads one PDF into a static document shared by every instance and static method, and passes it
 * to an Applitools object whose CaptureSpecificPages and CaptureAllPages results are printed with
 * the text checks. Each check method first requests captures, then extracts text with PDFBox,
 * either from whole pages or from given rectangles, and collects a Passed or Failed line per
 * value. It prints everything through publishResults and closes the document in its finally block.
 * Because every check closes the shared document, a full constructor must run, loading the file
 * again, before each check; the static methods also need that constructor to have set document and
 * applitools.
 */
package core;

import com.applitools.eyes.TestResults;
import com.applitools.eyes.images.Eyes;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.testng.Assert;

public class PDFUtil {

	/**
	 * Static, so a level set by any constructor or setter applies to every later log call from any
	 * instance.
	 */
	private static final Logger logger = Logger.getLogger(PDFUtil.class.getName());

	private String filepath;
	private static Eyes eyes = null;
	private static Applitools visualAI = new Applitools();
	/**
	 * Replaced by each call of the full constructor and read by every static check.
	 */
	private static Applitools applitools;
	/**
	 * The most recent successful load replaces this, and every check method reads and closes it.
	 */
	private static PDDocument document;
	/**
	 * The log level is set before loading, and the file is loaded before the Applitools object is
	 * built, because that object receives the loaded document.
	 */
	public PDFUtil(String pdfPath, String matchLevel, String apiKey, String appName, String batchName, String baseLineEnv, Level logLevel) throws IOException {
		setLogLevel(logLevel);
		loadPDF(pdfPath);
		// Keeps the text after the last slash, so "docs/invoice.pdf" gives "invoice.pdf"; with no
		// slash lastIndexOf returns -1 and the whole path is kept.
		String nameOfPDF = pdfPath.substring(pdfPath.lastIndexOf('/') + 1, pdfPath.length());
		applitools = new Applitools(document, nameOfPDF, matchLevel, apiKey, appName, batchName, baseLineEnv, logLevel);
		logger.info("Total Pages in PDF: " + document.getNumberOfPages());
	}
	
	/**
	 * Turns off the shared logger and loads nothing, so document and applitools keep what an
	 * earlier constructor set, or stay null.
	 */
	public PDFUtil() {
		logger.setLevel(Level.OFF);
	}

	/**
	 * Logs the path and returns it unchanged; no field is set.
	 */
	public String setFilePath(String file) {
		logger.info("file :" + file);
		File filename = new File(file);
		filename.getName();
		return file;
	}

	public void enableLog() {
		logger.setLevel(Level.INFO);
	}
	
	public void setLogLevel(Level level) {
		logger.setLevel(level);
	}

	/**
	 * Returns the new file's page count. The old document is closed only after the new one loads,
	 * so a failed load leaves the previous document in place and surfaces as an IOException with a
	 * fixed message.
	 */
	private int loadPDF(String file) throws IOException {
		try {
			PDDocument loaded = PDDocument.load(new File(file));
			// a document that no check has closed yet is released before it is replaced
			IOUtils.closeQuietly(document);
			document = loaded;
			return document.getNumberOfPages();
		} catch (IOException e) {
			throw new IOException("PDF cannot be found or loaded");
		}
	}
	
	/**
	 * Returns -1 when no document has been loaded.
	 */
	public int getPageCount() throws IOException {
		int pageCount = -1;
		if(document != null) {
			pageCount = document.getNumberOfPages();
		}
		
		return pageCount;
	}

	/**
	 * Searches for every key of reqTextInPDF on every listed one-based page; the rectangles are
	 * not used here.
	 */
	public static void checkContentByPage(MultiValuedMap<String, Rectangle2D> reqTextInPDF, int[] pagenumbers)
			throws IOException {

		try {
			if (pagenumbers.length < 1)
				throw new IOException("Atleast 1 page is required");
			if (reqTextInPDF == null)
				throw new IOException("Missing asserts to perform test on specific pages");

			logger.info("Performing applitools screenshots for selected " + pagenumbers.length + " pages");
			// Captures run before any text check, so they happen even when every text assertion
			// later fails.
			List<TestResults> applitoolsResults = applitools.CaptureSpecificPages(pagenumbers);

			logger.info("Perfroming text assertions");
			List<String> assertionResults = new ArrayList<>();
			boolean textAssertionsFailed = false;
			for (int z = 0; z < pagenumbers.length; z++) {

				// A new stripper per page limits extraction to that single one-based page.
				PDFTextStripper pdfStripper = new PDFTextStripper();
				pdfStripper.setStartPage(pagenumbers[z]);
				pdfStripper.setEndPage(pagenumbers[z]);
				// Runs of tabs, carriage returns and newlines become one space, so text wrapped as
				// "Total\r\nDue" still matches "Total Due".
				String content = pdfStripper.getText(document).replaceAll("[\\t\\n\\r]+", " ");

				for (Map.Entry<String, Rectangle2D> entry : reqTextInPDF.entries()) {

					String matchVal = entry.getKey();
					try {
						// The AssertionError thrown by TestNG is caught below, so a missing value
						// is recorded as Failed and the remaining values are still checked.
						Assert.assertTrue(content.contains(matchVal));
						assertionResults.add("Validating the value " + matchVal + "  on page " + pagenumbers[z] + " - Passed");
					} catch (AssertionError error) {
						assertionResults.add("Validating the value " + matchVal + "  on page " + pagenumbers[z] + " - Failed");
						textAssertionsFailed = true;
					} catch (Exception ex) {
						// Other exceptions only print to stderr and mark the run failed; they add
						// no line to assertionResults.
						System.err.println(
								"Exception while reading pdf document - " + String.format("Page-%s: ", (pagenumbers[z] + ex.getMessage())));
						textAssertionsFailed = true;
					}
				}
			}

			publishResults(textAssertionsFailed, applitoolsResults, assertionResults);
		}
		finally {
			// Closes the shared document even when validation throws, so another check needs a
			// newly constructed instance first.
			document.close();
		}
	}
	
	/**
	 * Runs the assertions stored in a TestConfiguration: values from valuesAtPage must appear
	 * anywhere on their page, and values from valuesAtPosition must appear inside their rectangle.
	 * Only pages flagged with eyesCheck are captured.
	 */
	public static void checkByContent(TestConfiguration config)
			throws IOException {

		try {
			if (config == null || config.pageAssertions == null)
				throw new IOException("Missing asserts to perform test on specific pages");
			if (config.getPagesToCapture().size() < 1)
				throw new IOException("Atleast 1 page is required");
			
			logger.info("Performing applitools screenshots for selected " + config.getPagesToCapture().size() + " pages");
			// The Integer list is unboxed into the int array that CaptureSpecificPages takes.
			List<TestResults> applitoolsResults = applitools.CaptureSpecificPages(config.getPagesToCapture().stream()
					   .mapToInt(i -> i).toArray());

			logger.info("Perfroming text assertions");
			List<String> assertionResults = new ArrayList<>();
			boolean textAssertionsFailed = false;
			for (PageAssertion pa : config.pageAssertions) {
				for (Map.Entry<String, Rectangle2D> entry : pa.valuesAtPage.entries()) {
					String matchVal = entry.getKey();
					
					// Text is extracted again for each value, always from the single one-based
					// page pa.pageNumber.
					PDFTextStripper pdfStripper = new PDFTextStripper();
					pdfStripper.setStartPage(pa.pageNumber);
					pdfStripper.setEndPage(pa.pageNumber);
					String content = pdfStripper.getText(document).replaceAll("[\\t\\n\\r]+", " ");
					
					try {
						Assert.assertTrue(content.contains(matchVal));
						assertionResults.add("Assert: " + matchVal + "  on page " + pa.pageNumber + " - Passed");
					} catch (AssertionError error) {
						assertionResults.add("Assert: " + matchVal + "  on page " + pa.pageNumber + " - Failed");
						textAssertionsFailed = true;
					} catch (Exception ex) {
						System.err.println(
								"Exception while reading pdf document - " + String.format("Page-%s: ", (pa.pageNumber + ex.getMessage())));
						textAssertionsFailed = true;
					}
					
				}
				
				for (Map.Entry<String, Rectangle2D> entry : pa.valuesAtPosition.entries()) {
					// PDFBox getPage is zero-based while pageNumber is one-based, so page 3 is
					// read as index 2.
					boolean res = checkByPosition(pa.pageNumber - 1, document, entry);
					assertionResults.add("Assert: " + entry.getKey() + " at position (" + entry.getValue().getX() + "," + entry.getValue().getY() + "," + entry.getValue().getWidth()+ "," + entry.getValue().getHeight() + ") on page "  + pa.pageNumber + " - " + (res ? "Passed" : "Failed"));
					// Once a failure sets this flag, later passes cannot clear it.
					textAssertionsFailed |= !res;
				}
			}

			publishResults(textAssertionsFailed, applitoolsResults, assertionResults);
		}
		finally {
			document.close();
		}
	}

	/**
	 * Checks every key on every page of the document; the rectangles are not used here.
	 */
	public static void checkContentOnAllPages(MultiValuedMap<String, Rectangle2D> reqTextInPDF) throws IOException {
		try {
			if (reqTextInPDF == null)
				throw new IOException("Missing asserts to perform test on all pages");

			boolean textAssertionsFailed = false;

			logger.info("Perfroming applitools Screenshots");
			List<TestResults> applitoolsResults = applitools.CaptureAllPages();

			logger.info("Perfroming text assertions");
			List<String> assertionResults = new ArrayList<>();
			// z runs from 1 through the page count because the stripper's page bounds are
			// one-based; a 4-page file checks pages 1 to 4.
			for (int z = 1; z < document.getNumberOfPages() + 1; z++) {
				PDFTextStripper pdfStripper = new PDFTextStripper();
				pdfStripper.setStartPage(z);
				pdfStripper.setEndPage(z);
				String content = pdfStripper.getText(document).replaceAll("[\\t\\n\\r]+", " ");

				for (Map.Entry<String, Rectangle2D> entry : reqTextInPDF.entries()) {
					String matchVal = entry.getKey();
					try {
						Assert.assertTrue(content.contains(matchVal));
						assertionResults.add("Assert: " + matchVal + "  on page " + z + " - Passed");
					} catch (AssertionError error) {
						assertionResults.add("Assert: " + matchVal + "  on page " + z + " - Failed");
						textAssertionsFailed = true;
					} catch (Exception ex) {
						System.err.println(
								"Exception while reading pdf document - " + String.format("Page-%s: ", (z + 1 + ex.getMessage())));
						textAssertionsFailed = true;
					}
				}
			}

			publishResults(textAssertionsFailed, applitoolsResults, assertionResults);
		} finally {
			document.close();
		}
	}

	/**
	 * Checks each key inside its rectangle on each listed one-based page.
	 */
	public static void checkContentAtPositionByPage(MultiValuedMap<String, Rectangle2D> reqTextInPDF, int[] pages) throws IOException {
		try {
			if (pages.length < 1)
				throw new IOException("Provide page number");
			if (reqTextInPDF == null)
				throw new IOException("Missing asserts to perform test by position on selected pages");
			
			boolean textAssertionsFailed = false;
			logger.info("Performing applitools screenshots for selected " + pages.length + "pages");
			List<TestResults> applitoolsResults = applitools.CaptureSpecificPages(pages);

			logger.info("Perfroming text assertions");
			List<String> assertionResults = new ArrayList<>();
			for (int x = 0; x < pages.length; x++) {

				for (Map.Entry<String, Rectangle2D> entry : reqTextInPDF.entries()) {
					
					logger.info("PDF Page = " + pages[x] + ", Key = " + entry.getKey() + ", Value = " + entry.getValue());
					// Keys of length 0 or 1 are skipped and get no result line, so a
					// single-character value such as "A" is never checked.
					if (entry.getKey().length() > 1) {
						boolean res = checkByPosition(pages[x] - 1, document, entry);

						assertionResults
								.add("Assert: " + entry.getKey() + " at position (" + entry.getValue().getX() + "," + entry.getValue().getY() + "," + entry.getValue().getWidth()
										+ "," + entry.getValue().getHeight() + ") on page " + pages[x] + " - " + (res ? "Passed" : "Failed"));
						textAssertionsFailed |= !res;
					}
				}
			}

			publishResults(textAssertionsFailed, applitoolsResults, assertionResults);
		} 
		finally {
			document.close();
		}

	}

	/**
	 * Checks each key inside its rectangle on every page of the document.
	 */
	public static void checkContentAtPositionOnAllPages(MultiValuedMap<String, Rectangle2D> reqTextInPDF) throws IOException {

		try {
			if (reqTextInPDF == null)
				throw new IOException("Missing asserts to perform test by position on all pages");

			boolean textAssertionsFailed = false;
			logger.info("Performing applitools screenshots for all pages");
			List<TestResults> applitoolsResults = applitools.CaptureAllPages();

			List<String> assertionResults = new ArrayList<>();
			// x is zero-based and goes straight to checkByPosition; the report adds 1, so index 0
			// prints as page 1.
			for (int x = 0; x < document.getNumberOfPages(); x++) {

				for (Map.Entry<String, Rectangle2D> entry : reqTextInPDF.entries()) {

					logger.info("Key = " + entry.getKey() + ", Value = " + entry.getValue());
					if (entry.getKey().length() > 1) {
						boolean res = checkByPosition(x, document, entry);

						assertionResults
								.add("Assert: " + entry.getKey() + " at position (" + entry.getValue().getBounds() + ") on page " + (x + 1) + " - " + (res ? "Passed" : "Failed"));
						textAssertionsFailed |= !res;
					}
				}
			}

			publishResults(textAssertionsFailed, applitoolsResults, assertionResults);
		} 
		finally {
			document.close();
		}
	}
	
	/**
	 * Captures without text checks; because assertionResults is null, only the capture results and
	 * "RESULT = Passed" are printed.
	 */
	public static void captureAllPages() throws IOException {
		try {
			logger.info("Capturing full pdf, no text assertions");
			List<TestResults> applitoolsResults = applitools.CaptureAllPages();
			publishResults(false, applitoolsResults, null);
		} 
		finally {
			document.close();
		}
	}
	
	public static void captureByPage(int[] pages) throws IOException {
		try {
			logger.info("Capturing pages:" + Arrays.toString(pages) + " from pdf, no text assertions");
			List<TestResults> applitoolsResults = applitools.CaptureSpecificPages(pages);
			publishResults(false, applitoolsResults, null);
		} 
		finally {
			document.close();
		}
	}
	
	/**
	 * Returns true only when the text found inside the entry's rectangle on the zero-based
	 * pageIndex contains the key, with tab and line-break runs collapsed in both. A failed
	 * assertion returns false; any other exception also returns false and prints the one-based
	 * page to stderr.
	 */
	private static boolean checkByPosition(int pageIndex, PDDocument document, Map.Entry<String, Rectangle2D> entry) throws IOException {
		boolean res = false;
		try {
			PDFTextStripperByArea pdfStripper = new PDFTextStripperByArea();
			// The region name only links addRegion to getTextForRegion on this stripper.
			pdfStripper.addRegion("region", entry.getValue());
			pdfStripper.extractRegions(document.getPage(pageIndex));
			logger.info(pdfStripper.getTextForRegion("region"));
			String content = pdfStripper.getTextForRegion("region").replaceAll("[\\t\\n\\r]+", " ");
			Assert.assertTrue(content.contains(entry.getKey().replaceAll("[\\t\\n\\r]+", " ")));
			res = true;
		} catch (AssertionError error) {
			res = false;
		} catch (Exception ex) {
			res = false;
			System.err.println(
					"Exception while reading pdf document - " + String.format("Page-%s: ", pageIndex + 1) + ex.getMessage());
		}
		
		return res;
	}
	
	/**
	 * Prints to standard output: the capture results, then each assertion line, then a verdict
	 * that depends only on assertionFailed, not on the TestResults. A null list is skipped.
	 */
	private static void publishResults(boolean assertionFailed, List<TestResults> applitoolsResults, List<String> assertionResults) {
		logger.info("Publishing results");
		if (applitoolsResults != null) {
			System.out.println("Publishing Applitools results:");
			for (TestResults t : applitoolsResults) {
				System.out.println(t);
			}
		}

		if (assertionResults != null) {
			System.out.println("\nPublishing Content results: \n");

			for (String s : assertionResults) {
				System.out.println(s + "\n");
			}
		}

		if (assertionFailed) {
			System.out.println("RESULT = Failed");
		} else {
			System.out.println("RESULT = Passed");
		}
	}
}
