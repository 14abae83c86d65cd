/*
 * Covers two list rules: how DistanceWindow reports a pick to its delegate, and how distances are
 * written in list rows. The first test builds the window directly with three cities that share one
 * county list, and records each delegate call as text. The second test fixes a GPS location and
 * reads the distance text on the first three attraction rows.
 */
package com.jason.traveltaiwan

import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.jason.traveltaiwan.fragment.HomeFragment
import com.jason.traveltaiwan.fragment.ListTabFragment
import com.jason.traveltaiwan.model.City
import com.jason.traveltaiwan.model.County
import com.jason.traveltaiwan.utility.DistanceWindow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class ListRulesTest : BackendTest() {

    /** Left index 0 picks a distance, any other a city with one of its own counties; cancel reports nothing. */
    @Test fun distanceWindowReportsDistanceOrCityWithItsOwnCounties() {
        val counties = listOf(County(-1, 0, "All"), County(1, 1, "Zhongzheng"), County(3, 9, "Anping"), County(3, 8, "West Central"))
        val cities = listOf(City(-1, "Nearby"), City(1, "Taipei"), City(3, "Tainan")).onEach { it.counties = counties }
        // Assigning counties keeps the All entry plus those whose first value is the city's own
        // id, so Nearby (-1) keeps only All and Tainan (3) keeps its two districts.
        assertEquals(listOf("All"), cities[0].counties.map { it.name })
        assertEquals(listOf("All", "Anping", "West Central"), cities[2].counties.map { it.name })
        val got = mutableListOf<String>()
        val delegate = object : DistanceWindow.DistanceWindowDelegate {
            override fun distanceDidSelect(distance: Int) { got += "$distance" }
            override fun distanceDidSelect(locationPair: Pair<City, County>) { got += "${locationPair.first.name} ${locationPair.second.name}" }
        }
        // Turns the left wheel through each index given, then the right wheel, captures the right
        // wheel's labels and only then presses the button.
        fun pick(vararg lefts: Int, right: Int, button: Int = R.id.buttonSubmit) = DistanceWindow(RuntimeEnvironment.getApplication(), delegate, cities, listOf(5, 10, 20)).contentView.run {
            lefts.forEach { turnWheel(findViewById(R.id.leftPicker), it) }
            turnWheel(findViewById(R.id.rightPicker), right)
            findViewById<NumberPicker>(R.id.rightPicker).displayedValues.joinToString(",").also { findViewById<View>(button).performClick() }
        }
        // Left 2 is Tainan, so the right wheel lists its counties and right 1 picks Anping.
        assertEquals("All,Anping,West Central", pick(2, right = 1))
        // Left 1 then 0 returns to distance mode, whose labels come from the 5, 10, 20 list with
        // Km added; right 2 reports 20.
        assertEquals("5Km,10Km,20Km", pick(1, 0, right = 2))
        pick(2, right = 2, button = R.id.buttonCancel)
        assertEquals(listOf("Tainan Anping", "20"), got)
    }

    /** Fix 1 km north of spot 101: up to 1 km a row shows metres, beyond it km. */
    @Test fun distanceTextSwitchesToKmBeyondOneKm() {
        val activity = startMain().get()
        activity.await<HomeFragment>()
        fixLocationAt(activity, 25.04369322, 121.5218)
        activity.findViewById<View>(R.id.mainAttractionFragment).performClick()
        val list = activity.await<ListTabFragment>()
        list.listRowsLoaded()
        // Exactly 1 km still reads in metres, while farther rows switch to kilometres with one
        // decimal.
        assertEquals(listOf("1000 m", "2.1 km", "2.3 km"), (0..2).map { list.listRow(it).findViewById<TextView>(R.id.textViewDistance).text.toString() })
    }
}
