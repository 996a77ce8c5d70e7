/*
 * Public-field holder for a reply's body, status code and OkHttp headers.
 */
package com.selnevex.http;

import okhttp3.Headers;

public class HttpResponse
{
	public String body = "";
	public int statusCode = 200;

	public Headers headers;
}
