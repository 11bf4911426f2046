package com.obdelio.xmleditapp.upload;

import com.obdelio.xmledit.util.URLUtil;

import java.net.URL;

/**
 * Subclasses implement doUpload; the invoker, if set, is told of progress and may stop the upload.
 */
public abstract class Upload
{
   // ---------------------------------------------------------------------
   // Fields
   // ---------------------------------------------------------------------
   
   // True if the user is allowed to interact, e.g., type
   // user name and password.
   //
   // Default is true.
   protected boolean interactive = true;

   // ---------------------------------------------------------------------

   private UploadInvoker invoker = null;
   
   // ---------------------------------------------------------------------
   // Creation/initialization
   // ---------------------------------------------------------------------

   protected Upload()
   {
   }

   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------

   public void setInteractive(boolean yesNo)
   {
      interactive = yesNo;
   }   

   public boolean isInteractive() { return interactive; }

   // ---------------------------------------------------------------------
   
   public void setInvoker(UploadInvoker invoker)
   {
      this.invoker = invoker;
   }

   public UploadInvoker getInvoker() { return invoker; }
   
   // ---------------------------------------------------------------------
   
   // Uploads local or remote resources to a remote container.
   //
   // This is typically done in a thread separated from the UI
   // thread.
   //
   // Return an error message.
   public String upload(URL[] urls)
   {
      return upload(urls, false);
   }

   // Uploads local or remote resources to a remote container.
   //
   // This is typically done in a thread separated from the UI
   // thread.
   //
   // Return an error message.
   public String upload(URL[] urls, boolean ignoreMissingSources)
   {
      // endUpload is not reached if doUpload throws.
      beginUpload();
      String errorMessage = doUpload(urls, ignoreMissingSources);
      endUpload();
      
      return errorMessage;
   }

   protected void beginUpload()
   {
      if (invoker != null)
         invoker.beginUpload();
   }

   /**
    * Returns a message when the invoker asks to stop, null to go on. i is zero-based and n is the
    * number of pairs.
    */
   protected String uploading(URL sourceUrl, URL targetUrl, int i, int n)
   {
      if (invoker != null)
      {
         if (!invoker.uploading(sourceUrl, targetUrl, i, n))
         {
            return Msg.msg("interruptedByUser");
         }
      }

      return null;
   }

   /**
    * Returns null to skip the missing source and go on, or a message to abort.
    */
   protected String missingSource(URL sourceUrl)
   {
      if (invoker != null)
      {
         if (!invoker.missingSource(sourceUrl))
         {
            return Msg.msg("interruptedByUser");
         }
      }
      
      return null;
   }

   public static final String uploadingMessage(URL sourceUrl, URL targetUrl, 
                                               int i, int n)
   {
      return Msg.msg("uploading",
                     URLUtil.toLabel(sourceUrl), URLUtil.toLabel(targetUrl),
                     new Integer(i + 1), 
                     new Integer(n));
   }

   public static final String missingSourceMessage(URL sourceUrl)
   {
      return Msg.msg("missingSource", URLUtil.toLabel(sourceUrl));
   }

   protected void endUpload()
   {
      if (invoker != null)
         invoker.endUpload();
   }

   protected abstract String doUpload(URL[] urls, boolean ignoreMissingSources);
}
