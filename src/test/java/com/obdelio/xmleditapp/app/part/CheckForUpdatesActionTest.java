package com.obdelio.xmleditapp.app.part;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class CheckForUpdatesActionTest
{
    /**
     * The update info is shown as HTML and its links are opened on click:
     * by default it is read over HTTPS, not plain HTTP.
     */
    @Test
    public void updateInfoReadOverHTTPSByDefault() throws Exception
    {
        Field field = CheckForUpdatesAction.class.getDeclaredField("CHECKED_URI");
        field.setAccessible(true);
        String checkedURI = (String) field.get(null);

        assertTrue(checkedURI, System.getProperty("XXE_UPDATE_LOCATION") != null ||
                   checkedURI.startsWith("https://"));
    }
}
