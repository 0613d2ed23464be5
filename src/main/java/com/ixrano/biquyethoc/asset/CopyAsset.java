/*
 * Declares copying a source to a target, with a listener told of success or failure.
 */
package com.ixrano.biquyethoc.asset;

public interface CopyAsset {

    public void copy(String source, String target);

    public interface Listener {
        public void success(String source, String target);

        public void failure(Exception exception);
    }

}
