/*
 * Stand-in for the IDE's JSP parser API class of the same name, which no registry serves in this
 * form: the five things the module reads of a parsed page.
 */
package org.netbeans.modules.web.jsps.parserapi;

import java.util.Map;

/**
 * What a parse read of a page.
 */
public final class PageInfo {

    private final Map jspPrefixMapper;

    private final Map xmlPrefixMapper;

    private final Map approxXmlPrefixMapper;

    private final Map tagLibraries;

    private final boolean elIgnored;

    /**
     * @param jspPrefixMapper prefix to uri, from taglib directives
     * @param xmlPrefixMapper prefix to the List of its xmlns uris
     * @param approxXmlPrefixMapper prefix to its first xmlns uri
     * @param tagLibraries declared uri to TLD location, for the uris the taglib map resolves
     * @param elIgnored whether a page directive ignores EL
     */
    public PageInfo(final Map jspPrefixMapper, final Map xmlPrefixMapper, final Map approxXmlPrefixMapper,
                    final Map tagLibraries, final boolean elIgnored) {
        this.jspPrefixMapper = jspPrefixMapper;
        this.xmlPrefixMapper = xmlPrefixMapper;
        this.approxXmlPrefixMapper = approxXmlPrefixMapper;
        this.tagLibraries = tagLibraries;
        this.elIgnored = elIgnored;
    }

    public Map getJspPrefixMapper() {
        return jspPrefixMapper;
    }

    public Map getXMLPrefixMapper() {
        return xmlPrefixMapper;
    }

    public Map getApproxXmlPrefixMapper() {
        return approxXmlPrefixMapper;
    }

    public Map getTagLibraries() {
        return tagLibraries;
    }

    public boolean isELIgnored() {
        return elIgnored;
    }
}
