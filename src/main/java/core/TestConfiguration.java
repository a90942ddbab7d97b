/*
 * Builds one PageAssertion per page and fills them from comma-separated lists of one-based page
 * numbers, for checkByContent to read through pageAssertions and getPagesToCapture. Adding an
 * assertion also flags its page for capture.
 */
package core;

import com.google.common.base.Strings;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class TestConfiguration {

	private int totalNumberOfPages;
	public List<PageAssertion> pageAssertions;
	
	public TestConfiguration(int numberOfPages)
	{
		// A count of zero or less leaves pageAssertions null; addAssertion then rejects any listed
		// page with SAXException, and the other methods throw NullPointerException.
		if(numberOfPages > 0) {
			totalNumberOfPages = numberOfPages;
			pageAssertions = new ArrayList<>();
			for(int pageIndex = 0; pageIndex < numberOfPages; pageIndex++)
			{
				pageAssertions.add(new PageAssertion(pageIndex));
			}
		}
	}
	
	/**
	 * Returns the one-based numbers of flagged pages, in page order.
	 */
	public ArrayList<Integer> getPagesToCapture() {
		ArrayList<Integer> ret = new ArrayList<>();
		for(PageAssertion pg:pageAssertions)
		{
			if(pg.eyesCheck)
			{
				ret.add(pg.pageNumber);
			}
		}
		
		return ret;
	}
	
	public void setPagesToCapture(String pages, boolean onAllPages) {
		if (!onAllPages) {
			if (!Strings.isNullOrEmpty(pages)) {
				// Entries are not trimmed, so "1, 2" flags only page 1, because " 2" fails to
				// parse and is skipped.
				String[] pg = pages.split(",");

				if (pg.length > 0) {

					for (String s : pg) {
						int i = -1;
						try {
							i = Integer.parseInt(s);
						} catch (Exception e) {
							// unparsable entries are skipped
						}

						// Zero, negative and unparsable entries are ignored; a number above the
						// page count makes get throw IndexOutOfBoundsException.
						if (i > 0) {
							PageAssertion p = pageAssertions.get(i - 1);
							p.eyesCheck = true;
						}
					}
				}
			}

		} else {
			for(PageAssertion pa: pageAssertions) {
				pa.eyesCheck = true;
			}

		}
	}
	
	public void addAssertion(String valueToAssert, Rectangle2D pos, String pages, boolean onAllPages) throws IOException, SAXException {
		
		if(!Strings.isNullOrEmpty(valueToAssert)) {
			if (!onAllPages) {
				if (!Strings.isNullOrEmpty(pages) && !Strings.isNullOrEmpty(pages.trim())) {
					String[] pg = pages.split(",");

					if (pg.length > 0) {

						for (String s : pg) {
							int i = -1;
							try {
								i = Integer.parseInt(s);
							} catch (Exception e) {
								// unparsable entries are skipped
							}

							// An unparsable entry stays -1, passes this test and is skipped below.
							// A number above the page count throws, but earlier pages keep their
							// assertion: with 3 pages, "1,5" adds to page 1, then throws on 5.
							if (pageAssertions != null && i <= totalNumberOfPages) {
								if (i > 0) {
									PageAssertion pa = pageAssertions.get(i - 1);
									pa.eyesCheck = true;
									if (pos != null) {
										// The multimap keeps duplicate entries, so the same text
										// added twice is checked twice.
										pa.valuesAtPosition.put(valueToAssert, pos);
									} else {
										pa.valuesAtPage.put(valueToAssert, null);
									}
								}
							} else {
								throw new SAXException("Assertions error: Invalid page number(s)");
							}
						}
					}
				}

			} else {
				for(PageAssertion pa: pageAssertions) {
					pa.eyesCheck = true;
					if (pos != null) {
						pa.valuesAtPosition.put(valueToAssert, pos);
					} else {
						pa.valuesAtPage.put(valueToAssert, null);
					}
				}
				
			}
		}
		
	}
	
	/**
	 * index is zero-based and an index past the list is ignored; any result containing "Passed"
	 * counts as a pass.
	 */
	public void updateResult(int index, String result) {
		
		if(pageAssertions.size() > index) {
			PageAssertion pa = pageAssertions.get(index);
			if(result.contains("Passed")) {
				pa.hasPassed = true;
			}else {
				pa.hasPassed = false;
			}
		}
	}
	
}
