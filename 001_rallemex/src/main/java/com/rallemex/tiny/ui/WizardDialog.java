package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a list of pages in one shell, one page at a time. The last page acts as the finish page,
 * where Next becomes Finish and Cancel is disabled.
 */
public class WizardDialog {
    // constants specifying ids for OK, Cancel, and Back buttons
    public static int OK_ID = 0;
    /**
     * Buttons carry these ids as data. CANCEL_ID also gets an extra left indent in
     * setButtonLayoutData.
     */
    public static int CANCEL_ID = 1;
    public static int BACK_ID = 2;

    // constants for inter-element spacing (vertical and horizontal)
    public static int VERTICAL_SPACING = 4;
    public static int HORIZONTAL_SPACING = 4;

    // constants for margins (vertical and horizontal)
    public static int HORIZONTAL_MARGIN = 7;
    public static int VERTICAL_MARGIN = 6;

    // constant controlling how wide buttons should be
    public static int BUTTON_WIDTH = 56;

    /**
     * Conversion factor for vertical dialog units to pixels (value: 8).
     */
    private static final int VERTICAL_DIALOG_UNITS_PER_CHAR = 8;
    /**
     * Conversion factor for horizontal dialog units to pixels (value: 4).
     */
    private static final int HORIZONTAL_DIALOG_UNIT_PER_CHAR = 4;
    /**
     * Converts the given vertical dialog units to pixels.
     *
     * @param fm the font metrics
     * @param dialogUnits the vertical dialog units
     * @return the number of pixels
     */
    public static int convertVerticalDLUsToPixels(FontMetrics fm, int dialogUnits) {
        // Round to the nearest pixel
        return (fm.getHeight() * dialogUnits + VERTICAL_DIALOG_UNITS_PER_CHAR / 2)
                / VERTICAL_DIALOG_UNITS_PER_CHAR;
    }
    /**
     * Converts the given horizontal dialog units to pixels.
     *
     * @param fm the font metrics
     * @param dialogUnits the horizontal dialog units
     * @return the number of pixels
     */
    public static int convertHorizontalDLUsToPixels(FontMetrics fm, int dialogUnits) {
        // Round to the nearest pixel
        return (fm.getAverageCharWidth() * dialogUnits + HORIZONTAL_DIALOG_UNIT_PER_CHAR / 2)
                / HORIZONTAL_DIALOG_UNIT_PER_CHAR;
    }

    // The configuration of this dialog.
    private Configuration config;

    // Holder of the contents and functional buttons of the wizard.
    private Shell shell;
    // The font metrics to use for determining pixel sizes.
    private FontMetrics fontMetrics;

    // Holds the title and message.
    private Title titleArea;

    /**
     * Parent of every page control. It must exist before addPages and showPage run.
     */
    private Composite pageArea;

    private Button backButton, defaultButton, cancelButton;

    // The image shown in the title area.
    private Image banner;
    // The images of the shell.
    private Image[] icons;

    // The list of all wizard pages.
    private List pages = new ArrayList();
    // The current page.
    private IPage currentPage;

    public WizardDialog(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Creates the contents and functional buttons of this dialog.
     *
     * @param display the non-null Display of the wizard UI
     */
    public void create(Display display) {
        shell = new Shell(display, SWT.BORDER | SWT.CLOSE | SWT.TITLE);

        // Close is vetoed and routed to close(). Dispose frees the banner and the shell icons.
        Listener listener = new Listener() {
            public void handleEvent(Event event) {
                if ( SWT.Close == event.type )
                    WizardDialog.this.onClose(event);
                else
                    WizardDialog.this.onDispose();
            }
        };

        // config.getIcon() is a comma-separated list of classpath resource paths.
        setupShell(shell);
        shell.addListener(SWT.Close, listener);
        shell.addListener(SWT.Dispose, listener);

        FillLayout layout = new FillLayout();
        shell.setLayout(layout);

        createContents(shell);
        updateButtons();
    }

    /**
     * Prepare the shell specified, after it was just created.
     * <p>
     * This allows for initial, global configuration of the shell.  This method
     * implementation will set the images on the shell.
     * </p>
     *
     * @param shell The shell to setup.  Must not be <code>null</code>.
     */
    protected void setupShell(Shell shell) {
        String images = config.getIcon();
        if ( null == images || 0 == images.length() )
            return;

        // Tokens are trimmed in createImage. Tokens that fail to load are skipped without stopping
        // the loop.
        StringTokenizer tokens = new StringTokenizer(images, ",");
        if ( !tokens.hasMoreTokens() )
            return;

        List imageList = new ArrayList(4);
        Display display = shell.getDisplay();
        while ( tokens.hasMoreTokens() ) {
            String path = tokens.nextToken();
            Image image = createImage(display, path);

            if ( null != image )
                imageList.add(image);
        }

        // Images are set only if at least one loaded. The array is kept so onDispose can free it.
        if ( imageList.size() > 0 ) {
            icons = new Image[imageList.size()];
            imageList.toArray(icons);
            shell.setImages(icons);
        }
    }

    protected Image createImage(Display display, String path) {
        Image image = null;

        if ( null != path ) {
            path = path.trim();
            if ( path.length() > 0 ) {
                // The leading "/" resolves the path from the classpath root rather than from this
                // class's package.
                InputStream image_in = getClass().getResourceAsStream( "/" + path);
                if ( null != image_in ) {
                    // Any decoding failure is printed and yields null. The stream is closed in
                    // every case.
                    try {
                        image = new Image(display, image_in);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            image_in.close();
                        } catch (IOException ignore) {}
                    }
                }
            }
        }

        return image;
    }

