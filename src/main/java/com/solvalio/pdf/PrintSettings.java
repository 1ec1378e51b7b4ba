/*
 * Holds five public flags that steer how pages are printed: auto-rotation, shrinking or expanding
 * to the margins, centering on the page, and forcing user margins. The no-argument constructor
 * turns on rotation, shrinking and centering. The copy constructor carries over all five flags.
 */
package com.solvalio.pdf;

/**
 * This Class encapsulates the various print settings
 *
 */
public class PrintSettings {

    public boolean m_AutoRotate = false;
    public boolean m_ShrinkToMargins = false;
    public boolean m_ExpandToMargins = false;
    public boolean m_CenterInPage = false;
    public boolean m_ForceUserMargins = false;
    
    /**
     * Create a new PrintSettings starting
     * autorotate, shrink to margins and center on page
     */
    public PrintSettings() {
        m_AutoRotate = true;
        m_ShrinkToMargins = true;
        m_CenterInPage = true;
    }

    /**
     * Create a new PrintSettings
     */
    public PrintSettings(boolean autoRotate, boolean shrinkToMargins, boolean expandToMargins, boolean centerInPage) {
        m_AutoRotate = autoRotate;
        m_ShrinkToMargins = shrinkToMargins;
        m_ExpandToMargins = expandToMargins;
        m_CenterInPage    = centerInPage;
    }
    
    /**
     * Copies every flag, including the force-user-margins flag. A null argument throws
     * NullPointerException.
     */
    public PrintSettings(PrintSettings settings) {
        m_AutoRotate = settings.m_AutoRotate;
        m_ShrinkToMargins = settings.m_ShrinkToMargins;
        m_ExpandToMargins = settings.m_ExpandToMargins;
        m_CenterInPage    = settings.m_CenterInPage;
        m_ForceUserMargins = settings.m_ForceUserMargins;
    }

    public boolean isForceUserMargins() {
    	return m_ForceUserMargins;
    }
    
    public void setForceUserMargins(boolean force) {
    	m_ForceUserMargins = force;
    }
}
