/*
 * Global switch deciding whether an image URL is loaded in the background: NO never, YES always,
 * and REMOTE_IMAGES_ONLY for anything but file URLs. REMOTE_IMAGES_ONLY is also the default and
 * what a null setting restores.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.URLUtil;

import java.net.URL;

public
enum AsyncImageLoading
{
    NO,
    YES,
    REMOTE_IMAGES_ONLY;

    private static AsyncImageLoading preference;

    public static final
    void setPreference(AsyncImageLoading preference)
    {
        if (preference == null) {
            preference = REMOTE_IMAGES_ONLY;
        }
        AsyncImageLoading.preference = preference;
    }

    public static final
    AsyncImageLoading getPreference()
    {
        return preference;
    }

    public static final
    boolean isPreferredFor(URL imageURL)
    {
        switch (preference) {
            case REMOTE_IMAGES_ONLY:
                // For example, an http URL returns true here and a file URL returns false.
                return !URLUtil.isFileURL(imageURL);

            case YES:
                return true;

            default: //NO
                return false;
        }
    }

    static {
        preference = REMOTE_IMAGES_ONLY;
    }
}
