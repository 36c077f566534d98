// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

public final class MergeUtil
{
    private MergeUtil()
    {
    }

    /**
     * Merges the edits made on a writable clone into the element it was cloned from (also a
     * read-only one); the stored element's doneUpdate then gives the changes. The clone is clean
     * afterwards and can take further edits.
     */
    public static void mergeModifications(IDirElement stored, IDirElement clone)
    {
        ((DirElement)stored).mergeFrom((DirElement)clone);
    }
}
