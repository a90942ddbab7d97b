/*
 * Reads one XML job file given as the argument, checks it against the job1.xsd schema on the
 * classpath, loads it into static fields, then runs one PDFUtil capture or check chosen by the
 * type element. main must call ValidateJobXML and then ReadJobXML before the switch, because the
 * switch reads test, allPages, pages, valuesToAssert, tconfig and pdfutil, and ReadJobXML is what
 * sets them. Each assertion is stored twice: in a multimap of expected text to region for the page
 * and region checks, and in the TestConfiguration passed to checkbycontent. Any exception reaching
 * main ends the process with status 1.
 */
package main;

import com.google.common.base.Strings;

import core.PDFUtil;
import core.TestConfiguration;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Command-line entry point that reads one XML job file, validates it against the bundled schema
 * and runs a single PDF capture or check job through PDFUtil. All job state lives in static fields
 * filled by ReadJobXML before the job switch runs.
 */
public class PDFTester {

	/**
	 * Named after PDFUtil, so Logger.getLogger returns this same logger to any code asking by that
	 * name, and setLogLevel changes its level for all of them.
	 */
	private static final Logger logger = Logger.getLogger(PDFUtil.class.getName());

	/**
	 * Filled by ReadJobXML from the like-named job elements; matchLevel and baseLineEnv stay null
	 * when their optional elements are absent.
	 */
	private static String configfile,pdfPath,appName,batchName,matchLevel,test;
	/**
	 * Page numbers parsed from the comma-separated pages text; stays null when allPages is set.
	 */
	private static int[] pages;
	private static boolean allPages;
	private static PDFUtil pdfutil;
	private static String apiKey, baseLineEnv;
	@SuppressWarnings("unused")
	private static PDDocument document;
	private static String version = "2.0.0";
	/**
	 * Expected text to region; a multimap, so two asserts on the same text keep both regions, and
	 * a region is null when none or a malformed one was given.
	 */
	private static MultiValuedMap<String, Rectangle2D> valuesToAssert;
	private static TestConfiguration tconfig;

	/**
	 * The job type picks the PDFUtil call, and an unknown type falls back to the same capture as
	 * capturepdf.
	 */
	public static void main(String[] args) throws Exception, SAXException, IOException {
		try {
			if (args.length != 1) {
				System.err.println("Usage: java -jar " + PDFTester.class.getName() + " <configfile.xml>");
			}

			configfile = args[0];
			logger.info("Applitools Pdf Tester v"+version);
			if (ValidateJobXML(configfile)) {
				ReadJobXML(configfile);
				// initiate job
				switch (test) {
					case "capturepdf":
						if (allPages)
							pdfutil.captureAllPages();
						else
							pdfutil.captureByPage(pages);
						break;
					case "checkbycontent":
						pdfutil.checkByContent(tconfig);
						break;
					case "checkbypages":
						if (allPages)
							pdfutil.checkContentOnAllPages(valuesToAssert);
						else {
							// pages
							pdfutil.checkContentByPage(valuesToAssert, pages);
						}
						break;
					case "checkbyregion":
						if (allPages) {
							pdfutil.checkContentAtPositionOnAllPages(valuesToAssert);
						} else {
							// pages and positions
							pdfutil.checkContentAtPositionByPage(valuesToAssert, pages);
						}
						break;
					default:
						if (allPages)
							pdfutil.captureAllPages();
						else
							pdfutil.captureByPage(pages);
						break;
				}
				// Reached only after ValidateJobXML returns, which it does only with true; any
				// failure throws instead.
				System.exit(0);
			}
		} catch (Exception e) {
			// catch all exceptions
			System.err.println(e.getMessage());
			// Parse, schema, missing-element and number-format errors all end here with the
			// message and status 1.
			System.exit(1);
		}
	}

	/**
	 * Sets the level of logging based on input.
	 *
	 * @param loglevel The input logging level.
	 */
	public static void setLogLevel(String loglevel) {
		// Only "info", in any letter case, turns logging on; any other value, empty or null turns
		// it off, e.g. "DEBUG" gives OFF.
		if (!Strings.isNullOrEmpty(loglevel)) {
			switch (loglevel.toLowerCase()) {
			case "info":
				logger.setLevel(Level.INFO);
				break;
			default:
				logger.setLevel(Level.OFF);
				break;
			}
		} else {
			logger.setLevel(Level.OFF);
		}

	}

