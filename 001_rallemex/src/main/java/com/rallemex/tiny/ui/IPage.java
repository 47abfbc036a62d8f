package com.rallemex.tiny.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The interface of page that displays in the wizard.
 */
public interface IPage {

    /**
     * Returns title of this page.
     * 
     * @return the page's title
     */
    public String getTitle();

    /**
     * Returns description of this page.
     * 
     * @return the page's description
     */
    public String getMessage();

    /**
     * Returns the page contents, the top level control of this page.
     */
    public Control getControl();

    /**
     * Creates the top level control for this page.
     * 
     * @param parent the parent composite
     */
    public void createControl(Composite parent);

    /**
     * Dispose the resources of this page.
     */
    public void dispose();

    /**
     * Controls the visibility of this page, making it visible if <code>visible</code> is <code>true</code> and
     * invisible otherwise.
     * 
     * @param visible <code>true</code> to make this page visible, and <code>false</code> to make it invisible
     */
    public void setVisible(boolean visible);

    /**
     * Sets the containing wizard dialog.
     * 
     * @param dialog the containing wizard dialog page
     */
    public void setWizardDialog(WizardDialog dialog);

    /**
     * Returns the label string for the button with the given id.
     */
    public String getButtonText(int buttonId);

    /**
     * Returns the visibility of the button with the given id.
     */
    public boolean isButtonVisible(int buttonId);

    /**
     * Returns <code>true</code> if the page can flip to next page, <code>false</code> for can't flip.
     * 
     * @return <code>true</code> if it is Ok to flip to the next page
     */
    public boolean canFlipToNextPage();

    /**
     * Indicates that the page can be finished.
     * 
     * @return <code>true</code> if the page can succesfully commit its data, and <code>false</code> otherwise
     */
    public boolean commit();
}
