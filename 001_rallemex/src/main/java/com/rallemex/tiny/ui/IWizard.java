/*
 * Lets a page ask which page follows a given page.
 */
package com.rallemex.tiny.ui;

public interface IWizard
{
    public IPage  getNextPage ( IPage page );

}
