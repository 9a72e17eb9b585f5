/*
 * Tracks progress as counts of done and total items. Each setter notifies only on a change and
 * passes both the old and new value, so listeners can show progress such as 3 of 10.
 */
package com.alsator.p865.valueObjects;

public class ContainerSynchronization extends ContainerBase
{
    // Constants

    public static final String PropertyCountItemsDone = "countItemsDone";
    public static final String PropertyCountItemsTotal = "countItemsTotal";

    // Private

    private Integer _countItemsDone;
    private Integer _countItemsTotal;

    // Accessors

    public Integer getCountItemsDone()
    {
        return _countItemsDone;
    }

    public void setCountItemsDone(Integer countItemsDone)
    {
        Integer oldCountItemsDone = _countItemsDone;
        if (countItemsDone != oldCountItemsDone)
        {
            _countItemsDone = countItemsDone;

            notify(PropertyCountItemsDone, oldCountItemsDone, _countItemsDone);
        }
    }

    public Integer getCountItemsTotal()
    {
        return _countItemsTotal;
    }

    public void setCountItemsTotal(Integer countItemsTotal)
    {
        Integer oldCountItemsTotal = _countItemsTotal;
        if (countItemsTotal != oldCountItemsTotal)
        {
            _countItemsTotal = countItemsTotal;

            notify(PropertyCountItemsTotal, oldCountItemsTotal, _countItemsTotal);
        }
    }
}