    /**
     * Closes the dialog at once if the last page is shown. Otherwise the user
     * is asked to confirm the cancellation; a started process is suspended
     * while asking. On confirmation the configuration is cancelled and either
     * the last page is shown (process started) or the dialog is closed.
     *
     * @return <code>true</code> if cancelled or closed; Or <code>false</code> otherwise.
     */
    public boolean close() {
        // If the last page has already been reached, just close it.
        if (isFinished()) {
            hardClose();
            return true;
        }

        // A running process is paused while the question is open and resumed if the user answers
        // No.
        boolean needLoopback = config.isStarted();
        if (needLoopback)
            config.suspend();

        MessageBox msgbox = new MessageBox( shell, SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.YES | SWT.NO );
        msgbox.setText( Messages.Cancel_title );
        msgbox.setMessage( Messages.Cancel_msg );

        // With no pages, indexOf(null) and size() - 1 are both -1. isFinished is then true and the
        // branch above closes at once, so pages.get below never sees an empty list.
        if ( SWT.YES == msgbox.open() ) { // User sure to cancel now.
            config.cancel();

            // A started process is not closed here. The last page is shown instead, and its Finish
            // button closes the dialog.
            if (needLoopback)
                // Show the last page.
                showPage( (IPage)pages.get(pages.size() - 1) );
            else
                hardClose();

            return true;
        } else { // User not sure to cancel.
            if (needLoopback)
                config.resume();

            return false;
        }
    }

    /**
     * Displays the given page.
     */
    public void showPage(IPage page) {
        // Do nothing if page is null.
        if (null == page || page == currentPage)
            return;

        // Ask the current page if it ready to leave.
        if (currentPage != null && !currentPage.commit())
            return;

        // Create the page if it is never created before.
        if (page.getControl() == null)
            page.createControl(pageArea);

        // Show the new page and hide the old one.
        IPage oldPage = currentPage;
        // Reached only after the old page's commit accepted, so a refusing commit leaves the
        // current page unchanged. The new page is shown before the old one is hidden.
        currentPage = page;
        currentPage.setVisible(true);
        if (oldPage != null)
            oldPage.setVisible(false);

        // Layout for wizard page.
        pageArea.layout();

        // Refreshes the title area and the buttons for the new page.
        update();
    }

    /**
     * Pages are disposed before the shell. Disposing the shell fires the Dispose listener, which
     * frees the images.
     */
    protected void hardClose() {
        for (int i = 0; i < pages.size(); i++)
            ((IPage)pages.get(i)).dispose();

        if ( null != shell && !shell.isDisposed() )
            shell.dispose();
    }

