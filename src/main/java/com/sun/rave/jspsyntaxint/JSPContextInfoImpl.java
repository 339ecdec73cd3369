/*
 * Caches, per JSP file, a parse result, coloring data and the web module resolved from the file's
 * document base, and answers the editor's context queries from those caches. A parse request runs
 * the JSP parser as a task on the default RequestProcessor and blocks until it finishes. The task
 * stores the result and feeds the page's tag libraries and prefix mapper into the file's coloring
 * data. Documents passed to getCachedParseResult get one listener each, and any edit marks them
 * dirty so the next request reparses. Every map and set has weak keys, each is guarded by locking
 * on itself, and none is held while parsing.
 */
package com.sun.rave.jspsyntaxint;

import java.awt.Image;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.netbeans.modules.web.core.syntax.spi.JSPColoringData;
import org.netbeans.modules.web.core.syntax.spi.JspContextInfo;
import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.netbeans.modules.web.jsps.parserapi.JspParserFactory;
import org.netbeans.modules.web.jsps.parserapi.PageInfo;
import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.WeakSet;

/**
 * Synchronous, thread safe implementation.
 */
public class JSPContextInfoImpl extends JspContextInfo {

    /** Creates a new instance of JSPContextInfoImpl */
    public JSPContextInfoImpl() {
    }

    /** true to print out debugging messages */
    private static final boolean DEBUG = Debug.isLoggable(JSPContextInfoImpl.class);

    /** <FileObject, WebModule>*/
    private final Map root2webModule = new WeakHashMap(5);

    /** <FileObject, JSPColoringData> */
    private final Map fo2coloringData = new WeakHashMap(20);

    /** <FileObject, ParseResult> */
    private final Map fo2parseResult = new WeakHashMap(20);

    /** dirty Documents that need reparsing */
    private final Set dirtyDocs = new WeakSet(20);

    /** observed Documents */
    private final Set observedDocuments = new WeakSet(20);

    /**
     * One shared listener instance, wrapped weakly per document in setObservedDocument, so a
     * document never holds this object strongly.
     */
    private final DocumentListener documentListener = new DocumentListenerImpl();

    /**
     * The document is ignored; coloring data is keyed only by file, and a null file yields null
     * instead of creating an entry.
     */
    public JSPColoringData getJSPColoringData(final Document doc, final FileObject fo) {
        if (fo == null) {
            return null;
        }
        return getJSPColoringData(fo);
    }

    /**
     * The listener is registered before parsing so that any later edit marks the document dirty.
     */
    public JspParserAPI.ParseResult getCachedParseResult(final Document doc, final FileObject file, final boolean successfulOnly, final boolean preferredCurrent) {
        // doc must be non-null, because setObservedDocument dereferences it to attach the
        // listener.
        setObservedDocument(doc);
        return getParseResult(doc, file, successfulOnly, preferredCurrent);
    }

    public JspParserAPI.JspOpenInfo getCachedOpenInfo(final Document doc, final FileObject file,
                                           final boolean forceOpen) {
        // The web module is looked up or created through the same per-document-base cache that
        // parsing uses.
        return JspParserFactory.getJspParser().getJspOpenInfo(file, getWebModuleForFile(file), false);
    }

    public URLClassLoader getModuleClassLoader(final Document doc, final FileObject fo) {
        return JspParserFactory.getJspParser().getModuleClassLoader(getWebModuleForFile(fo));
    }

    public FileObject guessWebModuleRoot(final Document doc, final FileObject file) {
        return Utils.findDocumentBase(file);
    }

