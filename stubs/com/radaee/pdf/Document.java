package com.radaee.pdf;

/**
 * Stand-in for the commercial PDF SDK's document class, which no registry serves: only the
 * constructor that RVGlobals calls.
 */
public class Document {
}
