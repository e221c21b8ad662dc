package com.obdatro.rotoviewpdf;

/**
 * The PDF reader screen, held by RVGlobals; the screen itself is not part of this source.
 */
public class PDFReader {
}
