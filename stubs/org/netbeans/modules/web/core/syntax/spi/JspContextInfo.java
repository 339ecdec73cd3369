/*
 * Stand-in for the IDE's JSP editor SPI class of the same name, which no registry serves in this
 * form. It holds only the members the module implements; the editor finds the implementation
 * through Lookup.
 */
package org.netbeans.modules.web.core.syntax.spi;

import java.awt.Image;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.text.Document;

import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.openide.filesystems.FileObject;

/**
 * What the JSP editor asks about a JSP file and its editor document.
 */
public abstract class JspContextInfo {

    /** Returns the coloring data of the file, or null for no file. */
    public abstract JSPColoringData getJSPColoringData(Document doc, FileObject fo);

    /**
     * Returns the parse result of the file, null when successfulOnly is set and the parse failed.
     * preferCurrent asks for a fresh parse.
     */
    public abstract JspParserAPI.ParseResult getCachedParseResult(Document doc, FileObject fo, boolean successfulOnly, boolean preferCurrent);

    /** Returns the syntax and encoding of the file. */
    public abstract JspParserAPI.JspOpenInfo getCachedOpenInfo(Document doc, FileObject fo, boolean preferCurrent);

    /** Returns the class loader of the file's web module. */
    public abstract URLClassLoader getModuleClassLoader(Document doc, FileObject fo);

    /** Returns the folder the file's web module is rooted in. */
    public abstract FileObject guessWebModuleRoot(Document doc, FileObject fo);

    /** Returns the taglib map of the file's web module, uri to TLD location. */
    public abstract Map getTaglibMap(Document doc, FileObject fo);

    /** Returns the icon of the file. */
    public abstract Image getIcon(Document doc, FileObject fo);
}
