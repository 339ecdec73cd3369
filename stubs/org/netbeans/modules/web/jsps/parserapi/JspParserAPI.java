/*
 * Stand-in for the IDE's JSP parser API of the same name, which no registry serves in this form.
 * It holds only the members the module calls or overrides; JspParserFactory hands out the parser.
 */
package org.netbeans.modules.web.jsps.parserapi;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.Map;

import org.openide.filesystems.FileObject;

/**
 * Parses JSP pages of a web module.
 */
public interface JspParserAPI {

    /** Error mode: a failed parse is reported in its result, not thrown. */
    int ERROR_IGNORE = 1;

    /** Returns the syntax and encoding of a page; useEditor reads the unsaved editor text. */
    JspOpenInfo getJspOpenInfo(FileObject jspFile, WebModule wm, boolean useEditor);

    /** Parses a page, reading the unsaved editor text where there is one. */
    ParseResult analyzePage(FileObject jspFile, WebModule wm, int errorReportingMode);

    /** Returns uri to TLD location for the tag libraries of the web module. */
    Map getTaglibMap(WebModule wm) throws IOException;

    /** Returns a class loader over the package roots and library jars of the web module. */
    URLClassLoader getModuleClassLoader(WebModule wm);

    /** A web module as the parser sees it. */
    abstract class WebModule {

        /** Returns the folder holding WEB-INF. */
        public abstract FileObject getDocumentBase();

        /** Returns the text of an open editor, or null to read the file. */
        public abstract InputStream getEditorInputStream(FileObject fo);

        /** Returns the source folders. */
        public abstract FileObject[] getPackageRoots();

        /** Returns the folders holding library jars. */
        public abstract FileObject[] getLibraries();

        public abstract void addPropertyChangeListener(PropertyChangeListener l);

        public abstract void removePropertyChangeListener(PropertyChangeListener l);
    }

    /** What a parse found, and whether it succeeded. */
    final class ParseResult {

        private final PageInfo pageInfo;

        private final boolean success;

        public ParseResult(final PageInfo pageInfo, final boolean success) {
            this.pageInfo = pageInfo;
            this.success = success;
        }

        public PageInfo getPageInfo() {
            return pageInfo;
        }

        public boolean isParsingSuccess() {
            return success;
        }
    }

    /** Syntax and encoding of a page. */
    final class JspOpenInfo {

        private final boolean xmlSyntax;

        private final String encoding;

        public JspOpenInfo(final boolean xmlSyntax, final String encoding) {
            this.xmlSyntax = xmlSyntax;
            this.encoding = encoding;
        }

        public boolean isXmlSyntax() {
            return xmlSyntax;
        }

        public String getEncoding() {
            return encoding;
        }
    }
}
