/*
 * Lazily creates and then reuses one process-wide set of objects: a Cognito caching credentials
 * provider for the EU_WEST_1 region, an S3 client built on it, and a TransferUtility built on that
 * client. Each getter builds what it depends on through the getter before it and passes only the
 * application context along, so the static fields never keep an Activity alive. Once an object
 * exists, the context given to later calls is ignored.
 */
package com.dorvimex.util;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class S3Utils {

    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static TransferUtility transferUtility;
    private static AmazonS3Client s3Client;

    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {

        if (credentialsProvider == null) {

            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.EU_WEST_1 // Region
            );
        }

        return credentialsProvider;
    }

    public static AmazonS3Client getS3Client(Context context) {

        if (s3Client == null) {

            s3Client = new AmazonS3Client(getCredentialsProvider(context.getApplicationContext()));
        }

        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {

        if (transferUtility == null) {

            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()), context.getApplicationContext());
        }

        return transferUtility;
    }
}
