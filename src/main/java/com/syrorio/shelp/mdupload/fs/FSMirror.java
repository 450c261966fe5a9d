/*
 * Copies a file, a byte range of a file, or a whole directory tree from one GenericFS to another.
 * A file is copied only when its size or last-modified time differs from the target's. After each
 * copy the target receives the source's timestamp, so an unchanged file is skipped on the next
 * run. Progress and cancellation go through an optional ProgressListener, which the FSUtils upload
 * listener forwards to.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

/**
 * Mirrors files between file systems, skipping source files that match the target by lastmod/filesize.
 */
public class FSMirror
{
    /**
     * Shared configuration that skips any source file flagged hidden.
     */
    public static final MirrorConfig IGNORE_HIDDEN_FILES = new MirrorConfig(false);

    public static interface ProgressListener
    {
        void transferred(long amt);
        void totalSize(long bytes);
        boolean cancelled();
    }

    /**
     * A null config means hidden files are mirrored.
     */
    private MirrorConfig config = null;
    private ProgressListener progressListener;

    public FSMirror() {this(new MirrorConfig());}

    public FSMirror(MirrorConfig config) {this(config, null);}

    public FSMirror(ProgressListener progressListener) {this(new MirrorConfig(), progressListener);}

    public FSMirror(MirrorConfig config, ProgressListener progressListener)
    {
        this.config = config;
        this.progressListener = progressListener;
    }

    /**
     * Mirrors the range [sourceOffset, sourceOffset + sourceLength) of a single file. The skip
     * test compares sourceLength with the target's whole size. For example, a 4096-byte range
     * matches a 4096-byte target that has the same timestamp, and nothing is sent.
     */
    public void mirror(GenericFS sourceFS, GFile source, long sourceOffset, long sourceLength, GenericFS targetFS, GFile target) throws IOException
    {
        if (source.dir) throw new IOException("Unable to mirror part of a directory");
        boolean filesMatch = false;
        // Hidden files are skipped before any remote call is made.
        if (source.hidden && config != null && !config.mirrorHiddenFiles) return;
        long sourceFileSize = sourceLength;
        long targetFileSize = targetFS.getFileSize(target);
        long sourceLastMod = sourceFS.getLastModifiedTime(source);
        if (sourceFileSize == targetFileSize)
        {
            // The target's timestamp is fetched only when the sizes already agree, which saves a
            // round trip otherwise.
            long targetLastMod = targetFS.getLastModifiedTime(target);
            if (sourceLastMod == targetLastMod) filesMatch = true;
        }
        if (!filesMatch)
        {
            FSUtils.upload(sourceFS, source, sourceOffset, sourceLength, targetFS, target, new FSUtils.FSListener()
            {
                @Override
                public void transferProgress(double percentageDone, long lastTransfer, long totalTransfer)
                {
                    if (FSMirror.this.progressListener != null) FSMirror.this.progressListener.transferred(lastTransfer);
                }

                @Override
                public boolean cancelled()
                {
                    return FSMirror.this.progressListener != null && FSMirror.this.progressListener.cancelled();
                }
            });
            // Stamps the target with the timestamp of the whole source file, read before the
            // upload.
            targetFS.setLastModifiedTime(target, sourceLastMod);
        }
        // Every file that gets past the hidden check reports its size here, whether it was copied
        // or matched.
        if (progressListener != null) progressListener.transferred(sourceFileSize);
    }

    /**
     * Directories are only walked. Each child is mirrored recursively to the path of the same name
     * under target, and files get the same size and timestamp test as the range version, using the
     * source's full size.
     */
    public void mirror(GenericFS sourceFS, GFile source, GenericFS targetFS, GFile target) throws IOException
    {
        if (source.dir)
        {
            GFile[] sourceList = sourceFS.listDir(source);
            for (GFile sourceChild : sourceList)
            {
                // The target path is rebased from the source directory, so nested children keep
                // their relative layout.
                GFile targetChild = GFile.getFileRelativeTo(source, sourceChild, target);
                mirror(sourceFS, sourceChild, targetFS, targetChild);
            }
        } else
        {
            boolean filesMatch = false;
            if (source.hidden && config != null && !config.mirrorHiddenFiles) return;
            // Unlike the range variant, this compares the full source size reported by sourceFS.
            long sourceFileSize = sourceFS.getFileSize(source);
            long targetFileSize = targetFS.getFileSize(target);
            long sourceLastMod = sourceFS.getLastModifiedTime(source);
            if (sourceFileSize == targetFileSize)
            {
                long targetLastMod = targetFS.getLastModifiedTime(target);
                if (sourceLastMod == targetLastMod) filesMatch = true;
            }
            if (!filesMatch)
            {
                FSUtils.upload(sourceFS, source, targetFS, target, new FSUtils.FSListener()
                {
                    @Override
                    public void transferProgress(double percentageDone, long lastTransfer, long totalTransfer)
                    {
                        if (FSMirror.this.progressListener != null) FSMirror.this.progressListener.transferred(lastTransfer);
                    }

                    @Override
                    public boolean cancelled()
                    {
                        return FSMirror.this.progressListener != null && FSMirror.this.progressListener.cancelled();
                    }
                });
                // Sets the target's time after the upload finishes so that the write itself cannot
                // leave a newer timestamp in place.
                targetFS.setLastModifiedTime(target, sourceLastMod);
            }
            if (progressListener != null) progressListener.transferred(sourceFileSize);
        }
    }

    public static class MirrorConfig
    {
        /**
         * Package-visible so FSMirror can read it directly; defaults to copying hidden files.
         */
        boolean mirrorHiddenFiles = true;

        public MirrorConfig() {}

        public MirrorConfig(boolean mirrorHiddenFiles)
        {
            this.mirrorHiddenFiles = mirrorHiddenFiles;
        }
    }
}
