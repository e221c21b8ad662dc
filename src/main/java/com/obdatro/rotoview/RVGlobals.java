/*
 * Holds app-wide state in one lazily created singleton: sensor availability flags, one-shot hint
 * flags, a premium flag, and the PDF document, reader and thumbnail view shared between callers.
 * initInstance must run before getInstance, which otherwise returns null. Hint flags are set to
 * true one at a time and cleared together by resetHints.
 */
package com.obdatro.rotoview;

import com.obdatro.rotoviewpdf.PDFReader;
import com.radaee.pdf.Document;
import com.radaee.util.PDFThumbView;

public class RVGlobals {

    private static final boolean debugInstance = false;
    private static final String TAG = "RVGloabls";
    private static RVGlobals instance = null;

    private RVGlobals(){};
    /**
     * Creating only when null means repeat calls keep the existing instance and the state held in
     * it.
     */
    public static void initInstance(){
        if (instance == null){
            instance = new RVGlobals();
        }
    }
    public static RVGlobals getInstance(){
        // With debugInstance false the check is skipped and a null instance is returned as is.
        if (debugInstance) {assert(instance != null);}
        return instance;
    }


    //public variables go here
    public String customVar;
    
    /**
     * Sensor flags start true, so they report a sensor as present until a setter records
     * otherwise.
     */
    private boolean hasGyro = true;
    private boolean hasLinacc = true;
    private boolean hasRotation = true;
    private boolean autoHelpShown = true;
    private boolean crosserHintShown = false;
    private boolean continuousHintShown = false;
    private boolean isPremiumVersion = false;

    public void setAutoHelpShown(boolean value){ autoHelpShown = value;}
    public boolean getAutoHelpShown(){ return autoHelpShown; }

    public void setHasGyro(boolean value){ hasGyro = value; }
    public boolean getHasGyro(){ return hasGyro; }

    public void setHasLinacc(boolean value){ hasLinacc = value; }
    public boolean getHasLinacc(){ return hasLinacc; }

    public boolean getCrosserHint(){ return crosserHintShown; }
    /**
     * Takes no argument and only sets the flag; only resetHints clears it.
     */
    public void setCrosserHint(){ crosserHintShown = true; }

    public boolean getContinuousHint(){ return continuousHintShown; }
    public void setContinuousHint(){ continuousHintShown = true; }

    public void setHasRotation(boolean val) { hasRotation = val;}
    public boolean getHasRotation() { return hasRotation;}

    public void setPremiumVersion(boolean val) { isPremiumVersion = val;}
    public boolean getPremiumVersion() { return isPremiumVersion;}

    /**
     * Marks both hints as not shown again; autoHelpShown is left unchanged.
     */
    public void resetHints(){
        crosserHintShown = false;
        continuousHintShown = false;
    }


    // Pdf Viewer globals
    private Document m_doc = new Document();
    /**
     * The document is built with the singleton and never reassigned, so this does not return null,
     * unlike m_reader() and m_thumb() before their setters run.
     */
    public Document m_doc() 
    {
	    return m_doc;
    }
    private PDFReader m_reader = null;
    public PDFReader m_reader() 
    {
	    return m_reader;
    }
    public void set_m_reader(PDFReader new_reader)
    {
	    m_reader = new_reader;
    }
    
    private PDFThumbView m_thumb = null;
    public PDFThumbView m_thumb() 
    {
	    return m_thumb;
    }
    public void set_m_thumb(PDFThumbView new_thumb)
    {
	    m_thumb = new_thumb;
    }
}
