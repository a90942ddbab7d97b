/*
 * Holds the checks for one page: a one-based page number, text to find anywhere on the page
 * (stored with null rectangles), text to find inside a rectangle, a capture flag and a pass flag.
 */
package core;

import java.awt.geom.Rectangle2D;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

class PageAssertion {

	public int pageNumber;
	public MultiValuedMap<String, Rectangle2D> valuesAtPage;
	public MultiValuedMap<String, Rectangle2D> valuesAtPosition;
	public boolean hasPassed;
	public boolean eyesCheck;
	

	PageAssertion()
	{
		this.pageNumber=1;
		valuesAtPosition = new ArrayListValuedHashMap<>();
		valuesAtPage= new ArrayListValuedHashMap<>();
	}
	
	/**
	 * A zero-based index 0 is stored as pageNumber 1.
	 */
	PageAssertion(int pageIndex)
	{
		this.pageNumber= pageIndex + 1;
		valuesAtPosition = new ArrayListValuedHashMap<>();
		valuesAtPage= new ArrayListValuedHashMap<>();
	}
	
}
