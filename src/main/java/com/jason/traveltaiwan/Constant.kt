/*
 * Holds the app's shared constants: bundle keys, preference names, backend paths, request codes,
 * storage key formats and store URIs. Service.standard is the only function here, and the only one
 * shown building a URL. It reads the system properties traveltaiwan.protocol, traveltaiwan.host
 * and traveltaiwan.port, falls back to PROTOCOL, HOST and port -1 (which java.net.URL treats as
 * the protocol's default port), and uses version + path as the file part. None of this holds
 * mutable state.
 */
package com.jason.traveltaiwan

import java.net.URL

/**
 * The values live in nested objects and the companion, so callers use them as Constant.Key.NAME or
 * Constant.BASE_URI_MARKET with no instance of Constant.
 */
class Constant {
    /**
     * All eight values are distinct. Two keys sharing a value would address the same entry in
     * whatever map or bundle they index.
     */
    object Key {
        const val DESTINATION = "com.example.traveltaiwan.DESTINATION"
        const val IMAGE = "com.example.traveltaiwan.IMAGE"
        const val INDEX = "com.example.traveltaiwan.INDEX"
        const val PERMISSIONS = "com.example.traveltaiwan.PERMISSIONS"
        const val NAME = "com.example.traveltaiwan.NAME"
        const val PROFILE = "com.example.traveltaiwan.PROFILE"
        const val RATING = "com.example.traveltaiwan.RATING"
        const val SENDER = "com.example.traveltaiwan.SENDER"
    }

    /**
     * Like Key, each name must stay unique, or two settings would read and write one stored entry.
     */
    object Preference {
        const val FAVORITE_FOOD="favorite_food"
        const val FAVORITE_HOTEL="favorite_hotel"
        const val FAVORITE_ATTRACTION="favorite_attraction"
        const val USER_ID="user_id"
        const val FACEBOOK_ID="facebook_id"
        const val EMAIL="email"
        const val RELAUNCH="relaunch"
    }

    /**
     * Every path starts with '/' and is appended to a version prefix that also starts with '/'.
     * For example, standard(PATH_HOTEL_DETAIL) gives the file part "/v1/hotel/hotel_detail", and
     * the VERSION_2 variant gives "/v2/hotel/hotel_detail". A non-numeric traveltaiwan.port makes
     * toInt throw NumberFormatException.
     */
    object Service {
        /**
         * Private, so code outside Service reaches these only as the defaults inside standard.
         */
        private const val PROTOCOL = "https"
        private const val HOST = "203.0.113.10"

        /**
         * VERSION_1 is the default second argument of standard, so callers pass VERSION_2 only
         * when they need it.
         */
        const val VERSION_1 = "/v1"
        const val VERSION_2 = "/v2"

        const val PATH_AROUND_HOTELS = "/hotel/around_hotels"
        const val PATH_AROUND_HOTELS_LIMIT_3 = "/hotel/around_hotels_limit_3"
        const val PATH_AROUND_RES = "/restaurant/around_res"
        const val PATH_AROUND_RES_LIMIT_3 = "/restaurant/around_res_limit_3"
        const val PATH_AROUND_RES_SPOT_HOTEL = "/review/around_res_spot_hotel"
        const val PATH_AROUND_SPOTS = "/spot/around_spots"
        const val PATH_AROUND_SPOTS_LIMIT_3 = "/spot/around_spots_limit_3"
        const val PATH_CITIES = "/message/cities"
        const val PATH_COUNTIES = "/message/counties"
        const val PATH_COUNTY_HOTELS = "/hotel/county_hotels"
        const val PATH_COUNTY_RES = "/restaurant/county_restaurants"
        const val PATH_COUNTY_SPOTS = "/spot/county_spots"
        const val PATH_CREATE_HOTEL = "/hotel/create_hotel"
        const val PATH_CREATE_RESTAURANT = "/restaurant/create_restaurant"
        const val PATH_CREATE_SPOT = "/spot/create_spot"
        const val PATH_GET_DISH_PHOTOS = "/restaurant/get_dish_photos"
        const val PATH_GET_FACILITY_PHOTOS = "/spot/get_facility_photos"
        const val PATH_GET_HOTELS_REVIEWS = "/review/get_hotel_reviews"
        const val PATH_GET_RESTAURANT_REVIEWS = "/review/get_restaurant_reviews"
        const val PATH_GET_ROOM_PHOTOS = "/hotel/get_room_photos"
        const val PATH_GET_SPOTS_REVIEWS = "/review/get_spot_reviews"
        const val PATH_GET_USER_ATTRACTION_REVIEWS = "/user/get_user_spot_reviews"
        const val PATH_GET_USER_BY_ID ="/user/get_user_by_id"
        const val PATH_GET_USER_HOTEL_REVIEWS = "/user/get_user_hotel_reviews"
        const val PATH_GET_USER_RESTAURANT_REVIEWS = "/user/get_user_restaurant_reviews"
        const val PATH_HIGHLIGHT_MESSAGES = "/message/highlight_messages"
        const val PATH_HOTEL_DETAIL = "/hotel/hotel_detail"
        const val PATH_HOTEL_TYPES = "/hotel/hotel_types"
        const val PATH_POST_DISH_PHOTO = "/restaurant/post_dish_photo"
        const val PATH_POST_FACILITY_PHOTO = "/spot/post_facility_photo"
        const val PATH_POST_HOTEL_PHOTO = "/hotel/post_hotel_photo"
        const val PATH_POST_HOTEL_REVIEW = "/review/post_hotel_review"
        const val PATH_POST_RESTAURANT_REVIEW = "/review/post_restaurant_review"
        const val PATH_POST_RES_PHOTO = "/restaurant/post_res_photo"
        const val PATH_POST_ROOM_PHOTO = "/hotel/post_rooom_photo"
        const val PATH_POST_SPOT_PHOTO = "/spot/post_spot_photo"
        const val PATH_POST_SPOT_REVIEW = "/review/post_spot_review"
        const val PATH_RES_DETAIL = "/restaurant/res_detail"
        const val PATH_RES_TYPES = "/restaurant/res_types"
        const val PATH_SEARCH_RES_SPOT_HOTEL = "/review/search_res_spot_hotel"
        const val PATH_SPOT_DETAIL = "/spot/spot_detail"
        const val PATH_SPOT_TYPES = "/spot/spot_types"
        const val PATH_UPDATE_USER_DATA = "/user/update_user_data"
        const val PATH_USER_PHOTOS = "/user/user_photos"

