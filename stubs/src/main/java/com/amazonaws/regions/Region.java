/*
 * Stand-in for the AWS SDK's Region: Region.getRegion(Regions) for the S3 client's constructor,
 * which the local bucket does not need, so it holds nothing.
 */
package com.amazonaws.regions;

public final class Region {

    private Region() {
    }

    public static Region getRegion(Regions regions) {
        return new Region();
    }
}
