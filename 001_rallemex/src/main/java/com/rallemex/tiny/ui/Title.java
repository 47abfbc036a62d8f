/*
 * Draws a white header strip with a bold title, a wrapped message below it and an optional image
 * at the top right. onPaint fills the whole client area white and draws the image, while the
 * nested layout places both labels in the space left of the image. The bold title font is derived
 * from the widget's font, rebuilt when that font changes, and released when the title label is
 * disposed.
 */
package com.rallemex.tiny.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;

public class Title extends Composite
{
    private Label   title;
    private Label   message;
    private Image   image;
    private Font    boldFont;
    private Color   background;

    public Title( Composite parent )
    {
        // NO_BACKGROUND leaves clearing to onPaint, which fills the client area itself.
        super( parent, SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND );

        // A system color, so it is not disposed here.
        background = parent.getDisplay().getSystemColor( SWT.COLOR_WHITE );

        message = new Label( this, SWT.WRAP );
        message.setBackground( background );

        title = new Label( this, SWT.WRAP );
        title.setBackground( background );
        title.setFont( getBoldFont() );

        Listener listener = new Listener()
        {
            public void handleEvent( Event event )
            {
                if( SWT.Paint == event.type )
                {
                    onPaint( event );
                }
                else
                {
                    onDispose( event );
                }
            }
        };

        addListener( SWT.Paint, listener );
        // The dispose listener sits on the title label, which is disposed with this composite, and
        // frees the bold font at that point.
        title.addListener( SWT.Dispose, listener );

        setLayout( new TitleLayout() );
    }

    public Point computeSize( int wHint, int hHint, boolean changed )
    {
        checkWidget();
        Point size = new Point( 0, 0 );
        if( image != null )
        {
            Rectangle bounds = image.getBounds();
            size.x = bounds.width;
            size.y = bounds.height;
        }

        // Without an image, or with a zero-size one, the preferred size falls back to 32 by 32;
        // explicit hints replace either side.
        if( size.x == 0 )
            size.x = 32;

        if( size.y == 0 )
            size.y = 32;

        if( wHint != SWT.DEFAULT )
            size.x = wHint;

        if( hHint != SWT.DEFAULT )
            size.y = hHint;

        return size;
    }

    public void setImage( Image image )
    {
        // Setting the same image again skips the redraw.
        if( this.image == image )
        {
            return;
        }
        this.image = image;
        redraw();
    }

    public void setTitle( String title )
    {
        this.title.setText( title == null ? "" : title );
    }

    public void setMessage( String message )
    {
        this.message.setText( message == null ? "" : message );
    }

    protected void onDispose( Event event )
    {
        if( boldFont != null )
        {
            boldFont.dispose();
            boldFont = null;
        }
    }

    public void setFont( Font font )
    {
        super.setFont( font );

        // The old bold font is freed and a new one is derived from the new font, so the title
        // keeps the face and size of the widget font.
        if( boldFont != null )
        {
            boldFont.dispose();
            boldFont = null;
        }

        if( title != null )
        {
            title.setFont( getBoldFont() );
        }
    }

    protected void onPaint( Event event )
    {
        GC gc = event.gc;
        Rectangle bounds = getClientArea();

        gc.setBackground( background );
        gc.fillRectangle( bounds );

        Rectangle imageRect = null;

        if( image != null )
        {
            imageRect = image.getBounds();

            // The image is anchored to the top-right corner of the client area.
            int xPos = bounds.x + bounds.width - imageRect.width;
            int yPos = bounds.y;
            gc.drawImage( image, xPos, yPos );
        }
    }

    protected Font getBoldFont()
    {
        if( boldFont == null )
        {
            FontData[] data = getFont().getFontData();
            for( int i = 0; i < data.length; i++ )
            {
                if( data[ i ] != null )
                {
                    data[ i ].setStyle( SWT.BOLD );
                }
            }
            boldFont = new Font( getDisplay(), data );
        }
        return boldFont;
    }

    private class TitleLayout extends Layout
    {

        protected Point computeSize( Composite composite, int wHint, int hHint, boolean changed )
        {
            if( wHint != SWT.DEFAULT && hHint != SWT.DEFAULT )
                return new Point( wHint, hHint );

            // Unless both hints are given, the size is 100 by 40, widened by the image width and
            // raised to the image height: a 64 by 64 image gives 164 by 64.
            Point size = new Point( 100, 40 );

            if( image != null )
            {
                Rectangle r = image.getBounds();
                if( size.y < r.height )
                {
                    size.y = r.height;
                }
                size.x += r.width;
            }

            return size;
        }

        protected void layout( Composite composite, boolean changed )
        {
            Rectangle bounds = composite.getClientArea();

            int xPos = bounds.x + bounds.width;
            // xPos becomes the image's left edge, and yPos, half the client height, is used as
            // each label's height.
            int yPos = bounds.y + bounds.height / 2;

            if( image != null )
            {
                Rectangle imageSize = image.getBounds();
                xPos -= imageSize.width;
            }

            if( title != null )
            {
                int leftIndent = 18;
                // With a 500 by 70 client area at 0,0 and an image 60 wide, xPos is 440 and yPos
                // is 35. The title then gets position 18,9 and size 420 by 35, and the message
                // gets 28,30 and size 410 by 35.
                title.setBounds( bounds.x + leftIndent, bounds.y + 9, xPos - leftIndent - 2, yPos );
            }

            if( message != null )
            {
                int leftIndent = 28;
                message.setBounds( bounds.x + leftIndent, bounds.y + 30, xPos - leftIndent - 2, yPos );
            }
        }

    }
}
