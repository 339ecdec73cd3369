/*
 * Stand-in for the IDE's JSP parser, which no registry serves in the form the module calls. It is
 * no JSP compiler: it scans a page's directives and xmlns attributes, and the web module's TLDs
 * and folders, and answers from what it finds there.
 */
package org.netbeans.modules.web.jsps.parserapi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Reads pages as ISO-8859-1, which keeps every byte, since all it looks for is ASCII.
 */
final class ScanningJspParser implements JspParserAPI {

    /** name="value" or name='value' */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private static final Pattern TLD_URI = Pattern.compile("<uri>\\s*(.*?)\\s*</uri>", Pattern.DOTALL);

    private static final Pattern CHARSET = Pattern.compile("charset=([^\\s;]+)");

    public JspOpenInfo getJspOpenInfo(final FileObject jspFile, final WebModule wm, final boolean useEditor) {
        final boolean xml = isXmlSyntax(jspFile);
        String encoding = xml ? "UTF-8" : "ISO-8859-1";
        try {
            final Map attributes = attributes(readPage(jspFile, wm, useEditor));
            final Matcher charset = CHARSET.matcher(String.valueOf(attributes.get("contentType")));
            if (attributes.containsKey("pageEncoding")) {
                encoding = (String)attributes.get("pageEncoding");
            } else if (charset.find()) {
                encoding = charset.group(1);
            }
        } catch (IOException ex) {
            // an unreadable page gets the default encoding of its syntax
        }
        return new JspOpenInfo(xml, encoding);
    }

    /**
     * Every mode reports a failed parse in the result: parsing fails when a taglib uri is not in
     * the taglib map, a directive is not closed, or the page or a TLD cannot be read.
     */
    public ParseResult analyzePage(final FileObject jspFile, final WebModule wm, final int errorReportingMode) {
        final Map jspPrefixMapper = new HashMap();
        final Map xmlPrefixMapper = new HashMap();
        final Map approxXmlPrefixMapper = new HashMap();
        final Map tagLibraries = new HashMap();
        boolean elIgnored = false;
        boolean success = true;
        try {
            final Map taglibMap = getTaglibMap(wm);
            final String page = readPage(jspFile, wm, true);
            for (int start = page.indexOf("<%@"); start >= 0; start = page.indexOf("<%@", start + 3)) {
                final int end = page.indexOf("%>", start);
                if (end < 0) {
                    success = false;
                    break;
                }
                final String directive = page.substring(start + 3, end).trim();
                final Map attributes = attributes(directive);
                if (directive.startsWith("taglib") && attributes.containsKey("uri")) {
                    jspPrefixMapper.put(attributes.get("prefix"), attributes.get("uri"));
                    success &= declare(attributes.get("uri"), taglibMap, tagLibraries);
                } else if (directive.startsWith("page") && "true".equals(attributes.get("isELIgnored"))) {
                    elIgnored = true;
                }
            }
            final Matcher xmlns = ATTRIBUTE.matcher(isXmlSyntax(jspFile) ? page : "");
            while (xmlns.find()) {
                if (xmlns.group(1).startsWith("xmlns:")) {
                    final String prefix = xmlns.group(1).substring("xmlns:".length());
                    final String uri = value(xmlns);
                    if (!xmlPrefixMapper.containsKey(prefix)) {
                        xmlPrefixMapper.put(prefix, new ArrayList());
                        approxXmlPrefixMapper.put(prefix, uri);
                    }
                    ((List)xmlPrefixMapper.get(prefix)).add(uri);
                    declare(uri, taglibMap, tagLibraries);
                }
            }
        } catch (IOException ex) {
            success = false;
        }
        return new ParseResult(new PageInfo(jspPrefixMapper, xmlPrefixMapper, approxXmlPrefixMapper, tagLibraries, elIgnored), success);
    }

    /** Maps the uri of every .tld under WEB-INF of the document base to the TLD's path in it. */
    public Map getTaglibMap(final WebModule wm) throws IOException {
        final Map map = new HashMap();
        final FileObject base = wm.getDocumentBase();
        final FileObject webInf = base.getFileObject("WEB-INF"); // NOI18N
        if (webInf == null) {
            return map;
        }
        for (final Enumeration e = webInf.getChildren(true); e.hasMoreElements();) {
            final FileObject tld = (FileObject)e.nextElement();
            if ("tld".equals(tld.getExt())) { // NOI18N
                final Matcher uri = TLD_URI.matcher(tld.asText());
                if (uri.find()) {
                    map.put(uri.group(1), "/" + FileUtil.getRelativePath(base, tld));
                }
            }
        }
        return map;
    }

    public URLClassLoader getModuleClassLoader(final WebModule wm) {
        final List urls = new ArrayList();
        final FileObject[] roots = wm.getPackageRoots();
        for (int i = 0; i < roots.length; i++) {
            urls.add(roots[i].toURL());
        }
        final FileObject[] libraries = wm.getLibraries();
        for (int i = 0; i < libraries.length; i++) {
            final FileObject[] children = libraries[i].getChildren();
            for (int j = 0; j < children.length; j++) {
                if ("jar".equals(children[j].getExt())) { // NOI18N
                    urls.add(children[j].toURL());
                }
            }
        }
        return new URLClassLoader((URL[])urls.toArray(new URL[urls.size()]));
    }

    private static boolean isXmlSyntax(final FileObject fo) {
        return "jspx".equals(fo.getExt()); // NOI18N
    }

    /** Adds the uri to the tag libraries when the taglib map resolves it, and says whether it did. */
    private static boolean declare(final Object uri, final Map taglibMap, final Map tagLibraries) {
        if (!taglibMap.containsKey(uri)) {
            return false;
        }
        tagLibraries.put(uri, taglibMap.get(uri));
        return true;
    }

    /** Name to value of each attribute in the text; the first of a name wins. */
    private static Map attributes(final String text) {
        final Map attributes = new HashMap();
        final Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            attributes.putIfAbsent(m.group(1), value(m));
        }
        return attributes;
    }

    private static String value(final Matcher attribute) {
        return attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
    }

    /** The unsaved editor text where asked for and there is one, else the file. */
    private static String readPage(final FileObject fo, final WebModule wm, final boolean useEditor) throws IOException {
        final InputStream editor = useEditor ? wm.getEditorInputStream(fo) : null;
        try (InputStream in = editor != null ? editor : fo.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
