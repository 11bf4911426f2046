/*
 * Preference for the quick-start cache: clear empties cache/start under the user preferences
 * directory, and apply clears it whenever the preference state is off. A missing directory counts
 * as already cleared and returns true.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.CachePreference;

import java.io.File;

final class QuickStartCachePref extends CachePreference
{
   public QuickStartCachePref(DesktopApp app)
   {
      super(app, "quickStartCache", 
            Msg.msg("quickStartCache.label"), true);
   }

   public boolean clear()
   {
      File quickStartDir = ((DesktopApp) app).getUserPreferencesFile(
         "cache", "start");

      if (quickStartDir != null && quickStartDir.isDirectory())
         return FileUtil.doEmptyDir(quickStartDir);
      else
         return true;
   }

   public void apply(Preferences prefs)
   {
      if (!getState(prefs))
         clear();
   }
}
