package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.xmledit.cmd.attribute.SetAttribute.ListItem;

/**
 * Base class of choices whose items take time to collect (for example, the
 * IDs of a document which must first be loaded). The items are collected by
 * {@link #doLoadItems} the first time choices are asked for, then kept.
 */
public abstract class SlowChoicesBase implements AutoCompletion.SlowChoices
{
    /**
     * Fixed at construction. It selects between the minimal and the simple choice list.
     */
    private final boolean preferMinimalChoices;

    // null => not loaded yet; a subclass sets it back to null to have the items collected again.
    protected ListItem[] items;

    /**
     * @param preferMinimalChoices if true, only the items starting with the
     * typed prefix are listed; otherwise all the items are listed and the
     * first one starting with the prefix is suggested.
     */
    protected SlowChoicesBase(boolean preferMinimalChoices)
    {
        this.preferMinimalChoices = preferMinimalChoices;
    }

    /**
     * Only the minimal list depends on the typed prefix. The simple list holds every item whatever
     * the prefix.
     */
    public boolean choiceListDependsOnPrefix()
    {
        return preferMinimalChoices;
    }

    public void getChoices(String prefix, AutoCompletion.ChoiceList result)
    {
        // Without a monitor, the first load runs with no progress reporting.
        getChoices(prefix, result, null);
    }

    public void getChoices(String prefix, AutoCompletion.ChoiceList result,
                           ProgressMonitor monitor)
    {
        // Items are collected once and reused for every later prefix, until a subclass resets the
        // field to null.
        if (items == null) {
            items = loadItems(monitor);
        }

        if (preferMinimalChoices) {
            AutoCompletion.minimalChoiceList(items, prefix, result);
        } else {
            AutoCompletion.simpleChoiceList(items, prefix, result);
        }
    }

    private ListItem[] loadItems(ProgressMonitor monitor)
    {
        if (monitor != null) {
            monitor.start();
        }

        // The monitor is stopped even if doLoadItems throws. In that case items stays null, so the
        // next call loads again.
        try {
            return doLoadItems(monitor);
        } finally {
            if (monitor != null) {
                monitor.stop();
            }
        }
    }

    /**
     * Collects the items, reporting progress to <code>monitor</code>, which
     * may be null. Never returns null.
     */
    protected abstract ListItem[] doLoadItems(ProgressMonitor monitor);
}
