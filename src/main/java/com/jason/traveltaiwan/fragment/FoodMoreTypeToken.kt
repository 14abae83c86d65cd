package com.jason.traveltaiwan.fragment

import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.model.More

/** Type token for Gson */
class FoodMoreTypeToken : TypeToken<List<More>>()
