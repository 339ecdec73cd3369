/*
 * Stand-in for the IDE's JSP editor SPI class of the same name, which no registry serves in this
 * form. It keeps what each parse hands it and answers the editor's two questions from that.
 */
package org.netbeans.modules.web.core.syntax.spi;

import java.util.Collections;
import java.util.Map;

import org.openide.filesystems.FileObject;

/**
 * Data of one JSP file that the editor's coloring reads. The parse thread writes it while the
 * editor reads it, so each method holds this object's lock.
 */
public class JSPColoringData {

    /** uri to TLD location, from the last parse */
    private Map taglibs = Collections.EMPTY_MAP;

    /** prefix to uri, from the last parse */
    private Map prefixMapper = Collections.EMPTY_MAP;

    private boolean elIgnored;

    /**
     * @param file the JSP file this data describes
     */
    public JSPColoringData(final FileObject file) {
    }

    /** Keeps the results of a parse of the file. */
    public synchronized void applyParsedData(final Map taglibs, final Map prefixMapper, final boolean isELIgnored, final boolean parseSuccessful) {
        this.taglibs = taglibs;
        this.prefixMapper = prefixMapper;
        this.elIgnored = isELIgnored;
    }

    /** True when the prefix maps to a uri of a known tag library. */
    public synchronized boolean isTagLibRegistered(final String prefix) {
        final Object uri = prefixMapper.get(prefix);
        return uri != null && taglibs.containsKey(uri);
    }

    /** True when the page says EL is ignored. */
    public synchronized boolean isELIgnored() {
        return elIgnored;
    }
}