    /**
     * An IOException from the parser is logged at informational level and turned into a null map,
     * so callers must handle null.
     */
    public Map getTaglibMap(final Document doc, final FileObject file) {
        try {
            return JspParserFactory.getJspParser().getTaglibMap(getWebModuleForFile(file));
        } catch (IOException ex) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, ex);
            return null;
        }
    }

    /**
     * Returns the 16x16 color icon of the file's node, or null when no DataObject exists for the
     * file.
     */
    public Image getIcon(final Document doc, final FileObject fo) {
        try {
            return DataObject.find(fo).getNodeDelegate().getIcon(java.beans.BeanInfo.ICON_COLOR_16x16);
        } catch (DataObjectNotFoundException ex) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, ex);
            return null;
        }
    }

    /**
     * Double-checked lookup: the first read is under the lock, and the new instance is built
     * outside it. If another thread stored one in between, that one is returned and the new one is
     * dropped, so each file has a single shared JSPColoringData.
     */
    private JSPColoringData getJSPColoringData(final FileObject file) {
        JSPColoringData data;
        synchronized(fo2coloringData) {
            data = (JSPColoringData)fo2coloringData.get(file);
        }
        if (data != null) {
            return data;
        }

        data = new JSPColoringData(file);

        synchronized(fo2coloringData) {
            final JSPColoringData cachedData = (JSPColoringData)fo2coloringData.get(file);
            if (cachedData != null) {
                return cachedData;
            }
            fo2coloringData.put(file, data);
            return data;
        }
    }

    /**
     * Files whose upward search finds the same document base share one WebModuleImpl. If the
     * search yields null, the method returns null and nothing is cached.
     */
    private JspParserAPI.WebModule getWebModuleForFile(final FileObject fo) {
        final FileObject docBase = Utils.findDocumentBase(fo);
        if (docBase == null) {
            return null;
        }

        JspParserAPI.WebModule webModule;
        synchronized (root2webModule) {
            webModule = (JspParserAPI.WebModule)root2webModule.get(docBase);
        }
        if (webModule != null) {
            return webModule;
        }

        webModule = new WebModuleImpl(docBase);
        synchronized (root2webModule) {
            final JspParserAPI.WebModule cachedModule = (JspParserAPI.WebModule)root2webModule.get(docBase);
            if (cachedModule != null) {
                return cachedModule;
            }
            root2webModule.put(docBase, webModule);
            return webModule;
        }
    }

    /**
     * Returns the cached result, reparsing first when needed. With successfulOnly set, a failed
     * parse gives null even though it stays cached. For example, a page with a syntax error yields
     * its result only when successfulOnly is false.
     */
    private JspParserAPI.ParseResult getParseResult(final Document doc, final FileObject fo, final boolean successfulOnly, final boolean preferredCurrent) {
        if (DEBUG) {
            debugLog("");
            debugLog("Requesting to parse");
            debugLog("\tfo=" + fo);
            debugLog("\tsuccessfulOnly=" + successfulOnly);
            debugLog("\tpreferredCurrent=" + preferredCurrent);
        }

        // Reparse when the caller asks for a current result, when the document was edited since
        // the last parse, or when nothing is cached yet. The dirty mark is cleared before the
        // parse starts, so an edit made while it runs leaves the document dirty.
        if (preferredCurrent ||
            isDocumentDirty(doc) ||
            getParseResultFromCache(fo) == null) {
            removeDirtyDocument(doc);
            // parseFile blocks until the task has stored its result, so the cache read below sees
            // the new parse.
            parseFile(fo);

        }
        final JspParserAPI.ParseResult result = getParseResultFromCache(fo);
        if (successfulOnly) {
            return (result != null && result.isParsingSuccess()) ? result : null;
        } else {
            return result;
        }
    }

    /**
     * Parsing runs on a RequestProcessor thread, but the caller waits for it, which keeps this
     * class synchronous from the caller's point of view.
     */
    private void parseFile(final FileObject fo) {
        final RequestProcessor.Task task = createParseTask(fo);
        if (DEBUG) {
            debugLog("");
            debugLog("Parsing fo=" + fo + " in " + Thread.currentThread());
        }
        final long time = DEBUG ? System.currentTimeMillis() : 0;
        task.waitFinished();
        if (DEBUG) {
            debugLog("parsing took " + (System.currentTimeMillis() - time) + " ms");
        }
    }

    private RequestProcessor.Task createParseTask(final FileObject fo) {
        // Posts with no delay at thread priority 9, following RequestProcessor.post(Runnable, int,
        // int).
        return RequestProcessor.getDefault().post(new ParsingRunnable(fo), 0, 9);
    }

    private JspParserAPI.ParseResult getParseResultFromCache(final FileObject fo) {
        JspParserAPI.ParseResult result;
        synchronized (fo2parseResult) {
            result = (JspParserAPI.ParseResult)fo2parseResult.get(fo); // may be null, that is OK
        }
        return result;
    }

    /**
     * Replaces any earlier result for the file under the cache lock, so readers see either the old
     * result or the new one.
     */
    private void putParseResultIntoCache(final FileObject fo, final JspParserAPI.ParseResult result) {
        synchronized (fo2parseResult) {
            fo2parseResult.remove(fo);
            fo2parseResult.put(fo, result);
        }
    }

    /* =================== dirty document methods (DocumentListener, etc.) ======================= */

    private boolean isDocumentDirty(final Document doc) {
        synchronized (dirtyDocs) {
            return dirtyDocs.contains(doc);
        }
    }

    private void addDirtyDocument(final Document doc) {
        synchronized (dirtyDocs) {
            if (!dirtyDocs.contains(doc)) {
                dirtyDocs.add(doc);
            }
        }
    }

    private void removeDirtyDocument(final Document doc) {
        synchronized (dirtyDocs) {
            dirtyDocs.remove(doc);
        }
    }

    /**
     * Set membership makes sure a document gets at most one listener. The listener is attached
     * after leaving the lock.
     */
    private void setObservedDocument(final Document doc) {
        synchronized(observedDocuments) {
            if (observedDocuments.contains(doc)) {
                return; // it was observed already, no need to do anything
            }
            observedDocuments.add(doc);
        }
        // register the listener
        doc.addDocumentListener(WeakListeners.document(documentListener, doc));
    }

    private static void debugLog(final String message) {
        Debug.log(JSPContextInfoImpl.class, message);
    }

    /* *********************** Inner classes ******************************************** */

    private class ParsingRunnable implements Runnable {

        private final FileObject fo;

        public ParsingRunnable(final FileObject fo) {
            this.fo = fo;
        }

        /**
         * The parser is called with ERROR_IGNORE, so a failed parse still produces a result. That
         * result is cached and applied to the coloring data together with its success flag.
         */
        public void run() {
            // parse the file
            final JspParserAPI.ParseResult result = JspParserFactory.getJspParser().analyzePage(fo, getWebModuleForFile(fo), JspParserAPI.ERROR_IGNORE);
            putParseResultIntoCache(fo, result);

            // get PageInfo
            final PageInfo pageInfo = result.getPageInfo();
            final Map mapper;
            // storing the PrefixMapper
            if (pageInfo.getXMLPrefixMapper().size() > 0) {
                mapper = pageInfo.getApproxXmlPrefixMapper();
            } else {
                mapper = pageInfo.getJspPrefixMapper();
            }
            // update data in the JSPColoringData
            getJSPColoringData(fo).applyParsedData(pageInfo.getTagLibraries(), mapper, pageInfo.isELIgnored(), result.isParsingSuccess());
        }
    }

    /**
     * Every insert, remove or attribute change marks the document dirty, which forces a reparse on
     * the next getCachedParseResult call for it.
     */
    private final class DocumentListenerImpl implements DocumentListener {

        public void removeUpdate(final DocumentEvent event) {
            documentChanged(event.getDocument());
        }

        public void insertUpdate(final DocumentEvent event) {
            documentChanged(event.getDocument());
        }

        public void changedUpdate(final DocumentEvent event) {
            documentChanged(event.getDocument());
        }

        private void documentChanged(final Document doc) {
            addDirtyDocument(doc);
        }

    }


}
