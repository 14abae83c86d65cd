/*
 * Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: the app builds one from an
 * identity pool id for its S3 client. The local bucket needs no credentials, so it holds nothing.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