    /**
     * Instantiates the pages whose class names are given by the configuration.
     */
    protected void addPages() {
        // Each name must be an IPage class with a public no-argument constructor. Failures are
        // printed and skipped, so the list may be shorter than the names, but order is kept.
        String[] pageClassNames = config.getPages();
        for (int i = 0; i < pageClassNames.length; i++) {
            try {
                IPage page = (IPage) Class.forName( pageClassNames[i] ).newInstance();
                page.setWizardDialog(this);
                pages.add( page );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns this dialog's shell.
     *
     * @return the Shell of this dialog
     */
    public Shell getShell() { return this.shell; }

    /**
     * Fields are nulled so a second call does nothing.
     */
    protected void onDispose() {
        if ( null != banner ) {
            banner.dispose();
            banner = null;
        }

        if ( null != icons ) {
            for ( int i = 0; i < icons.length; i++ )
                icons[i].dispose();
            icons = null;
        }
    }

    /**
     * Responds to a user attempting to close this dialog.
     */
    protected void onClose(Event event) {
        // The shell is never closed directly. Only hardClose disposes it.
        event.doit = false;  // don't close now
        close();
    }

    /**
     * Returns 0 until createContents has measured the font.
     */
    protected int convertVerticalDLUsToPixels(int dlus) {
        if (fontMetrics == null)
            return 0;

        return convertVerticalDLUsToPixels(fontMetrics, dlus);
    }
    protected int convertHorizontalDLUsToPixels(int dlus) {
        if (fontMetrics == null)
            return 0;

        return convertHorizontalDLUsToPixels(fontMetrics, dlus);
    }

    /**
     * Order matters. Font metrics must be read before createButtonArea, or every DLU conversion
     * returns 0. Pages come last, because showPage updates the title area and the buttons.
     */
    protected Control createContents(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;

        top.setLayout(layout);

        // The GC is needed only to read the font metrics and is released at once.
        GC gc = new GC(top);
        fontMetrics = gc.getFontMetrics();
        gc.dispose();

        createTitleArea(top);

        Label separator = new Label(top, SWT.SEPARATOR|SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createDialogArea(top);

        separator = new Label(top, SWT.SEPARATOR|SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createButtonArea(top);

        addPages();

        if ( pages.size() > 0 )
            showPage( (IPage)pages.get(0) );

        return top;
    }

    protected Control createTitleArea(Composite parent) {
        titleArea = new Title(parent);
        GridData d = new GridData(GridData.FILL_HORIZONTAL);
        titleArea.setLayoutData(d);

        banner = createImage( parent.getDisplay(), config.getBanner() );
        if ( null != banner )
            titleArea.setImage(banner);

        return titleArea;
    }

    /**
     * Creates and returns the contents of this wizard's dialog area.
     *
     * @param parent the parent composite to contain the dialog area
     * @return the dialog area control
     */
    protected Control createDialogArea(Composite parent) {
        pageArea = new Composite(parent, SWT.NONE);
        pageArea.setLayout(new PageLayout());
        pageArea.setLayoutData(new GridData(GridData.FILL_BOTH));

        return pageArea;
    }

    /**
     * Creates and lays out the button bar at the bottom of the dialog.
     */
    protected Control createButtonArea(Composite parent) {
        Composite buttonbar = new Composite(parent, SWT.NONE);
      // create a layout with spacing and margins appropriate for the font size.
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        // Example: an average char width of 6 with 7 DLUs gives (42 + 2) / 4 = 11 px. A font
        // height of 16 with 6 DLUs gives (96 + 4) / 8 = 12 px.
        layout.marginWidth = convertHorizontalDLUsToPixels(HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(VERTICAL_MARGIN);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = convertVerticalDLUsToPixels(VERTICAL_SPACING);
        buttonbar.setLayout(layout);

        GridData d = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
        buttonbar.setLayoutData(d);

        // Add the buttons to the button bar.
        createButtonsForButtonBar(buttonbar);

        return buttonbar;
    }

    protected void setButtonLayoutData(Button button) {
        GridData d = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int minimumWidth = convertHorizontalDLUsToPixels(BUTTON_WIDTH);
        // The width is at least BUTTON_WIDTH DLUs; with an average char width of 6 that is (336 +
        // 2) / 4 = 84 px. The hint is computed from the label at creation; later setText calls do
        // not recompute it.
        d.widthHint = Math.max(minimumWidth, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);

        Object userData = button.getData();
        // horizontalSpacing is 0, so this indent is the only gap before Cancel.
        if ( userData instanceof Integer &&
                CANCEL_ID == ((Integer)(userData)).intValue() )
            d.horizontalIndent = convertHorizontalDLUsToPixels(HORIZONTAL_SPACING);

        button.setLayoutData(d);
    }

    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        // The id is read back in the selection listener to dispatch to buttonPressed.
        button.setData(new Integer(id));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                WizardDialog.this.buttonPressed((Integer) event.widget.getData());
            }
        });

        if (defaultButton) {
            Shell shell = parent.getShell();
            if (shell != null)
                shell.setDefaultButton(button);
        }

        setButtonLayoutData(button);

        return button;
    }

    /**
     * Creates the Back, Next and Cancel buttons at the
     * bottom of this wizard.
     *
     * @param parent the parent composite to contain the button bar
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // Creation order sets the left-to-right order in the bar.
        backButton = createButton( parent, BACK_ID, Messages.Button_back, false );

        defaultButton = createButton( parent, OK_ID, Messages.Button_next, true );

        cancelButton = createButton( parent, CANCEL_ID, Messages.Button_cancel, false );
    }

    protected void update() {
        updateTitleBar();
        updateButtons();
    }

    /**
     * Updates title bar with data from current page.
     */
    protected void updateTitleBar() {
        String title = null;
        String message = null;
        if ( currentPage != null ) {
            title = currentPage.getTitle();
            message = currentPage.getMessage();
        }

        titleArea.setTitle(title);
        titleArea.setMessage(message);
    }

    /**
     * Updates buttons using data from current page.
     */
    public void updateButtons() {
        // With no page shown, only Cancel is usable.
        if (currentPage == null) {
            cancelButton.setEnabled(true);
            defaultButton.setEnabled(false);
            backButton.setVisible(false);
        } else {
            int last = pages.size() - 1;
            int curr = pages.indexOf(currentPage);

            // Back never appears on the first or last page. On middle pages the page decides.
            if ( 0 < curr && curr < last ) // not the first or last page
                backButton.setVisible( currentPage.isButtonVisible(BACK_ID) );
            else
                backButton.setVisible(false);

            // On the last page the default button is always enabled and reads Finish.
            if ( curr == last ) { // the last page
                cancelButton.setEnabled(false);
                defaultButton.setEnabled(true);
                defaultButton.setText(Messages.Button_finish);
            } else {
                // Cancel is disabled once the configuration reports finished.
                cancelButton.setEnabled(!config.isFinished());

                // A null text from the page means the default Next label.
                String buttonText = currentPage.getButtonText(OK_ID);
                defaultButton.setEnabled( currentPage.canFlipToNextPage() );
                defaultButton.setText(null == buttonText ?
                        Messages.Button_next : buttonText);
            }
        }
    }

    /**
     * Performs the action from a pressed button.
     */
    protected void buttonPressed(int buttonId) {
        // On the last page OK acts as Finish. close() then sees isFinished and closes without
        // asking.
        if ( OK_ID == buttonId ) {
            if ( isFinished() ) {
                // Ask the current page if it ready to finish.
                if ( currentPage != null && !currentPage.commit() )
                    return;

                close();
            } else {
                // Go to the next page
                IPage page = getNextPage(currentPage);

                if (page != null)
                    showPage(page);
            }
        } else if ( WizardDialog.BACK_ID == buttonId ) {
            // Back to the previous page
            IPage page = getPreviousPage();

            if (page != null)
                showPage(page);
        } else if ( WizardDialog.CANCEL_ID == buttonId ) {
            close();
        }
    }

    /**
     * Also true when there are no pages and no current page, since -1 == -1.
     */
    protected boolean isFinished() {
        return pages.indexOf(currentPage) == pages.size() - 1;
    }

    /**
     * @return the <code>IPage</code> this dialog is working on to allow clients access
     * to it and the controls contained in it.
     */
    public IPage getCurrentPage() { return currentPage; }

    /**
     * Returns the next page of the one given.
     */
    public IPage getNextPage(IPage page) {
        // Returns null for a page not in the list and for the last page.
        int index = pages.indexOf(page);

        return index != -1 && index != pages.size() - 1 ?
            (IPage)pages.get(index + 1) : null;
    }

    protected IPage getPreviousPage() {
        int index = pages.indexOf(currentPage);
        // Returns null on the first page or when the current page is not in the list.
        return index < 1 ? null : (IPage)pages.get(index - 1);
    }

    /**
     * Lays out the control of the current page inside the page area,
     * leaving the given margins.
     */
    protected class PageLayout extends Layout {
        public int marginWidth = 12;
        public int marginHeight = 8;
        public int minimumWidth = 0;
        public int minimumHeight = 0;

        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            // When both hints are given they are returned unchanged.
            if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT)
                return new Point(wHint, hHint);

            Point size = null;
            Control[] children = composite.getChildren();
            // The size is the largest child size plus margins on both sides. Example: 300x200 with
            // the default margins gives 324x216.
            if (children.length > 0) {
                size = new Point(0, 0);
                for (int i = 0; i < children.length; i++) {
                    Point csize = children[i].computeSize(wHint, hHint, flushCache);
                    size.x = Math.max(size.x, csize.x);
                    size.y = Math.max(size.y, csize.y);
                }

                size.x += marginWidth * 2;
                size.y += marginHeight * 2;
            } else {
                // With no children the current client area is reported.
                Rectangle rect = composite.getClientArea();
                size = new Point(rect.width, rect.height);
            }

            size.x = Math.max(size.x, minimumWidth);
            size.y = Math.max(size.y, minimumHeight);

            // A single given hint overrides its dimension, even below the minimums.
            if (wHint != SWT.DEFAULT) size.x = wHint;
            if (hHint != SWT.DEFAULT) size.y = hHint;

            return size;
        }

        protected void layout(Composite composite, boolean flushCache) {
            // Only the current page's control is placed. Hidden pages keep their old bounds.
            if ( null == currentPage ) return;
            Control control = currentPage.getControl();
            if ( null == control || control.isDisposed() ) return;

            Rectangle rect = composite.getClientArea();
            rect.x += marginWidth;
            rect.y += marginHeight;
            // Example: a 400x300 client area gives bounds (12, 8, 376, 284).
            rect.width  -= marginWidth * 2;
            rect.height -= marginHeight * 2;

            control.setBounds(rect);
        }
    }
}
