package utils;

import com.google.common.base.Strings;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripperByArea;

/**
 * Debug tool that prints the text PDFBox finds in one rectangle on one page of a PDF.
 */
public class PrintTextByLocation {

    public static void main(String[] args) throws IOException {
        // When debug is set, a fixed sample file and region are used instead of the arguments.
        boolean debug = false;
        String filepath = null;
        String reg = null;
        int page = -1;

        if (!debug && args.length != 3) {
            System.out.println("Usage: java -cp " + PrintTextByLocation.class.getName()
                    + " <PDFPath> <PageNumber> <Region(X,Y,Width,Height)>");
            return;
        }
        if (!debug) {
            filepath = args[0];
            page = Integer.parseInt(args[1]);
            reg = args[2];
        } else {
            filepath = "/Users/tester/Documents/tech/PDF Forms/underTest/Demo_Sample.pdf";
            page = 1;
            reg = "495,415,20,20";
        }

        // Page 0 is accepted and later treated as page 1; negative numbers are rejected.
        if (page < 0) {
            System.out.println("Invalid page number");
            return;
        }
        // X,Y,Width,Height
        if (Strings.isNullOrEmpty(reg) || reg.split(",").length < 4) {
            System.out.println("Incorrect region coordinates: expected <X,Y,Width,Height>");
            return;
        }
        String[] arr = reg.split(",");
        int x = Integer.parseInt(arr[0]);
        int y = Integer.parseInt(arr[1]);
        int width = Integer.parseInt(arr[2]);
        int height = Integer.parseInt(arr[3]);

        PrintTextAtLocation(filepath, page, x, y, width, height);
    }

    /**
     * Prints text in the selected region and page combination.
     *
     * @param filepath The input PDF file.
     * @param page     The PDF page number.
     * @param x        Position of region's left top point from origin of page
     * @param y        Position of region's left top point from origin of page
     * @param width    Region's width
     * @param height   Region's height
     * @throws IOException
     */
    public static void PrintTextAtLocation(String filepath, int page, int x, int y, int width, int height)
            throws IOException {

        // Every failure, including an out-of-range page, is printed to stderr rather than thrown,
        // so the declared IOException never reaches the caller.
        PDDocument document = null;
        try {

            if (Strings.isNullOrEmpty(filepath)) {
                throw new Exception("PDF path not provided");
            }
            if (page < 0) {
                throw new Exception("Page number is mandatory");
            }
            document = PDDocument.load(new File(filepath));

            PDFTextStripperByArea textStripper = new PDFTextStripperByArea();
            // Sorting by position returns the region's text in reading order rather than in
            // content-stream order.
            textStripper.setSortByPosition(true);

            Rectangle2D rect = new Rectangle2D.Float(x, y, width, height);
            textStripper.addRegion("region", rect);
            // Pages are 1-based for the caller, and 0 is treated as 1, so 0 and 1 both select the
            // first page.
            if (page == 0)// value check
                page++;

            // getPage is zero-based, so page 3 reads index 2.
            PDPage docPage = document.getPage(page - 1);
            textStripper.extractRegions(docPage);

            System.out.println("Text in the area:" + rect);
            String textForRegion = textStripper.getTextForRegion("region");
            System.out.println(textForRegion);

        } catch (Exception e) {
            System.err.println(e.getMessage());
        } finally {
            IOUtils.closeQuietly(document);
        }

    }

}
