package com.jason.traveltaiwan.fragment

import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.model.More

/** Type token for Gson */
class HotelMoreTypeToken : TypeToken<List<More>>()
