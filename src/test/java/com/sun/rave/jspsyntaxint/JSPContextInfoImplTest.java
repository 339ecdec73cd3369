/*
 * Checks the JspContextInfo implementation from the default Lookup, and WebModuleImpl and Debug
 * directly, against a web module that setUp builds afresh for each test. setUp mounts the
 * temporary folder as a LocalFileSystem, writes a TLD under web/WEB-INF and a properties file
 * under web/src, and looks up the implementation. Each test then writes its pages with write,
 * opens their editor documents with open, and asserts on the answers. Parse results come from the
 * parser JspParserFactory hands out, which only scans directives, xmlns attributes and TLD uri
 * elements, so the pages are built from exactly those pieces.
 */
package com.sun.rave.jspsyntaxint;

import static org.junit.Assert.*;

import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.text.Document;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.modules.web.core.syntax.spi.JSPColoringData;
import org.netbeans.modules.web.core.syntax.spi.JspContextInfo;
import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

/**
 * The editor's jobs, through the JspContextInfo found in Lookup, on a web module made in a
 * temporary folder.
 */
public class JSPContextInfoImplTest {

    /**
     * The uri the TLD written in setUp declares, so a taglib directive naming it resolves in the
     * taglib map and the parse succeeds; any other uri fails it.
     */
    private static final String DEMO_URI = "http://example.com/demo";

    private static final String DEMO_TAGLIB = "<%@ taglib prefix=\"d\" uri=\"" + DEMO_URI + "\" %>\n";

