/*
 * Locates a JSP file's web module document base by searching upward for an ancestor with a WEB-INF
 * child, falling back to the filesystem root. It also resolves the module's src and lib folders.
 * Child lookup compares FileObject.getName(), which excludes the extension.
 */
package com.sun.rave.jspsyntaxint;

import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileStateInvalidException;

abstract class Utils {

    private static final boolean DEBUG = Debug.isLoggable(Utils.class);

    /** No need to create an instance of this class ... */
    private Utils() {}

    /** Returns the Document base for a concrete file. */
    public static FileObject findDocumentBase(final FileObject fo) {
        if (DEBUG) {
            debugLog("");
            debugLog("Finding web module document base for file = " + fo);
        }
        FileObject parentFO = fo;
        FileObject child = null;
        // The search starts at the file's parent. For example, for web/pages/a.jsp with
        // web/WEB-INF present, it checks pages first, then web, and returns web.
        while ((child = parentFO.getParent()) != null) {
            if (findChildOfName("WEB-INF", child) != null) { // NOI18N
                // returning the parent as it is the one that contains WEB-INF
                if (DEBUG) {
                    debugLog("\tfound document base = " + child);
                }
                return child;
            }
            parentFO = child;
        }
        // no document base, will use the filesystem root
        if (DEBUG) {
            debugLog("\tdocument base not foudn, using filesystem root");
        }
        return findFileSystemRoot(fo);
    }

    /**
     * If the filesystem state is invalid, the root is approximated by following getParent() to the
     * topmost ancestor.
     */
    private static FileObject findFileSystemRoot(final FileObject fo) {
        try {
            return fo.getFileSystem().getRoot();
        } catch (FileStateInvalidException fsie) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, fsie);
            // guess
            FileObject result = fo, parent;
            while ((parent = result.getParent()) != null) {
                result = parent;
            }
            return result;
        }
    }

    /**
     * Returns a one-element array holding the src child of the document base, or an empty array
     * when there is none, never null.
     */
    public static FileObject[] getPackageRoots(final FileObject documentBase) {
        final FileObject src = findChildOfName("src", documentBase); // NOI18N
        return src != null ? new FileObject[] { src } : new FileObject[0];
    }

    public static FileObject[] getLibraries(final FileObject docBase) {
        final FileObject lib = findChildOfName("lib", docBase); // NOI18N
        return lib != null ? new FileObject[] { lib } : new FileObject[0];
    }

    /**
     * Linear scan that returns the first child whose base name matches, so a file such as lib.jar
     * would match the name lib.
     */
    private static FileObject findChildOfName(final String name, final FileObject parent) {
        final FileObject[] children = parent.getChildren();
        for (int i=0; i<children.length; i++) {
            FileObject child = children[i];
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    private static void debugLog(final String message) {
        Debug.log(Utils.class, message);
    }

}
