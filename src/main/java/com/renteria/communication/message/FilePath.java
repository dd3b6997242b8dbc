/*
 * Pairs an OSS path with a local path for the same file; setters return the object for chaining.
 */
package com.renteria.communication.message;

public class FilePath {
    private String mOssPath;
    private String mLocalPath;

    public String getOssPath() {
        return mOssPath;
    }

    public FilePath setOssPath(String path) {
        mOssPath = path;
        return this;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public FilePath setLocalPath(String path) {
        mLocalPath = path;
        return this;
    }

    public FilePath() {
    }

    /**
     * Sets both paths at once; either may be null, since nothing checks them.
     */
    public FilePath(String ossPath, String localPath) {
        this();
        mOssPath = ossPath;
        mLocalPath = localPath;
    }
}