    /**
     * Gives each test a new empty folder that is deleted afterwards, so files written by one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalFileSystem fs;

    private FileObject web;

    private JspContextInfo info;

    @Before
    public void setUp() throws Exception {
        fs = new LocalFileSystem();
        // Paths given to write are relative to this root, so "web/index.jsp" lands at the
        // temporary folder's web/index.jsp.
        fs.setRootDirectory(tmp.getRoot());
        web = FileUtil.createFolder(fs.getRoot(), "web");
        // Holding WEB-INF makes web the module root, and the taglib map turns this uri into
        // "/WEB-INF/tlds/demo.tld", the path relative to web with a leading slash.
        write("web/WEB-INF/tlds/demo.tld", "<taglib>\n  <uri>" + DEMO_URI + "</uri>\n</taglib>\n");
        // src becomes the module's package root, which is what lets the module class loader find
        // app.properties.
        write("web/src/app.properties", "greeting=hi\n");
        // Lookup gives null when nothing is registered, and every test then fails with a
        // NullPointerException.
        info = (JspContextInfo)Lookup.getDefault().lookup(JspContextInfo.class);
    }

    private FileObject write(final String path, final String text) throws Exception {
        final FileObject fo = FileUtil.createData(fs.getRoot(), path);
        try (OutputStream out = fo.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return fo;
    }

    private static Document open(final FileObject fo) throws Exception {
        // Edits to the returned document stay unsaved, and the parser reads them through
        // getEditorInputStream instead of the file.
        return ((EditorCookie)DataObject.find(fo).getCookie(EditorCookie.class)).openDocument();
    }

    @Test
    public void webModuleRootIsTheFolderHoldingWebInfElseTheFileSystemRoot() throws Exception {
        final FileObject page = write("web/pages/index.jsp", "");
        // The page sits two levels below web, so the root is found by walking up to the folder
        // holding WEB-INF; other/ has no such ancestor, so the root falls back to the file
        // system's.
        assertEquals(web, info.guessWebModuleRoot(open(page), page));
        final FileObject outside = write("other/index.jsp", "");
        assertEquals(fs.getRoot(), info.guessWebModuleRoot(open(outside), outside));
    }

    @Test
    public void iconIsSixteenPixelsSquare() throws Exception {
        final FileObject page = write("web/index.jsp", "");
        final Image icon = info.getIcon(open(page), page);
        // With a null observer, getWidth gives -1 while the size is not yet known, so this also
        // needs the image loaded.
        assertEquals(16, icon.getWidth(null));
        assertEquals(16, icon.getHeight(null));
    }

    @Test
    public void parseResultIsCachedUntilTheDocumentIsEditedOrACurrentOneIsAsked() throws Exception {
        final FileObject page = write("web/index.jsp", DEMO_TAGLIB + "<d:hello/>\n");
        final Document doc = open(page);
        final JspParserAPI.ParseResult first = info.getCachedParseResult(doc, page, false, false);
        assertTrue(first.isParsingSuccess());
        assertEquals(Collections.singletonMap("d", DEMO_URI), first.getPageInfo().getJspPrefixMapper());
        // Asking for a successful result only still returns the same object, because the first
        // parse succeeded and the document is unchanged.
        assertSame(first, info.getCachedParseResult(doc, page, true, false));

        // Adding a second directive, for prefix e, marks the cached result stale.
        doc.insertString(0, "<%@ taglib prefix=\"e\" uri=\"" + DEMO_URI + "\" %>\n", null);
        final JspParserAPI.ParseResult edited = info.getCachedParseResult(doc, page, false, false);
        assertNotSame(first, edited);
        assertEquals(DEMO_URI, edited.getPageInfo().getJspPrefixMapper().get("e"));
        assertSame(edited, info.getCachedParseResult(doc, page, false, false));

        // preferCurrent forces a new parse even with no edit since the last one.
        assertNotSame(edited, info.getCachedParseResult(doc, page, false, true));

        // an edit made while a reparse runs, after it has read the text, leaves the document dirty
        final JSPColoringData data = info.getJSPColoringData(doc, page);
        // Holding the coloring data's lock makes the reparse block in its synchronized
        // applyParsedData, which runs after the text is read, so the insert below lands between
        // that read and the apply.
        final Thread reparse = new Thread(() -> info.getCachedParseResult(doc, page, false, true));
        synchronized (data) {
            reparse.start();
            // isAlive ends the wait if the thread finishes without ever blocking there.
            while (reparse.isAlive() && Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                    && e.getValue().length > 0 && "applyParsedData".equals(e.getValue()[0].getMethodName()))) {
                Thread.sleep(10);
            }
            doc.insertString(0, "<%@ taglib prefix=\"f\" uri=\"" + DEMO_URI + "\" %>\n", null);
        }
        reparse.join();
        // Passes only if the edit left the document stale, so this call parses again and sees f
        // instead of returning the result read before the insert.
        assertEquals(DEMO_URI, info.getCachedParseResult(doc, page, false, false).getPageInfo().getJspPrefixMapper().get("f"));
    }

    @Test
    public void unresolvedTaglibOrUnclosedDirectiveFailsTheParse() throws Exception {
        final FileObject page = write("web/bad.jsp", "<%@ taglib prefix=\"x\" uri=\"http://example.com/unknown\" %>\n");
        final Document doc = open(page);
        // The uri is not in the taglib map, so the parse fails and asking for a successful result
        // only gives null.
        assertNull(info.getCachedParseResult(doc, page, true, false));
        final JspParserAPI.ParseResult failed = info.getCachedParseResult(doc, page, false, false);
        assertFalse(failed.isParsingSuccess());
        // A failed parse still records every prefix it read.
        assertEquals("http://example.com/unknown", failed.getPageInfo().getJspPrefixMapper().get("x"));

        // The page directive has no closing %>, so the scan stops there and fails; the taglib
        // directive before it was already read, so d stays mapped.
        final FileObject unclosed = write("web/unclosed.jsp", DEMO_TAGLIB + "<%@ page isELIgnored=\"true\"\n");
        final JspParserAPI.ParseResult result = info.getCachedParseResult(open(unclosed), unclosed, false, false);
        assertFalse(result.isParsingSuccess());
        assertEquals(DEMO_URI, result.getPageInfo().getJspPrefixMapper().get("d"));
    }

    @Test
    public void coloringDataIsOnePerFileAndFilledByEachParse() throws Exception {
        final FileObject page = write("web/index.jsp", DEMO_TAGLIB + "<%@ page isELIgnored=\"true\" %>\n");
        final Document doc = open(page);
        assertNull(info.getJSPColoringData(doc, null));
        final JSPColoringData data = info.getJSPColoringData(doc, page);
        // Before any parse the data holds empty maps, so no prefix is registered.
        assertFalse(data.isTagLibRegistered("d"));
        info.getCachedParseResult(doc, page, false, false);
        // The parse fills the one existing object instead of making a new one.
        assertSame(data, info.getJSPColoringData(doc, page));
        assertTrue(data.isTagLibRegistered("d"));
        assertFalse(data.isTagLibRegistered("e"));
        assertTrue(data.isELIgnored());

        // In .jspx syntax prefixes come from xmlns attributes: d resolves through the taglib map,
        // while the JSP namespace uri is no TLD uri, so jsp stays unregistered.
        final FileObject document = write("web/doc.jspx",
                "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" xmlns:d=\"" + DEMO_URI + "\"><d:hello/></jsp:root>\n");
        final Document xml = open(document);
        final JSPColoringData xmlData = info.getJSPColoringData(xml, document);
        info.getCachedParseResult(xml, document, false, false);
        assertTrue(xmlData.isTagLibRegistered("d"));
        assertFalse(xmlData.isTagLibRegistered("jsp"));
        // EL is ignored only through a page directive, and this document has none.
        assertFalse(xmlData.isELIgnored());
    }

    @Test
    public void openInfoGivesSyntaxAndEncoding() throws Exception {
        final FileObject document = write("web/doc.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\"/>\n");
        final JspParserAPI.JspOpenInfo xml = info.getCachedOpenInfo(open(document), document, false);
        assertTrue(xml.isXmlSyntax());
        // .jspx defaults to UTF-8; a .jsp would default to ISO-8859-1 unless pageEncoding or a
        // contentType charset says otherwise, as below.
        assertEquals("UTF-8", xml.getEncoding());
        final FileObject page = write("web/index.jsp", "<%@ page pageEncoding=\"UTF-16\" %>\n");
        final JspParserAPI.JspOpenInfo jsp = info.getCachedOpenInfo(open(page), page, false);
        assertFalse(jsp.isXmlSyntax());
        assertEquals("UTF-16", jsp.getEncoding());
    }

    @Test
    public void taglibMapMapsTldUrisAndIsNullWhenATldCannotBeRead() throws Exception {
        final FileObject page = write("web/index.jsp", "");
        final Document doc = open(page);
        assertEquals(Collections.singletonMap(DEMO_URI, "/WEB-INF/tlds/demo.tld"), info.getTaglibMap(doc, page));
        // A folder with a .tld extension is picked up as a TLD, but reading it as text fails, so
        // the whole map becomes null, not a partial one.
        FileUtil.createFolder(web, "WEB-INF/broken.tld");
        assertNull(info.getTaglibMap(doc, page));
    }

    @Test
    public void moduleClassLoaderFindsResourcesUnderSrc() throws Exception {
        final FileObject page = write("web/index.jsp", "");
        // findResource searches only the loader's own URLs, not its parent's, so a hit proves src
        // is on the module path.
        assertNotNull(info.getModuleClassLoader(open(page), page).findResource("app.properties"));
    }

    /* ========================= WebModuleImpl ========================= */

