/*
 * Drives the main.PDFTester and utils.PrintTextByLocation programs as separate JVM processes and
 * checks only their printed output and exit code. One two-page PDF is written once per class into
 * a temp directory, and each test builds a small XML job file that points at it. A job file
 * differs by type (capturepdf, checkbypages, checkbyregion, checkbycontent) and by its pages and
 * content elements. run() captures stdout and stderr together and appends "exit=N", so assertions
 * can check the last message and the code in one string.
 */
package main;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Runs PDFTester in a child JVM, as a user does, on a two-page PDF: page 1 reads "Invoice Number 42"
 * at the top and "Total Due" lower down, page 2 "Second page" and "Thanks".
 */
public class PDFTesterTest {

	/**
	 * X,Y,Width,Height measured from the top of a US Letter page (792 high); page 1's first line,
	 * drawn at y=700 from the bottom, sits 92 from the top, inside 75..105.
	 */
	private static final String INVOICE_REGION = "<region>90,75,200,30</region>";
	/**
	 * dir lives for the whole class; pdf is reassigned by some tests and restored before each test
	 * by useDocPdf.
	 */
	private Path dir, pdf;

	@BeforeClass
	public void makePdf() throws IOException {
		dir = Files.createTempDirectory("pdftester");
		writePdf(dir.resolve("doc.pdf"), "Thanks");
	}

	@BeforeMethod
	public void useDocPdf() {
		// Needed because capture and missing-file tests point pdf elsewhere; without this reset
		// later tests would read those files.
		pdf = dir.resolve("doc.pdf");
	}

