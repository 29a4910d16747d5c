/*
 * Called with the running total of bytes written so far, not with the size of each chunk.
 */
package com.selrilin.sdk.entity;

/**
 * 上传进度监听
 */
public interface ProgressListener {
    void transferred(long transferedBytes);
}
