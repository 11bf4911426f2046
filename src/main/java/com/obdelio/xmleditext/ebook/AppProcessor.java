/*
 * Processor for ebooks in the editor. It installs an AppResolver for catalog-based resolution and
 * supplies an AppXLoader as its document loader. It also adds loadEbook, which loads one book and,
 * when a profile is set, lets that profile process the loaded document in place.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.Loader;
import com.obdelio.ebookc.process.Processor;
import com.obdelio.util.Console;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

final class AppProcessor extends Processor {
    public AppProcessor(Console console) {
        super(console);
        setResolver(new AppResolver());
    }

    protected Loader createDocumentLoader() {
        return new AppXLoader(console);
    }

    public Document loadEbook(URL docURL) throws IOException {
        // Returns null when the profile cannot be initialized, before any loading is attempted.
        if (!initProfile()) {
            return null;
        }
        Document doc = doLoadBook(docURL);

        if (doc == null) {
            // An error has been reported, but that's not fatal.
            return null;
        }
        if (profile != null) {
            profile.process(doc);
        }
        return doc;
    }
}
