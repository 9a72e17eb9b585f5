/*
 * A folder with a search term. setTerm passes the old and new term to notify, but only when the
 * new reference differs from the stored one.
 */
package com.alsator.p865.valueObjects;

public class ContainerSearch extends ContainerFolder
{
    // Constants

    public static final String PropertyTerm = "term";

    // Private

    private String _term;

    // Accessors

    public String getTerm()
    {
        return _term;
    }

    public void setTerm(String term)
    {
        String oldTerm = _term;
        if (term != oldTerm)
        {
            _term = term;

            notify(PropertyTerm, oldTerm, _term);
        }
    }
}
