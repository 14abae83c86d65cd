/*
 * Plain holder of id, name, image, rating text, review count and address.
 */
package com.jason.traveltaiwan.model

class Collection(
    val id: Int,
    val name: String,
    val image: String,
    val rating: String,
    val reviewCount: Int,
    val address: String
)
