/*
 * Describes one revision of a resource by path, date, creator, size and label.
 */
package com.obdelio.xmleditapp.vdrive;

import java.util.Date;

public interface Revision
{
    public String getPath();

    public Date getDate();
    public String getCreator();

    public long getSize();

    public String getLabel();
}
