package com.jason.traveltaiwan.fragment

import com.jason.traveltaiwan.model.DetailItem

/**
 * Closure used to map a [DetailItem.Type] to its name
 */
internal object DetailTypeNameMapper : (DetailItem.Type) -> String {

    /**
     * Uses the enum constant name, so renaming a constant changes this string.
     */
    override fun invoke(type: DetailItem.Type): String {
        return type.name
    }

}
