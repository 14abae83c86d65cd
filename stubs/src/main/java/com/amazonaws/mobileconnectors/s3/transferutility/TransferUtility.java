/*
 * Stand-in for the AWS Mobile SDK's TransferUtility, a small working replacement that keeps the
 * "bucket" on local storage: upload(key, file) copies the file into <bucket dir>/<bucket>/<key>
 * (parent folders created), where the bucket dir is the JVM system property s3.bucket.dir if set,
 * else the app's filesDir + "/s3". The copy happens during upload(); the returned observer then
 * reports the outcome to its listener on the main thread. Each transfer gets its own id from an
 * incrementing counter.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger nextId = new AtomicInteger();

    private final Context context;
    private final String defaultBucket;

    private TransferUtility(Context context, String defaultBucket) {
        this.context = context;
        this.defaultBucket = defaultBucket;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String key, File file) {
        TransferObserver observer = new TransferObserver(nextId.incrementAndGet(), key);
        long total = 0;
        Exception error = null;
        try {
            total = copy(file, new File(new File(bucketDir(), defaultBucket), key));
        } catch (IOException | RuntimeException e) {
            error = e;
        }
        observer.finish(total, error);
        return observer;
    }

    private File bucketDir() throws IOException {
        String dir = System.getProperty("s3.bucket.dir");
        if (dir != null && !dir.isEmpty()) return new File(dir);
        if (context == null) throw new IOException("No context to find the bucket folder in");
        return new File(context.getFilesDir(), "s3");
    }

    private static long copy(File source, File target) throws IOException {
        if (source == null) throw new IOException("No file to upload");
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create " + parent);
        long total = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            for (int read; (read = in.read(buffer)) != -1; total += read)
                out.write(buffer, 0, read);
        }
        return total;
    }

    public static class Builder {

        private Context context;
        private String defaultBucket;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder defaultBucket(String bucket) {
            defaultBucket = bucket;
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(context, defaultBucket);
        }
    }
}