	/**
	 * Parse and validate input xml.
	 *
	 * @param xmlPath Input XML configurations file.
	 * @return True if validated, else throws exception.
	 * @throws IOException
	 * @throws SAXException
	 */
	private static boolean ValidateJobXML(String xmlPath) throws IOException, SAXException {
		boolean isValid = false; // Schema is valid?
		try {
			// Schema
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			ClassLoader classLoader = PDFTester.class.getClassLoader();
			// The schema is looked up on the classpath, not beside the job file.
			URL fileUrl = classLoader.getResource("job1.xsd");

			Schema schema = factory.newSchema(fileUrl);

			Validator validator = schema.newValidator();
			// block external DTDs and entities in the validated document
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// Source
			validator.validate(new StreamSource(new File(xmlPath)));
			isValid = true;
		} catch (IOException io) {// unable to read file
			// Logs the failure, then rethrows the original IOException unchanged.
			logger.info("IOException" + io.getMessage() + io.getStackTrace());
			isValid = false;
			throw io;
		} catch (SAXException sax) {// invalid xml
			// The parser's detail is only logged; the caller gets a fixed message that names the
			// mandatory elements.
			logger.info("Invalid Job Schema: " + sax.getMessage() + sax.getStackTrace());
			isValid = false;
			throw new SAXException(
					"Error: Ensure mandatory elements (type, appname, batchname, apikey, pdfpath, pages) are present and valid values are provided.");
		}
		return isValid;
	}