	/** Writes the two pages, with the given text lower down on page 2. */
	private static void writePdf(Path file, String page2Text) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			// Each inner array is one page: the first string is drawn near the top, the second
			// lower down.
			for (String[] lines : new String[][] { { "Invoice Number 42", "Total Due" }, { "Second page", page2Text } }) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
					text.beginText();
					text.setFont(PDType1Font.HELVETICA, 12);
					text.newLineAtOffset(100, 700);
					text.showText(lines[0]);
					// Offsets are relative to the line start, so the second line lands at y=300
					// from the bottom, 492 from the top, which the 90,475,200,30 region covers.
					text.newLineAtOffset(0, -400);
					text.showText(lines[1]);
					text.endText();
				}
			}
			doc.save(file.toFile());
		}
	}

	/** Runs a program in a child JVM; returns all it prints, then the exit code. */
	private String run(String mainClass, String... args) throws Exception {
		String[] command = new String[5 + args.length];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Eyes.checkImage reads this property, so baseline PNGs go under the temp directory and
		// never come from an earlier run.
		command[1] = "-Deyes.baselines=" + dir.resolve("baselines");
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = mainClass;
		System.arraycopy(args, 0, command, 5, args.length);
		// Merging stderr into stdout lets error messages appear in the same string the assertions
		// search.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		// The "exit=" suffix is what assertFailure and the endsWith checks match against.
		return output + "exit=" + process.waitFor();
	}

	private String job(String type, String rest) throws Exception {
		Path xml = Files.createTempFile(dir, "job", ".xml");
		Files.writeString(xml, "<job><type>" + type + "</type><appname>Billing</appname><batchname>Nightly</batchname>"
				+ "<apikey>key</apikey><pdfpath>" + pdf + "</pdfpath>" + rest + "</job>");
		return run("main.PDFTester", xml.toString());
	}

	private static String assertion(String expect, String more) {
		return "<assert><expect>" + expect + "</expect>" + more + "</assert>";
	}

	@Test
	public void capturePdfIsNewThenPassedThenUnresolved() throws Exception {
		// a PDF of its own, so that no other test's capture makes its baselines
		pdf = dir.resolve("capture.pdf");
		writePdf(pdf, "Thanks");
		// No baselines exist yet, so both pages are stored as new and TestResults reports New; the
		// job still counts this as Passed.
		String first = job("capturepdf", "<pages all=\"true\"/>");
		assertTrue(first.contains("steps=2, matches=0, mismatches=0, new=2, status=New"), first);
		assertTrue(first.endsWith("RESULT = Passed\nexit=0"), first);
		String second = job("capturepdf", "<pages all=\"true\"/>");
		assertTrue(second.contains("steps=2, matches=2, mismatches=0, new=0, status=Passed"), second);

		// Only page 2 changes, so the next run matches page 1 and mismatches page 2, giving
		// Unresolved.
		writePdf(pdf, "Changed");
		// An unknown type is expected to behave as a capture; the test name comes from the PDF
		// file name.
		String changed = job("unknowntype", "<pages>1,2</pages>");
		assertTrue(changed.contains("test=capture.pdf, app=Billing, batch=Nightly, matchLevel=strict, steps=2, matches=1, mismatches=1, new=0, status=Unresolved"), changed);
		// With one page requested, only the unchanged page 1 is compared.
		String page1 = job("capturepdf", "<pages>1</pages>");
		assertTrue(page1.contains("steps=1, matches=1, mismatches=0, new=0, status=Passed"), page1);
	}

	@Test
	public void checkByPagesLooksForEachValueOnEachPage() throws Exception {
		String out = job("checkbypages", "<pages>1,2</pages><loglevel>off</loglevel><content>"
				+ assertion("Total Due", "") + assertion("Thanks", "") + "</content>");
		assertTrue(out.contains("Validating the value Total Due  on page 1 - Passed"), out);
		assertTrue(out.contains("Validating the value Total Due  on page 2 - Failed"), out);
		assertTrue(out.contains("Validating the value Thanks  on page 2 - Passed"), out);
		assertTrue(out.contains("RESULT = Failed"), out);
		// A log level of off is expected to hide the info message that the info level below shows.
		assertFalse(out.contains("Reading job config"), out);
	}

	@Test
	public void checkByRegionLooksOnlyInsideTheRectangle() throws Exception {
		String out = job("checkbyregion", "<pages all=\"true\"/><loglevel>info</loglevel><content>"
				+ assertion("Invoice Number", INVOICE_REGION) + assertion("Total Due", INVOICE_REGION) + "</content>");
		assertTrue(out.contains("Reading job config"), out);
		assertTrue(out.matches("(?s).*Assert: Invoice Number at position \\(.*\\) on page 1 - Passed.*"), out);
		assertTrue(out.matches("(?s).*Assert: Invoice Number at position \\(.*\\) on page 2 - Failed.*"), out);
		assertTrue(out.matches("(?s).*Assert: Total Due at position \\(.*\\) on page 1 - Failed.*"), out);
		assertTrue(out.contains("RESULT = Failed"), out);
	}

	@Test
	public void checkByContentChecksEachAssertOnItsOwnPages() throws Exception {
		String out = job("checkbycontent", "<pages>1</pages><content>"
				+ assertion("Thanks", "<onpages>2</onpages>")
				+ assertion("Invoice", INVOICE_REGION + "<onpages all=\"true\"/>")
				+ assertion("Total", "<onpages></onpages>") + "</content>");
		assertTrue(out.contains("Assert: Thanks  on page 2 - Passed"), out);
		assertTrue(out.contains("Assert: Invoice at position (90.0,75.0,200.0,30.0) on page 1 - Passed"), out);
		assertTrue(out.contains("Assert: Invoice at position (90.0,75.0,200.0,30.0) on page 2 - Failed"), out);
		// empty onpages falls back to the job's pages
		assertTrue(out.contains("Assert: Total  on page 1 - Passed"), out);
		assertFalse(out.contains("Total  on page 2"), out);
		assertFalse(out.contains("Thanks  on page 1"), out);
		assertTrue(out.contains("RESULT = Failed"), out);

		String passing = job("checkbycontent", "<pages>1</pages><content>" + assertion("Thanks", "<onpages>2</onpages>") + "</content>");
		assertTrue(passing.contains("RESULT = Passed"), passing);
	}

	@Test
	public void badJobFilesStopWithTheirMessage() throws Exception {
		// The pdfpath element is left out, so the mandatory-elements message is expected.
		assertFailure(run("main.PDFTester", writeXml("<job><type>capturepdf</type><appname>a</appname><batchname>b</batchname>"
				+ "<apikey>k</apikey><pages>1</pages></job>")), "Error: Ensure mandatory elements (type, appname, batchname, apikey, pdfpath, pages) are present and valid values are provided.");
		assertFailure(job("", "<pages>1</pages>"), "Error: Type cannot be empty");
		assertFailure(job("capturepdf", "<pages></pages>"), "Error: Invalid values for pages");
		// A value of only a space counts as empty.
		assertFailure(job("checkbypages", "<pages>1</pages><content>" + assertion(" ", "") + "</content>"),
				"Values to test cannot be empty.");
		// Page 3 is out of range for the two-page PDF.
		assertFailure(job("checkbycontent", "<pages>1</pages><content>" + assertion("Thanks", "<onpages>3</onpages>") + "</content>"),
				"Assertions error: Invalid page number(s)");
		// This file is never written, so loading it must fail.
		pdf = dir.resolve("missing.pdf");
		assertFailure(job("capturepdf", "<pages>1</pages>"), "PDF cannot be found or loaded");
	}

	private String writeXml(String content) throws IOException {
		return Files.writeString(Files.createTempFile(dir, "job", ".xml"), content).toString();
	}

	private static void assertFailure(String out, String message) {
		// The message must be the last thing printed, followed by a failing exit code, and no
		// RESULT line may appear.
		assertTrue(out.contains(message + "\nexit=1"), out);
		assertFalse(out.contains("RESULT ="), out);
	}

	@Test
	public void printTextByLocationPrintsTheTextInTheRectangle() throws Exception {
		String out = run("utils.PrintTextByLocation", pdf.toString(), "1", "90,75,200,30");
		assertTrue(out.contains("Text in the area:"), out);
		assertTrue(out.contains("Invoice Number 42"), out);
		assertFalse(out.contains("Total Due"), out);
		assertTrue(run("utils.PrintTextByLocation", pdf.toString(), "2", "90,475,200,30").contains("Thanks"));
	}

	@Test
	public void printTextByLocationRejectsBadArguments() throws Exception {
		assertTrue(run("utils.PrintTextByLocation", pdf.toString(), "1").startsWith("Usage: "));
		// Bad arguments still exit with 0; only the message tells the failure apart.
		assertEquals(run("utils.PrintTextByLocation", pdf.toString(), "-1", "1,2,3,4"), "Invalid page number\nexit=0");
		assertEquals(run("utils.PrintTextByLocation", pdf.toString(), "1", "1,2,3"),
				"Incorrect region coordinates: expected <X,Y,Width,Height>\nexit=0");
	}
}
