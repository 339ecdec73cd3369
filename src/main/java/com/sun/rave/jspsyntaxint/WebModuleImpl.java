/*
 * Describes one web module to the JSP parser from a single document base: package roots are its
 * src child, libraries are its lib child, and editor content comes from the file's open editor
 * support. It listens to the global filesystem repository and reports any added, removed or
 * reordered filesystem as a change to the libraries property.
 */
package com.sun.rave.jspsyntaxint;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;

import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.openide.ErrorManager;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.Repository;
import org.openide.filesystems.RepositoryEvent;
import org.openide.filesystems.RepositoryListener;
import org.openide.filesystems.RepositoryReorderedEvent;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.WeakListeners;

class WebModuleImpl extends JspParserAPI.WebModule implements RepositoryListener {

    /** document base of the web module */
    private final FileObject documentBase;

    /**
     * Listeners registered by the parser; events carry only a property name.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * @param docBase the document base
     */
    public WebModuleImpl (final FileObject docBase) {
        this.documentBase = docBase;
        final Repository repository = Repository.getDefault();
        // The repository holds this listener only weakly, so registering it does not by itself
        // keep a cached module alive.
        repository.addRepositoryListener(WeakListeners.create(RepositoryListener.class, this, repository));
    }

    public FileObject getDocumentBase() {
        return documentBase;
    }

    /**
     * Returns a stream over the editor's current content, or null when the file has no DataObject,
     * its editor cookie is not a CloneableEditorSupport, or reading fails.
     */
    public InputStream getEditorInputStream(final FileObject fo) {
        InputStream is = null;
        EditorCookie ec = null;
        try {
            ec = DataObject.find(fo).getCookie(EditorCookie.class);
        } catch (DataObjectNotFoundException dnfe) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, dnfe);
        }

        if (ec != null && ec instanceof CloneableEditorSupport){
            try {
                is = ((CloneableEditorSupport) ec).getInputStream();
            } catch (IOException ex) {
                ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, ex);
            }
        }
        return is;
    }

    private void fireLibraries() {
        firePropertyChange("libraries"); // NOI18N
    }

    private void firePackageRoots() {
        firePropertyChange("package_roots"); // NOI18N
    }

    private void firePropertyChange(final String name) {
        // Null old and new values make PropertyChangeSupport always deliver the event, since its
        // equal-value check skips only non-null pairs.
        pcs.firePropertyChange(name, null, null);
    }

    /* ========================= JspParserAPI.WebModule overridden methods =================== */

    public FileObject[] getPackageRoots() {
        // Computed on each call from the document base, so folder changes are seen without
        // caching.
        return Utils.getPackageRoots(documentBase);
    }

    public FileObject[] getLibraries() {
        return Utils.getLibraries(documentBase);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /* ========================= RepositoryListener methods ================================ */

    public void fileSystemRemoved(final RepositoryEvent repositoryEvent) {
        // Any repository change is reported as a libraries change, whichever filesystem was
        // affected.
        fireLibraries();
    }

    public void fileSystemPoolReordered(final RepositoryReorderedEvent repositoryReorderedEvent) {
        fireLibraries();
    }

    public void fileSystemAdded(final RepositoryEvent repositoryEvent) {
        fireLibraries();
    }

}