        // Backend address setting: system properties traveltaiwan.protocol / traveltaiwan.host /
        // traveltaiwan.port (default PROTOCOL, HOST and the protocol's own port).
        fun standard(path: String, version: String=VERSION_1): URL =
            URL(System.getProperty("traveltaiwan.protocol", PROTOCOL), System.getProperty("traveltaiwan.host", HOST), System.getProperty("traveltaiwan.port", "-1").toInt(), version+path)
    }

    /**
     * Four distinct codes, 0 to 3. A code checked when a result or permission reply arrives has to
     * match the one used to start the request.
     */
    object RequestCode {
        const val PERMISSION = 0
        const val IMAGE = 1
        const val UPLOAD = 2
        const val PROFILE = 3
    }

    /**
     * The const interpolation resolves at compile time, so S3_BUCKET_URL is the regional host,
     * then S3_BUCKET, then a trailing '/'.
     */
    companion object {
        const val S3_BUCKET = "example-bucket"
        const val S3_BUCKET_URL = "https://s3-ap-northeast-1.amazonaws.com/$S3_BUCKET/"
        /**
         * Fill these with String.format in placeholder order. For example,
         * String.format(FORMAT_UPLOAD_USER_PHOTO, 7, "a", "b", 3) gives
         * "uploads/user/7/user_photo_a_b_3". Too few arguments or wrong types throw an
         * IllegalFormatException subtype.
         */
        const val FORMAT_UPLOAD_USER_PHOTO = "uploads/user/%d/user_photo_%s_%s_%d"
        const val FORMAT_UPLOAD_SPOT_PATH = "uploads/user_spot_photo/%d/%d_spot_photo_%s_%s_%d"
        /**
         * The CREATE formats have no leading id directory and take only three arguments: two
         * strings and one integer.
         */
        const val FORMAT_CREATE_SPOT_PATH = "uploads/user_spot_photo/new_spot_photo_%s_%s_%d"
        const val FORMAT_UPLOAD_FACILITY_PATH = "uploads/user_spot_photo/%d/%d_facility_photo_%s_%s_%d"
        const val FORMAT_UPLOAD_RESTAURANT_PATH = "uploads/user_restaurant_photo/%d/%d_res_photo_%s_%s_%d"
        const val FORMAT_CREATE_RESTAURANT_PATH = "uploads/user_restaurant_photo/new_res_photo_%s_%s_%d"
        const val FORMAT_UPLOAD_DISH_PATH = "uploads/user_restaurant_photo/%d/%d_dish_photo_%s_%s_%d"
        const val FORMAT_UPLOAD_HOTEL_PATH = "uploads/user_hotel_photo/%d/%d_hotel_photo_%s_%s_%d"
        const val FORMAT_CREATE_HOTEL_PATH = "uploads/user_hotel_photo/new_hotel_photo_%s_%s_%d"
        const val FORMAT_UPLOAD_ROOM_PATH = "uploads/user_hotel_photo/%d/%d_room_photo_%s_%s_%d"
        const val AWS_IDENTITY_POOL_ID_BUCKET = "YOUR_AWS_IDENTITY_POOL_ID"
        /**
         * Both bases end in "id=", so AppDelegate.launchStore appends the package name directly.
         * It tries the market URI first and falls back to the web one.
         */
        const val BASE_URI_MARKET = "market://details?id="
        const val BASE_URI_PLAY_STORE = "https://play.google.com/store/apps/details?id="

        const val MAX_LIST_SIZE = 20
    }
}