	/**
	 * Parses xml and intitializes the test configurations.
	 *
	 * @param config Configurations file path.
	 * @throws IOException                  Unable to access the file.
	 * @throws ParserConfigurationException Invalid configuration parameters.
	 * @throws SAXException                 XML parser errors.
	 */
	private static void ReadJobXML(String config) throws IOException, ParserConfigurationException, SAXException {
		File fXmlFile = new File(config);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations to prevent external entity resolution
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		// Because of the DOCTYPE feature set just above, a job file with a DOCTYPE fails here with
		// a SAXException.
		Document doc = dBuilder.parse(fXmlFile);

		// optional, but recommended
		doc.getDocumentElement().normalize();

		// fetch loglevel
		if (doc.getElementsByTagName("loglevel").getLength() > 0) {
			String logginglevel = doc.getElementsByTagName("loglevel").item(0).getTextContent().trim();
			setLogLevel(logginglevel);
		}
		logger.info("Reading job config. Root element = " + doc.getDocumentElement().getNodeName());

		// item(0) is used without a length check, so the type, appname, batchname and pdfpath
		// elements must exist. Blank text throws a SAXException naming the field.
		if (doc.getElementsByTagName("type").item(0).getTextContent().trim().length() > 0) {
			test = doc.getElementsByTagName("type").item(0).getTextContent().trim();
		} else
			throw new SAXException("Error: Type cannot be empty");

		if (doc.getElementsByTagName("appname").item(0).getTextContent().trim().length() > 0) {
			appName = doc.getElementsByTagName("appname").item(0).getTextContent().trim();
		} else
			throw new SAXException("Error: AppName cannot be empty");

		if (doc.getElementsByTagName("batchname").item(0).getTextContent().trim().length() > 0) {
			batchName = doc.getElementsByTagName("batchname").item(0).getTextContent().trim();
		} else
			throw new SAXException("Error: BatchName cannot be empty");

		if (doc.getElementsByTagName("pdfpath").item(0).getTextContent().trim().length() > 0) {
			pdfPath = doc.getElementsByTagName("pdfpath").item(0).getTextContent().trim();
		} else
			throw new SAXException("Error: PDFPath cannot be empty");
		// optional items
		if (doc.getElementsByTagName("matchlevel").getLength() > 0)
			matchLevel = doc.getElementsByTagName("matchlevel").item(0).getTextContent().trim();

		if (doc.getElementsByTagName("apikey").getLength() > 0) {
			apiKey = doc.getElementsByTagName("apikey").item(0).getTextContent().trim();
		}
		// optional item
		if (doc.getElementsByTagName("usebaseline").getLength() > 0)
			baseLineEnv = doc.getElementsByTagName("usebaseline").item(0).getTextContent().trim();

		// create test configuration object
		pdfutil = new PDFUtil(pdfPath, matchLevel, apiKey, appName, batchName, baseLineEnv, logger.getLevel());
		tconfig = new TestConfiguration(pdfutil.getPageCount());

		Element page = (Element) doc.getElementsByTagName("pages").item(0);
		if (page != null) {
			// all="true" wins over any listed pages; otherwise the text is split on commas, e.g.
			// "1,3" gives pages {1,3}. Integer.parseInt does not trim, so "1, 3" throws
			// NumberFormatException.
			if (page.hasAttributes() && page.getNodeType() == Node.ELEMENT_NODE
					&& page.getAttribute("all").equalsIgnoreCase("true")) {
				tconfig.setPagesToCapture(null, true);
				allPages = true;
			} else {
				allPages = false;
				if (doc.getElementsByTagName("pages").item(0).getTextContent().trim().length() > 0) {
					tconfig.setPagesToCapture(doc.getElementsByTagName("pages").item(0).getTextContent().trim(), false);
					String[] pageNums = doc.getElementsByTagName("pages").item(0).getTextContent().trim().split(",");
					pages = new int[pageNums.length];
					for (int i = 0; i < pages.length; i++) {
						pages[i] = Integer.parseInt(pageNums[i]);
					}
				} else
					throw new SAXException("Error: Invalid values for pages");
			}
		} else {
			// With no pages element the job covers every page and pages stays null.
			allPages = true;

		}

		if (doc.getElementsByTagName("content").getLength() > 0) {
			Node content = doc.getElementsByTagName("content").item(0);
			if (content.hasChildNodes()) {
				NodeList nList =  content.getChildNodes();
				if (nList.getLength() > 0) {
					// Created only when a content element has child nodes, so valuesToAssert stays
					// null for jobs without content.
					valuesToAssert = new ArrayListValuedHashMap<>();

					//fetch assertions from xml
					for (int i = 0; i < nList.getLength(); i++) {
						String val = null;
						Rectangle2D reg = null;
						String assertionPages = null;
						boolean assertOnAllPages = false;

						Node node = nList.item(i);
						// Text and whitespace nodes between asserts are skipped; only assert
						// elements become assertions.
						if ("assert".equals(node.getNodeName())) {
							// single assertion 
							NodeList childNodes = node.getChildNodes();

							for (int y = 0; y < childNodes.getLength(); y++) {
								Node data = childNodes.item(y);
								if (data.getNodeType() == Node.ELEMENT_NODE
										&& data.getNodeName().equalsIgnoreCase("expect")) {

									// fetch value to assert
									val = data.getTextContent().trim();

									// An expect element with blank text aborts the whole job with
									// an IOException.
									if (Strings.isNullOrEmpty(val)) {
										logger.info("No value to Assert in tag " + data.getNodeName());
										throw new IOException("Values to test cannot be empty.");
									}
								}
								if (data.getNodeType() == Node.ELEMENT_NODE
										&& data.getNodeName().equalsIgnoreCase("region")) {

									//	fetch the region, if any
									String[] region = data.getTextContent().split(",");
									// Exactly four comma-separated integers give x, y, width and
									// height, e.g. "495,415,20,20"; any other count leaves the
									// region null without error.
									if (region.length == 4) {
										reg = new Rectangle2D.Double(Integer.parseInt(region[0]), Integer.parseInt(region[1]),
												Integer.parseInt(region[2]), Integer.parseInt(region[3]));
									}

								}
								if (data.getNodeType() == Node.ELEMENT_NODE
										&& data.getNodeName().equalsIgnoreCase("onpages")) {

									// fetch assertion pages
									if (data.hasAttributes()
											&& ((Element) data).getAttribute("all")
													.equalsIgnoreCase("true")) {
										// all="true" on onpages takes priority over any text it
										// holds.
										assertOnAllPages = true;
									} else if (!Strings.isNullOrEmpty(data.getTextContent())) {
										assertOnAllPages = false;
										assertionPages = data.getTextContent().trim();
									} else {
										// fall back to the job's pages setting
										assertOnAllPages = PDFTester.allPages;
										// An empty onpages inherits the job-level choice,
										// including the raw, untrimmed pages text.
										assertionPages = doc.getElementsByTagName("pages").item(0).getTextContent();
									}
								}
							}
							// If an assert has no expect element, val is still null here and is
							// stored under a null key.
							valuesToAssert.put(val, reg);
							tconfig.addAssertion(val, reg, assertionPages, assertOnAllPages);

						}
					}
				}
			}
		}

		// validate job configuration before starting test
		if (!"capturepdf".equals(test) && valuesToAssert != null && (valuesToAssert.isEmpty() || valuesToAssert.size() == 0)) {
			throw new IOException("Input xml is missing values to test.");
		}
		// The API key is masked, and a missing match level is shown as strict.
		logger.info("Running with configurations: \nTest type= " + test + "\nPDF file path = " + pdfPath
				+ "\nApp name= " + appName + "\nBatch name=" + batchName + "\nMatch level= "
				+ (matchLevel != null ? matchLevel : "strict") + "\nAPI key= " + (apiKey != null ? "****" : "default")
				+ "\nPages= " + Arrays.toString(pages) + "\nBaseline env= "
				+ (baseLineEnv != null ? baseLineEnv : "None") + "\nValues= "
				+ (valuesToAssert != null ? valuesToAssert.toString() : "None"));

		return;
	}

}
