package com.zentalia.lpvr.blelib.ota.download;

/**
 * Constants for signing requests to the AWS API Gateway.
 */
public class AwsUtil {
    /** Signing algorithm. */
    private static String algorithm = "AWS4-HMAC-SHA256";
    /** Service name of the AWS API Gateway. */
    private static String serviceName = "execute-api";
    /** AWS signed headers. */
    private static String signedHeaders = "host;x-amz-date";
    /** HTTP method used for the AWS Api Gateway Request. */
    private static String httpMethod = "GET";
    /** Default AWS Region. */
    private static String defaultRegion = "us-east-1";
}
