/*
 * Callback that receives the scanned list of video albums and also supplies the ContentResolver
 * the scan queries.
 */
package com.ixrebex.xvideoplayer;

import common.base.util.TaskCallback;

import android.content.ContentResolver;

import java.util.List;

public interface ContentResolverProvider extends TaskCallback<List<VideoAlbumData>> {
    ContentResolver getContentResolver();
}
