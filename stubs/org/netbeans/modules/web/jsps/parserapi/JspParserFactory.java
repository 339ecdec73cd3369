/*
 * Stand-in for the IDE's JSP parser API class of the same name, which no registry serves in this
 * form. It hands out the scanning parser stand-in.
 */
package org.netbeans.modules.web.jsps.parserapi;

/**
 * Gives the JSP parser.
 */
public final class JspParserFactory {

    private static final JspParserAPI PARSER = new ScanningJspParser();

    private JspParserFactory() {}

    public static JspParserAPI getJspParser() {
        return PARSER;
    }
}
