/*
 * Runs image builds off the caller's thread. add puts an AsyncImageContent on a static unbounded
 * queue and, the first time, starts one daemon thread that takes entries in order and calls
 * initContent with a shared AsyncImageCache. remove drops an entry that has not been taken yet.
 */
package com.obdelio.xmledit.form;

import java.util.concurrent.LinkedBlockingQueue;

final
class AsyncImageLoader
{
    private AsyncImageLoader()
    {}

    public static void add(final AsyncImageContent content)
    {
        try {
            // If the calling thread is interrupted here, the content is not queued and the method
            // returns before any thread is started.
            queue.put(content);
        } catch (InterruptedException e) {
            return;
        }

        // The cache and the thread are created together on first use and are never replaced.
        if (dequeueThread == null) {
            imageCache = new AsyncImageCache();

            dequeueThread = new Thread(new Runnable() {
                    public void run() {
                        for ( ; ; ) {
                            //Nothing pending: the cached images are no longer
                            //needed.
                            if (queue.peek() == null) {
                                imageCache.clear();
                            }

                            AsyncImageContent content = null;
                            // An interrupt while waiting only restarts the wait, because the loop
                            // has no exit path.
                            while (content == null) {
                                try {
                                    content = queue.take();
                                } catch (InterruptedException e) {
                                    //ignored
                                }
                            }

                            content.initContent(imageCache);
                        }
                    }
                }, "AsyncImageLoader.dequeueThread");

            // The thread is a daemon, so its endless loop does not keep the JVM from exiting.
            dequeueThread.setDaemon(true);
            dequeueThread.start();
        }
    }

    public static void remove(AsyncImageContent content)
    {
        queue.remove(content);
    }

    //--------------------------------------------------------------------------

    static void debug(String msg)
    {
        System.err.println("DEBUG AsyncImageLoader(" +
                           Thread.currentThread().getName() + "): " +
                           msg);
    }

    //--------------------------------------------------------------------------

    private static LinkedBlockingQueue<AsyncImageContent> queue;
    private static AsyncImageCache imageCache;
    private static Thread dequeueThread;

    //--------------------------------------------------------------------------

    static {
        queue = new LinkedBlockingQueue<AsyncImageContent>();
    }

    static final boolean debug = false;
}
