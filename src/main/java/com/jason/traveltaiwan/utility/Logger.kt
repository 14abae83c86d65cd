/*
 * Offers ten methods that each take a message, a tagged and an untagged form for each of five
 * names. Every body is empty, so calls do nothing with their arguments.
 */
package com.jason.traveltaiwan.utility

object Logger {

    fun d(message: String?) {
    }

    fun d(tag: String, message: String?) {
    }

    fun e(message: String?) {
    }

    fun e(tag: String, message: String?) {
    }

    fun i(message: String?) {
    }

    fun i(tag: String, message: String?) {
    }

    fun v(message: String?) {
    }

    fun v(tag: String, message: String?) {
    }

    fun w(message: String?) {
    }

    fun w(tag: String, message: String?) {
    }
}