    @Test
    public void editorInputStreamGivesTheUnsavedText() throws Exception {
        final FileObject page = write("web/index.jsp", "saved\n");
        open(page).insertString(0, "unsaved ", null);
        try (InputStream in = new WebModuleImpl(web).getEditorInputStream(page)) {
            assertEquals("unsaved saved\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void packageRootsAndLibrariesAreSrcAndLibWhenPresent() throws Exception {
        final WebModuleImpl module = new WebModuleImpl(web);
        assertArrayEquals(new FileObject[] { web.getFileObject("src") }, module.getPackageRoots());
        assertArrayEquals(new FileObject[0], module.getLibraries());
        final FileObject lib = web.createFolder("lib");
        assertArrayEquals(new FileObject[] { lib }, module.getLibraries());
        // A module rooted at src has no src child, so it has no package roots.
        assertArrayEquals(new FileObject[0], new WebModuleImpl(web.getFileObject("src")).getPackageRoots());
    }

    @Test
    public void addingAFileSystemFiresLibraries() throws Exception {
        final WebModuleImpl module = new WebModuleImpl(web);
        final List names = new ArrayList();
        module.addPropertyChangeListener(event -> names.add(event.getPropertyName()));
        final LocalFileSystem added = new LocalFileSystem();
        added.setRootDirectory(tmp.newFolder());
        // Adding a file system to the Repository must fire exactly one event, named "libraries";
        // it is removed afterwards so the Repository is left as found.
        Repository.getDefault().addFileSystem(added);
        assertEquals(Collections.singletonList("libraries"), names);
        Repository.getDefault().removeFileSystem(added);
    }

    /* ========================= Debug ========================= */

    @Test
    public void dumpStackLogsItsCaller() {
        final Logger logger = Logger.getLogger("com.sun.rave.jspsyntaxint");
        final List messages = new ArrayList();
        final Handler handler = new Handler() {
            public void publish(final LogRecord record) {
                messages.add(record.getMessage());
            }
            public void flush() {}
            public void close() {}
        };
        logger.addHandler(handler);
        // FINE lets debug-level records through to the handler; setLevel(null) below makes the
        // logger inherit its parent's level again.
        logger.setLevel(Level.FINE);
        try {
            Debug.dumpStack(JSPContextInfoImplTest.class);
        } finally {
            logger.setLevel(null);
            logger.removeHandler(handler);
        }
        assertEquals(1, messages.size());
        // The one message must name the frame that called dumpStack, here this test method.
        assertTrue((String)messages.get(0), ((String)messages.get(0)).contains("JSPContextInfoImplTest.dumpStackLogsItsCaller"));
    }
}
