/*
 * Pairs a display name with a key; it has no JSON mapping.
 */
package com.jason.traveltaiwan.model

class Order(val name: String,val key: String)
