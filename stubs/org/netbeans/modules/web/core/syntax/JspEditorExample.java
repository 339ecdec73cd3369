/*
 * Example standing in for the IDE's JSP editor: it does the editor's part and no more. It looks
 * up the JspContextInfo the module registers and prints its seven answers for each JSP file.
 */
package org.netbeans.modules.web.core.syntax;

import java.awt.Image;
import java.io.File;
import java.util.Arrays;

import javax.swing.text.Document;

import org.netbeans.modules.web.core.syntax.spi.JSPColoringData;
import org.netbeans.modules.web.core.syntax.spi.JspContextInfo;
import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

/**
 * Usage: JspEditorExample file.jsp [file.jspx ...]
 */
public final class JspEditorExample {

    private JspEditorExample() {}

    public static void main(final String[] args) throws Exception {
        final LocalFileSystem fs = new LocalFileSystem();
        fs.setRootDirectory(new File("/"));
        final JspContextInfo info = (JspContextInfo)Lookup.getDefault().lookup(JspContextInfo.class);
        System.out.println("JspContextInfo: " + info.getClass().getName());
        for (int i = 0; i < args.length; i++) {
            final FileObject fo = fs.findResource(new File(args[i]).getCanonicalPath());
            System.out.println();
            if (fo == null || fo.isFolder()) {
                System.out.println(args[i] + ": no such file");
                continue;
            }
            System.out.println("/" + fo.getPath());
            final Document doc = ((EditorCookie)DataObject.find(fo).getCookie(EditorCookie.class)).openDocument();
            System.out.println("  web module root: /" + info.guessWebModuleRoot(doc, fo).getPath());
            final JspParserAPI.JspOpenInfo openInfo = info.getCachedOpenInfo(doc, fo, false);
            System.out.println("  open info: xml syntax " + openInfo.isXmlSyntax() + ", encoding " + openInfo.getEncoding());
            final JspParserAPI.ParseResult result = info.getCachedParseResult(doc, fo, false, false);
            System.out.println("  parse: success " + result.isParsingSuccess()
                    + ", JSP prefixes " + result.getPageInfo().getJspPrefixMapper()
                    + ", XML prefixes " + result.getPageInfo().getXMLPrefixMapper()
                    + ", EL ignored " + result.getPageInfo().isELIgnored());
            final JSPColoringData coloring = info.getJSPColoringData(doc, fo);
            final Object[] prefixes = result.getPageInfo().getJspPrefixMapper().keySet().toArray();
            final Object[] xmlPrefixes = result.getPageInfo().getXMLPrefixMapper().keySet().toArray();
            System.out.print("  coloring data: EL ignored " + coloring.isELIgnored() + ", registered tag libraries");
            for (final Object prefix : xmlPrefixes.length > 0 ? xmlPrefixes : prefixes) {
                System.out.print(" " + prefix + "=" + coloring.isTagLibRegistered((String)prefix));
            }
            System.out.println();
            System.out.println("  taglib map: " + info.getTaglibMap(doc, fo));
            System.out.println("  class loader: " + Arrays.asList(info.getModuleClassLoader(doc, fo).getURLs()));
            final Image icon = info.getIcon(doc, fo);
            System.out.println("  icon: " + icon.getWidth(null) + "x" + icon.getHeight(null));
        }
    }
}
