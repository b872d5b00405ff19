package com.draroro.http;

/**
 * Form fields of a request; put(String, File) makes the request a multipart upload.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
