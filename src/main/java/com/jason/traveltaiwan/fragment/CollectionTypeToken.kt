package com.jason.traveltaiwan.fragment

import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.model.Collection

/** Type token for Gson */
class CollectionTypeToken : TypeToken<List<Collection>>()
