/*
 * Keeps an application-wide list of file URIs marked by Copy or Cut, plus listeners told about
 * clipboard changes, finished transfers and changed folders. Setting one list always empties the
 * other, so at most one of copied and cut holds URIs. The Drive and FileInfo overloads build each
 * URI from the drive's root URI and the entry's path. The query methods rebuild that URI and test
 * membership by equality. Listeners are called synchronously, from the last array slot to the
 * first.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.FileInfo;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.net.URI;

// Not the system clipboard.
// Only a "virtual" clipboard holding file URIs.

public final class FileClipboard
{
    public FileClipboard()
    {
        // Both lists start as the shared empty array, never null, so the length checks and loops
        // need no null test.
        this.copied = this.cut = NO_URIS;
        this.listeners = new Listener[0];
    }

    ////////////////////////////////////////////////////////////////////////
    // Listeners.
    ////////////////////////////////////////////////////////////////////////

    private Listener[] listeners;

    public void addListener(Listener listener)
    {
        // A listener that is already registered is not added a second time.
        if (ArrayUtil.find(listeners, listener) < 0)
            listeners = ArrayUtil.append(listeners, listener);
    }

    public void removeListener(Listener listener)
    {
        final int i = ArrayUtil.find(listeners, listener);
        if (i >= 0)
            listeners = ArrayUtil.removeAt(listeners, i);
    }

    public Listener[] getListeners()
    {
        return listeners;
    }

    private void notifyClipboardChanged()
    {
        // The loop holds its own reference to the array, so listeners added or removed during a
        // notification do not change the current pass.
        final Listener[] ll = listeners;

        for (int i = ll.length - 1; i >= 0; --i)
            ll[i].fileClipboardChanged(this);
    }

    public void notifyFileTransfered(
        Object source, boolean move, URI[] uris)
    {
        final Listener[] ll = listeners;

        for (int i = ll.length - 1; i >= 0; --i)
            ll[i].fileTransfered(source, move, uris);
    }

    public void notifyFolderChanged(Object source, Drive drive, String path)
    {
        final Listener[] ll = listeners;

        for (int i = ll.length - 1; i >= 0; --i)
            ll[i].folderChanged(source, drive, path);
    }

    public void clear()
    {
        // Listeners hear of this only when something was actually held, whereas setCopied and
        // setCut notify on every call.
        if (copied.length > 0 || cut.length > 0) {
            copied = cut = NO_URIS;
            notifyClipboardChanged();
        }
    }

    public boolean isEmpty()
    {
        return copied.length == 0 && cut.length == 0;
    }

    public void setCopied(URI[] uris)
    {
        if (uris == null)
            uris = NO_URIS;
        // The caller's array is stored and later returned as it is, so later changes to that array
        // show up in the clipboard.
        copied = uris;
        cut = NO_URIS;
        notifyClipboardChanged();
    }

    public void setCopied(Drive drive, FileInfo info)
    {
        setCopied(drive, new FileInfo[] { info });
    }

    public void setCopied(Drive drive, FileInfo[] infos)
    {
        final URI[] uris = toURI(drive, infos);
        setCopied(uris);
    }
    
    private static URI[] toURI(Drive drive, FileInfo[] infos)
    {
        URI baseURI = null;
        if (drive != null)
            baseURI = drive.getRootURI();
        // A missing drive or root URI yields null. setCopied and setCut store that null as an
        // empty list, so the clipboard ends up cleared and listeners are still notified.
        if (baseURI == null)
            return null;
        
        final int n = infos.length;
        final URI[] uris = new URI[n];

        for (int i = 0; i < n; ++i) {
            final FileInfo info = infos[i];            
            uris[i] = PathUtil.toURI(info.getPath(),
                info.isDirectory(), baseURI);
        }
        
        return uris;
    }

    public URI[] getCopied()
    {
        return copied;
    }

    public boolean isCopied(URI uri)
    {
        for (URI ru : copied) {
            if (ru.equals(uri))
                return true;
        }
        return false;
    }
    
    public boolean isCopied(Drive drive, FileInfo info)
    {
        // Without a drive or root URI no URI can be built, so the entry counts as not copied.
        if (drive != null) {
            final URI baseURI = drive.getRootURI();
            if (baseURI != null)
                return isCopied(PathUtil.toURI(info.getPath(),
                    info.isDirectory(), baseURI));
        }
        return false;
    }

    public void setCut(URI[] uris)
    {
        // Cut and copied exclude each other, so cutting drops whatever was copied.
        copied = NO_URIS;
        if (uris == null)
            uris = NO_URIS;
        cut = uris;
        notifyClipboardChanged();
    }

    public void setCut(Drive drive, FileInfo info)
    {
        setCut(drive, new FileInfo[] { info });
    }

    public void setCut(Drive drive, FileInfo[] infos)
    {
        final URI[] uris = toURI(drive, infos);
        setCut(uris);
    }

    public URI[] getCut()
    {
        return cut;
    }

    public boolean isCut(URI uri)
    {
        for (URI ru : cut) {
            if (ru.equals(uri))
                return true;
        }
        return false;
    }
    
    public boolean isCut(Drive drive, FileInfo info)
    {
        if (drive != null) {
            final URI baseURI = drive.getRootURI();
            if (baseURI != null)
                return isCut(PathUtil.toURI(info.getPath(),
                    info.isDirectory(), baseURI));
        }
        return false;
    }
    
    private static final URI[] NO_URIS = new URI[0];

    private URI[] copied;
    private URI[] cut;

    public interface Listener
    {
        // The clipboard has changed (an operation like Cut or Copy
        // has been performed).
        public abstract void fileClipboardChanged(FileClipboard clipboard);

        // A file or folder has actually been copied or moved.
        public abstract void fileTransfered(
            Object source, boolean move, URI[] uris);

        // A folder has changed.
        public abstract void folderChanged(
            Object source, Drive drive, String path);
    }

    ////////////////////////////////////////////////////////////////////////
    // A shared file clipboard for this application.
    ////////////////////////////////////////////////////////////////////////

    public static final FileClipboard sharedClipboard = new FileClipboard();

    /**
     * Returns the same instance as the public sharedClipboard field.
     */
    public static FileClipboard getShared()
    {
        return sharedClipboard;
    }
}
