package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;

import org.eclipse.swt.widgets.Control;

/**
 * WizardPage is the base class for any functional pages in a wizard.
 *
 */
public abstract class WizardPage implements IPage {
    // The control of this page.
    private Control control;

    /**
     * Set by the dialog right after the page is created. It is null before that.
     */
    private WizardDialog dialog;
    /**
     * Pages start complete, so Next is enabled unless a page says otherwise.
     */
    private boolean isPageComplete = true;

    /**
     * @see #setControl(Control)
     */
    public Control getControl() { return control; }

    /**
     * Sets the control for this page.
     * The page implementation must ensure that this method is called
     * during <code>createControl(Composite)</code>.
     */
    protected void setControl(Control control) { this.control = control; }

    public void dispose() {}

    public String getButtonText(int id) { return null; }

    public boolean isButtonVisible(int id) { return true; }

    public void setWizardDialog(WizardDialog dialog) { this.dialog = dialog; }

    /**
     * setControl must have been called in createControl before the dialog shows this page.
     */
    public void setVisible(boolean visible) { control.setVisible(visible); }

    public boolean canFlipToNextPage() { return isPageComplete(); }

    public boolean isPageComplete() { return isPageComplete; }

    /**
     * Sets whether this page is complete.
     * This information is typically used by the containers to
     * enable the Next and/or Finish button.
     */
    public void setPageComplete(boolean complete) {
        this.isPageComplete = complete;

        // Only the visible page refreshes the buttons. Other pages are read when shown.
        if ( isCurrentPage() )
            getWizardDialog().updateButtons();
    }

    /**
     * By default a page always allows leaving.
     */
    public boolean commit() { return true; }

    protected WizardDialog getWizardDialog() { return dialog; }

    /**
     * Returns whether this page is the currently active one.
     *
     * @return <code>true</code> if this page is the active page,
     *   and <code>false</code> otherwise
     */
    protected boolean isCurrentPage() {
        WizardDialog d = getWizardDialog();
        return d != null && d.getCurrentPage() == this;
    }

    protected Configuration getConfiguration() {
        WizardDialog dialog = getWizardDialog();
        // Returns null before setWizardDialog has been called.
        return dialog == null ? null : dialog.getConfiguration();
    }
}
