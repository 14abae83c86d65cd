/*
 * Stand-in for the AWS SDK's AmazonS3Client: the app only hands one to TransferUtility, whose
 * stand-in writes to a local bucket folder instead, so it holds nothing.
 */
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider, Region region) {
    }
}
