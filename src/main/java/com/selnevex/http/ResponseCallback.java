/*
 * HttpClient.Callback whose success and failure handlers both ignore their argument.
 */
package com.selnevex.http;

import com.selnevex.net.HttpClient;

public class ResponseCallback extends HttpClient.Callback
{
	@Override
	public void onSuccess(Object obj)
	{
	}

	@Override
	public void onFailure(Exception exception)
	{

	}
}
