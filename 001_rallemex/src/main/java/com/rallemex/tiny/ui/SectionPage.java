/*
 * Shows the installable sections as a check tree with a description panel beside it, and turns the
 * user's checks into section selections. The tree is built recursively from the configuration's
 * sections, with required sections in bold and parents expanded. The page never keeps its own
 * check marks. After each check change, it marks the clicked section and all its descendants as
 * selected or not, then recomputes every item's check and gray state from the configuration's set
 * of install sections. Selecting an item without toggling its box shows that section's
 * description.
 */
package com.rallemex.tiny.ui;

import com.rallemex.tiny.Configuration;
import com.rallemex.tiny.Section;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SectionPage extends WizardPage
{
    private Tree    tree;
    /**
     * Created lazily for required items and released in dispose.
     */
    private Font    boldFont;
    private Label   description;
    /**
     * The section whose description is showing, used to skip redundant updates.
     */
    private Section selection;

    public void dispose()
    {
        if( boldFont != null )
        {
            boldFont.dispose();
            boldFont = null;
        }
    }

    public String getMessage()
    {
        return Messages.format( Messages.Section_msg, getConfiguration().getApplicationName() );
    }

    public String getTitle()
    {
        return Messages.Section_title;
    }

    public void createControl( Composite parent )
    {
        Composite panel = new Composite( parent, SWT.NULL );

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        panel.setLayout( layout );

        Label label = new Label( panel, SWT.WRAP );
        label.setText( Messages.Section_text );

        GridData data = new GridData( GridData.FILL_HORIZONTAL );
        data.horizontalSpan = 2;
        label.setLayoutData( data );

        Composite sectionTree = new Composite( panel, SWT.NULL );
        layout = new GridLayout();
        layout.marginTop = 5;
        layout.marginHeight = 0;
        sectionTree.setLayout( layout );
        sectionTree.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        tree = new Tree( sectionTree, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK );
        tree.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        Group desc = new Group( panel, SWT.NULL );
        desc.setLayout( new GridLayout() );
        data = new GridData( GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL );
        data.widthHint = 160;

        desc.setLayoutData( data );
        desc.setText( Messages.Section_desc_title );

        description = new Label( desc, SWT.WRAP );
        description.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        Listener listener = new Listener()
        {
            public void handleEvent( Event event )
            {
                onSelectionChanged( event );
            }
        };

        // initSections needs the tree and the description label created above, so it must run
        // after them.
        initSections();

        tree.addListener( SWT.Selection, listener );

        setControl( panel );
    }

    protected void initSections()
    {
        Configuration configuration = getConfiguration();
        // Without a configuration the tree stays empty.
        if( configuration == null )
            return;

        Section[] sections = configuration.getSections();
        if( sections.length > 0 )
        {
            initSection( null, sections );
            updateStates();
            // The first top-level section starts selected with its description shown; sections[0]
            // is the data of item 0 because items are created in array order.
            TreeItem item = tree.getItem( 0 );
            if( item != null )
            {
                tree.setSelection( item );
                tree.showSelection();
                selection = sections[ 0 ];
                String value = selection.getDescription();
                description.setText( value == null ? "" : value );
            }
        }
    }

    protected void initSection( TreeItem parentItem, Section[] sections )
    {
        if( sections.length > 0 )
        {
            for( int i = 0; i < sections.length; i++ )
            {
                Section section = sections[ i ];
                TreeItem item;
                if( parentItem == null )
                {
                    item = new TreeItem( tree, SWT.NULL );
                }
                else
                {
                    item = new TreeItem( parentItem, SWT.NULL );
                }
                item.setText( section.getLabel() );
                item.setData( section );

                if( section.isRequired() )
                {
                    // Required sections are shown in bold, but their check state still comes from
                    // the install set.
                    item.setFont( getBoldFont() );
                }

                initSection( item, section.getChildren() );
            }

            // Expanded after its children exist, so the whole tree opens fully expanded.
            if( parentItem != null )
                parentItem.setExpanded( true );
        }
    }

    protected void updateStates()
    {
        updateState( null, getConfiguration().getInstallSections() );
    }

    // Sets check and gray marks bottom-up from the children's states.
    protected void updateState( TreeItem parentItem, Set installSections )
    {
        boolean checked = false;
        boolean grayed = false;
        // Children are processed first, and their final states feed checked (any child checked)
        // and grayed (any child unchecked or partly checked).
        int leaf = parentItem == null ? tree.getItemCount() : parentItem.getItemCount();
        if( leaf > 0 )
        {
            TreeItem[] items = parentItem == null ? tree.getItems() : parentItem.getItems();
            for( int i = 0; i < items.length; i++ )
            {
                TreeItem item = items[ i ];
                updateState( item, installSections );
                checked |= item.getChecked();
                grayed |= item.getChecked() ? item.getGrayed() : true;
            }
        }

        if( parentItem != null )
        {
            if( leaf == 0 )
            {
                parentItem.setGrayed( false );
                // A leaf is checked exactly when its section is in the install set, and is never
                // gray.
                parentItem.setChecked( installSections.contains( parentItem.getData() ) );
            }
            else
            {
                Section section = ( Section )parentItem.getData();
                if( installSections.contains( section ) )
                {
                    parentItem.setChecked( true );
                    // A parent in the install set is checked, and grayed when any descendant is
                    // not fully checked.
                    parentItem.setGrayed( grayed );
                }
                else
                {
                    // A parent not in the set shows checked when it has no resources of its own
                    // and any child is checked; otherwise it stays unchecked. For example, two
                    // leaves with one in the set give checked true and grayed true, so a
                    // resource-free parent shows a gray check.
                    if( section.getResources().length == 0 )
                    {
                        parentItem.setChecked( checked );
                    }
                    else
                    {
                        parentItem.setChecked( false );
                    }

                    parentItem.setGrayed( checked && grayed );
                }
            }
        }
    }

    protected void onSelectionChanged( Event event )
    {
        if( event.item == null )
            return;

        if( event.detail == SWT.CHECK )
        {
            TreeItem item = ( TreeItem )event.item;
            Section section = ( Section )item.getData();

            if( item.getGrayed() )
            {
                // Clicking a gray item selects its whole subtree rather than clearing it.
                update( section, true );
            }
            else
            {
                update( section, item.getChecked() );
            }
            // Recomputes every mark from the configuration's install set rather than trusting the
            // toggled box.
            updateStates();
        }
        else
        {
            TreeItem item = ( TreeItem )event.item;
            Section section = ( Section )item.getData();
            // Ignores items with no section data, and reselection of the section already shown.
            if( section != null && section != selection )
            {
                selection = section;
                String value = section.getDescription();
                description.setText( value == null ? "" : value );
            }
        }
    }

    /**
     * Applies the same selection to the section and, recursively, to every descendant.
     */
    protected void update( Section section, boolean selected )
    {
        section.setSelected( selected );

        Section[] sections = section.getChildren();
        for( int i = 0; i < sections.length; i++ )
        {
            update( sections[ i ], selected );
        }
    }

    protected Font getBoldFont()
    {
        if( boldFont == null )
        {
            // Copies the tree font's data with bold style set, so the bold font matches the tree's
            // face and size.
            FontData[] data = tree.getFont().getFontData();
            for( int i = 0; i < data.length; i++ )
            {
                if( data[ i ] != null )
                {
                    data[ i ].setStyle( SWT.BOLD );
                }
            }
            boldFont = new Font( tree.getDisplay(), data );
        }
        return boldFont;
    }

}
