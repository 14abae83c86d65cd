/*
 * Stand-in for the AWS SDK's Regions enum: the app names only AP_NORTHEAST_1 (Tokyo).
 */
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1
}
