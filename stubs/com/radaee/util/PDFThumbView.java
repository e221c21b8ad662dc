package com.radaee.util;

/**
 * Stand-in for the commercial PDF SDK's thumbnail view, which no registry serves: only its type,
 * which RVGlobals holds.
 */
public class PDFThumbView {
}
