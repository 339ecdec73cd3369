/*
 * Stand-in for the IDE's editor kit registrations, which come with the IDE's editor modules: it
 * gives every MIME type a kit whose documents are StyledDocuments, as the IDE's editor documents
 * are. Without it the platform wraps a plain document, whose events name the wrapped document
 * instead of the one the editor holds.
 */
package org.netbeans.modules.web.core.syntax;

import javax.swing.text.StyledEditorKit;

import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.spi.editor.mimelookup.MimeDataProvider;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Registered in META-INF/services beside it.
 */
public final class JspEditorKitProvider implements MimeDataProvider {

    public Lookup getLookup(final MimePath mimePath) {
        return Lookups.singleton(new StyledEditorKit());
    }
}
